/*
 * Checks a server for a newer build and, if one exists, asks the user to update. onCheckUpdate
 * posts to the given url on a background thread and compares the reply's data.versionCode with the
 * installed one. When the server's is higher, it passes the update log, download url and update
 * type to a Handler on the calling thread. That Handler shows the dialog and gives the url to
 * ApkDownloadManager.
 */
package com.bravibex.mall.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkCheckUpdate {
	protected static final int UPDATE_CODE = 1;
	private static final String TAG = "mlwl.mall";

	/**
	 * 获取当前客户端版本信息
	 */
	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup throws, so any positive versionCode from the server then
		// counts as newer.
		int versionCode = 0;
		try {
			// 获取软件版本号，对应AndroidManifest.xml下android:versionCode
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 *  检查是否需要更新
	 */
	public static void onCheckUpdate(final Context context, final String url) {
		// A Handler made with no arguments binds to the calling thread's Looper, so onCheckUpdate
		// must be called on a thread that has one, and the dialog is built on that thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case UPDATE_CODE:
					final String url = msg.getData().getString("url");
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					builder.setTitle("应用有可用更新").setMessage(
							msg.getData().getString("updateLog"));
					
					// updateType 0 adds an ignore button; any other value leaves only the update
					// button, and since the dialog is not cancelable the user can only accept.
					if (msg.getData().getInt("updateType") == 0) {
						builder.setNegativeButton("忽略", null);
					}
					
					builder.setPositiveButton("立刻更新",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The context passed to onCheckUpdate must be an Activity,
									// because this cast runs when the button is pressed.
									new ApkDownloadManager((Activity) context)
											.downloadUpgradeApk(url);
								}
							}).show();
					break;
				}
			};
		};

		Thread t = new Thread() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String result = HttpUtil.formPost(url, params);
				Log.i(TAG, "checkUpdate result:" + result);
				if (result == null) {
					Log.e(TAG, "更新地址获取信息异常：" + result);
				} else {
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONObject dataJsonObject = jsonObject
								.getJSONObject("data");
						int versionCode = getVersionCode(context);
						// For example, installed versionCode 5 and server versionCode 6 send the
						// message, while 6 and 6 send nothing.
						if (versionCode < dataJsonObject.getInt("versionCode")) {
							// 有新版本，提示更新
							Message msg = new Message();
							msg.what = UPDATE_CODE;
							Bundle data = new Bundle();
							data.putString("updateLog",
									dataJsonObject.getString("updateLog"));
							data.putString("url",
									dataJsonObject.getString("url"));
							data.putInt("updateType",
									dataJsonObject.getInt("updateType"));
							msg.setData(data);
							handler.sendMessage(msg);
						}

					} catch (JSONException e) {
						Log.e(TAG, "JSONException:" + e);
						e.printStackTrace();
					}
				}
			};
		};
		t.start();
	}
}
