/*
 * Each case answers /update on TestServer, starts the check for a plain activity and runs the main
 * looper until an AlertDialog appears or time runs out. A higher versionCode gives a
 * non-cancelable dialog whose positive button starts ApkDownloadService with the file URL;
 * updateType 1 hides the ignore button; versionCode 1, a 500 or a non-JSON body give no dialog.
 */
package com.bravibex.mall.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bravibex.mall.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkCheckUpdateTest {
	private TestServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Answers the update check, runs it and waits up to the given time for the dialog. */
	private AlertDialog check(int status, String body, long millis) throws Exception {
		server.answer("/update", status, "application/json; charset=utf-8", body.getBytes(UTF_8));
		ApkCheckUpdate.onCheckUpdate(activity, server.url("/update"));
		// The wait's result is ignored; a null return alone shows that no dialog came within
		// millis.
		TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, millis);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Only versionCode and updateType vary, so the log text and URL asserted below are fixed here.
	 */
	private static String update(int versionCode, int updateType) {
		return "{\"data\":{\"versionCode\":" + versionCode + ",\"updateLog\":\"修复若干问题\","
				+ "\"url\":\"http://127.0.0.1/files/mall-2.apk\",\"updateType\":" + updateType + "}}";
	}

	@Test
	public void newerOptionalVersionIsOfferedAndStartsTheDownload() throws Exception {
		AlertDialog dialog = check(200, update(2, 0), 15000);

		assertEquals("POST", server.lastMethod);
		assertEquals("应用有可用更新", shadowOf(dialog).getTitle());
		assertEquals("修复若干问题", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("忽略", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		assertEquals("立刻更新", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's posted work must run before the started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1/files/mall-2.apk",
				started.getStringExtra(ApkDownloadService.EXTRA_FILE_URL));
	}

	@Test
	public void forcedUpdateCannotBeIgnored() throws Exception {
		AlertDialog dialog = check(200, update(2, 1), 15000);

		// The ignore button still exists for a forced update but is GONE, so it cannot be pressed.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void installedVersionServerErrorOrBadJsonShowNoDialog() throws Exception {
		// The 1000 ms waits keep these cases short; each null relies on no earlier check having
		// shown a dialog, since the latest one would otherwise stay recorded.
		assertNull(check(200, update(1, 0), 1000));
		assertNull(check(500, update(2, 0), 1000));
		assertNull(check(200, "<html>维护中</html>", 1000));
		// Proves the server was reached, so the nulls do not come from a check that never ran.
		assertTrue(server.lastMethod != null);
	}
}
