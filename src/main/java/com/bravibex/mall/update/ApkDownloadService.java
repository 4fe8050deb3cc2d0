/*
 * Downloads one APK in the background and reports progress in a notification. onStartCommand reads
 * the file name and url from the intent extras, shows an ongoing notification and starts a worker
 * thread running startDownload. That thread streams the response into a file under SAVE_DIR_PATH
 * and posts progress, cancel and failure messages to mHandler. mHandler updates the shared
 * mNotification on the main thread and, at 100 percent, opens the installer and stops the service.
 * onDestroy sets mIsCancelled, which the read loop checks before each write.
 */
package com.bravibex.mall.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.bravibex.mall.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 软件自动更新下载服务
 * 
 */
@SuppressLint("HandlerLeak")
public class ApkDownloadService extends Service {
	/** 默认保存路径 */
	private static final String SAVE_DIR_PATH = getEnvironmentPath();

	/** 保存的文件名 */
	private String fileName;
	/** 下载地址 */
	private String fileUrl;
	/** 是否已取消 */
	private volatile boolean mIsCancelled;
	/** 用于显示通知 */
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/** Notification通知Id,用于更新、取消通知 */
	private static final int NOTIFY_ID = 0;
	/** 更新进度条 */
	private static final int WHAT_UPDATE_PROGRESS = 1;
	/** 取消通知 */
	private static final int WHAT_CANCEL_NOTIFY = 2;
	/** 下载失败 */
	private static final int WHAT_DOWNLOAD_FAIL = 3;
	/** 保存apk的文件名 */
	public static final String EXTRA_FILE_NAME = "fileName";
	/** 保存apk的下载地址 */
	public static final String EXTRA_FILE_URL = "fileURL";
	public static final String TAG = "mlwl.mall";
	private Context mContext = this;

	/**
	 * 取得存储卡路径
	 * 
	 * @return 存储卡路径
	 */
	public static String getEnvironmentPath() {
		// Runs once, when the class is initialised to set SAVE_DIR_PATH; the .nomedia marker is
		// added only when this call finds the directory missing.
		File dir = new File(Environment.getExternalStorageDirectory(), "mlwl.mall");
		// 判断file文件夹是否存在
		if (!dir.exists()) {
			dir.mkdir();
			setNoMediaFlag(dir);
		}
		return dir.getPath();
	}

