/*
 * Launches the app's first screen and, as it is created, hands itself and the update-check URL
 * from resources to ApkCheckUpdate.
 */
package com.bravibex.mall;

import android.app.Activity;
import android.os.Bundle;

import com.bravibex.mall.update.ApkCheckUpdate;

/**
 * 启动界面：启动时检查更新
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApkCheckUpdate.onCheckUpdate(this, getString(R.string.update_url));
	}
}
