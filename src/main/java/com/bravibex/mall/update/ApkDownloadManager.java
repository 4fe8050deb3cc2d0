/*
 * Starts the APK download for a url and blocks the screen while it runs. downloadUpgradeApk passes
 * the url and a file name taken from it to ApkDownloadService, then shows a non-cancelable
 * progress dialog whose only button stops that service and ends the process.
 */
package com.bravibex.mall.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * apk下载
 * 
 */
public class ApkDownloadManager {
	private Activity mActivity ;
	public static final String TAG="mlwl.mall";
	
	public ApkDownloadManager(Activity activity) {
		super();
		this.mActivity = activity;
	}

	public void downloadUpgradeApk(final String url) {
		Log.i(TAG, "downloadUpgradeApk");
		if (url == null || url.trim().length() < 1) {
			return; // 地址为空，直接返回
		}

		// For a url ending in "/files/app.apk" this yields "app.apk"; a url ending in "/" yields
		// an empty name.
		String fileName = url.substring(url.lastIndexOf("/") + 1); // 提取出文件名

		// 将下载任务分配给ApkDownloadService
		final Intent intent = new Intent(mActivity, ApkDownloadService.class);
		Bundle bundle = new Bundle();
		bundle.putString(ApkDownloadService.EXTRA_FILE_NAME, fileName);
		bundle.putString(ApkDownloadService.EXTRA_FILE_URL, url);
		intent.putExtras(bundle);
		Log.i("mlmgshopp.mall", "正在开启下载服务," + fileName + url);
		mActivity.startService(intent);

		ProgressDialog mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage("正在下载更新");
		mProgressDialog.setButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.stopService(intent); // 停止下载服务
				System.exit(0); // 退出应用程序
			}
		});
		mProgressDialog.show();
	}

}