	/**
	 * Returns true only when it creates the marker file on this call; it returns false if the file
	 * already exists or creation fails.
	 */
	public static boolean setNoMediaFlag(File dir) {
		boolean result = false;

		File noMediaFile = new File(dir, ".nomedia");
		if (!noMediaFile.exists()) {
			try {
				result = noMediaFile.createNewFile();
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 获取通知服务
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mIsCancelled = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 系统重启服务时intent为空，无可下载，停止服务
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}

		Bundle bundle = intent.getExtras();
		fileName = bundle.getString(EXTRA_FILE_NAME);
		fileUrl = bundle.getString(EXTRA_FILE_URL);
		Log.d(TAG, String.format("fileName: %s, fileURL: %s", fileName,
				fileUrl));

		// 在下载线程之前，先显示一个通知
		if ((fileName != null && fileName.trim().length() >= 1)
				|| (fileUrl != null && fileUrl.trim().length() >= 1)) {
			// Shown when either the name or the url is non-empty; mHandler later edits this same
			// object's contentView for progress, completion and failure.
			mNotification = new Notification(R.drawable.logo, "开始下载",
					System.currentTimeMillis());
			// 下载期间通知常驻
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;

			RemoteViews contentView = new RemoteViews(
					mContext.getPackageName(), R.layout.download_notification_layout);
			contentView.setTextViewText(R.id.nd_filename, fileName);
			mNotification.contentView = contentView;

			Intent it = new Intent();
			PendingIntent contentIntent = PendingIntent.getActivity(mContext,
					0, it, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;

			mNotificationManager.cancel(NOTIFY_ID); // 先取消旧的通知
			mNotificationManager.notify(NOTIFY_ID, mNotification);
		}

		// 在子线程中下载
		new Thread(new Runnable() {
			@Override
			public void run() {
				startDownload();
			}
		}).start();

		// The inherited return value lets the system restart the service after it is killed, which
		// arrives with the null intent handled at the top.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 开始下载
	 */
	private void startDownload() {
		// Reset at the start of each run; onDestroy is what sets it back to true.
		mIsCancelled = false;
		InputStream inputStream = null;
		FileOutputStream fileOutputStream = null;
		Log.d(TAG, "fileUrl:" + fileUrl);
		HttpGet httpRequest = new HttpGet(fileUrl);
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
				return;
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			// getContentLength returns -1 when the length is unknown, which the check below
			// rejects along with an empty body.
			int length = (int) httpEntity.getContentLength();
			Log.d(TAG, String.format("Content-Length: %d", length));
			// 内容长度未知或为空时不下载
			if (length <= 0) {
				mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
				return;
			}
			inputStream = httpEntity.getContent();
			File file = new File(SAVE_DIR_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}

			// false means the file is truncated, so a file left by an earlier download with the
			// same name is overwritten.
			fileOutputStream = new FileOutputStream(new File(SAVE_DIR_PATH,
					fileName), false);
			byte[] buf = new byte[1024 * 4];
			long tempSize = 0;
			int len = -1;
			while ((len = inputStream.read(buf)) > -1) {

				// 服务已停止，取消下载
				if (mIsCancelled) {
					mHandler.sendEmptyMessage(WHAT_CANCEL_NOTIFY);
					break;
				}

				fileOutputStream.write(buf, 0, len);
				tempSize += len;
				// tempSize is a long, so tempSize * 100 can't overflow; for example, with length
				// 200000, after 10240 bytes percent is 1024000 / 200000 = 5 and an update is
				// posted.
				int percent = (int) (tempSize * 100 / length);
				// 每5%更新一次进度
				if (percent % 5 == 0 || percent == 100) {
					// Every chunk read while percent sits on a multiple of 5, including 0, passes
					// the test. Removing pending messages and sending the newest after 50 ms turns
					// each burst into one notification refresh. The installer opens only when
					// percent reaches 100, that is when the bytes read equal Content-Length.
					mHandler.removeMessages(WHAT_UPDATE_PROGRESS);

					Message msg = mHandler.obtainMessage();
					msg.what = WHAT_UPDATE_PROGRESS;
					msg.arg1 = percent;
					mHandler.sendMessageDelayed(msg, 50);
				}
			}
			fileOutputStream.flush();
		} catch (Exception e) {
			Log.i(TAG, e + "");
			mHandler.sendEmptyMessage(WHAT_DOWNLOAD_FAIL);
		} finally {
			// Runs on every path, including the early returns, so both streams are closed even
			// when the status or length check fails.
			close(fileOutputStream);
			close(inputStream);
		}
	}

	/**
	 * Built as a field while the service is constructed on the main thread, so dispatchMessage
	 * runs there and the worker thread only posts messages.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_PROGRESS: // 更新进度
				int percent = msg.arg1;
				if (percent >= 100) { // 下载完成
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.nd_rate, "100%");
					contentView.setProgressBar(R.id.nd_progress, 100, 100,
							false);
					contentView.setTextViewText(R.id.nd_filename, "下载完成");
					// Replacing FLAG_ONGOING_EVENT with FLAG_AUTO_CANCEL lets the user dismiss the
					// finished notification.
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotificationManager.notify(NOTIFY_ID, mNotification);

					// 打开安装界面
					Intent intent = new Intent();
					// Needed because the activity is started from a Service context rather than
					// from an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(SAVE_DIR_PATH, fileName)),
							"application/vnd.android.package-archive");
					mContext.startActivity(intent);
					ApkDownloadService.this.stopSelf(); // 停止服务
				} else { // 更新进度条
					RemoteViews contentView = mNotification.contentView;
					contentView.setTextViewText(R.id.nd_rate, new StringBuilder()
							.append(percent).append("%").toString());
					contentView.setProgressBar(R.id.nd_progress, 100, percent,
							false);
					mNotificationManager.notify(NOTIFY_ID, mNotification);
				}

				break;
			// Sent when the read loop sees mIsCancelled; the bytes already written stay in the
			// file on disk.
			case WHAT_CANCEL_NOTIFY:
				mNotificationManager.cancel(NOTIFY_ID); // 取消通知
				break;
			case WHAT_DOWNLOAD_FAIL:
				mNotification.contentView.setTextViewText(R.id.nd_filename,
						"下载失败");
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			}
		};
	};

	/**
	 * 关闭流，忽略异常
	 */
	public static void close(Closeable obj) {
		if (obj != null) {
			try {
				obj.close();
			} catch (IOException e) {
			}
		}
	}
}
