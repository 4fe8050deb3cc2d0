/*
 * ApkDownloadManager and ApkDownloadService run here against TestServer, with a temp folder as
 * external storage. Manager cases check the started intent and the progress dialog; service cases
 * follow the notification texts, the file saved under mlwl.mall and the installer intent through
 * success, a 404, an empty body, a null restart intent and a stop mid-download. Notification texts
 * are read by inflating its RemoteViews.
 */
package com.bravibex.mall.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravibex.mall.R;
import com.bravibex.mall.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
	/** One external storage for all tests, as the service keeps its folder from its first use. */
	private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"),
			"mall-sdcard-" + System.nanoTime());
	private TestServer server;
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
		// Runs before every test but creates the folder once, since STORAGE never changes.
		STORAGE.mkdirs();
		// Points external storage at the temp folder, so the service writes there.
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the service as ApkDownloadManager asks for it. */
	private ServiceController<ApkDownloadService> startDownload(String name) {
		// The extras use the service's constants, which the manager test shows to be fileName and
		// fileURL.
		Intent intent = new Intent(app, ApkDownloadService.class)
				.putExtra(ApkDownloadService.EXTRA_FILE_NAME, name)
				.putExtra(ApkDownloadService.EXTRA_FILE_URL, server.url("/files/" + name));
		return Robolectric.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1);
	}

	/** The text of a view of the notification, inflated from its layout. */
	private String notificationText(int id) {
		// Id 0 is where the service's progress notification is looked up.
		Notification notification = notifications.getNotification(0);
		return ((TextView) notification.contentView.apply(app, new FrameLayout(app)).findViewById(id))
				.getText().toString();
	}

	private static File saved(String name) {
		// Expected save path: the file's own name inside a mlwl.mall folder under external
		// storage.
		return new File(new File(STORAGE, "mlwl.mall"), name);
	}

	@Test
	public void managerStartsTheServiceAndShowsProgressDialogUnlessUrlIsBlank() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A URL of only whitespace counts as blank: neither a service start nor a dialog follows.
		new ApkDownloadManager(activity).downloadUpgradeApk(" ");
		assertNull(shadowOf(activity).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());

		// The fileName extra comes from the URL's last path segment, mall-2.apk here.
		new ApkDownloadManager(activity).downloadUpgradeApk("http://127.0.0.1/files/mall-2.apk");
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(ApkDownloadService.class.getName(), started.getComponent().getClassName());
		assertEquals("mall-2.apk", started.getStringExtra("fileName"));
		assertEquals("http://127.0.0.1/files/mall-2.apk", started.getStringExtra("fileURL"));
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("请稍候", shadowOf(dialog).getTitle());
		assertEquals("正在下载更新", shadowOf(dialog).getMessage());
		assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void serviceSavesTheApkAndOpensTheInstaller() throws Exception {
		// Seed 1 gives the same 50000 bytes each run, so the byte-for-byte compare catches a
		// truncated or reordered save.
		byte[] apk = new byte[50000];
		new Random(1).nextBytes(apk);
		server.answer("/files/mall-2.apk", 200, "application/vnd.android.package-archive", apk);
		ApkDownloadService service = startDownload("mall-2.apk").get();
		// While running, the name line shows the file name; a status text replaces it at the end.
		assertEquals("mall-2.apk", notificationText(R.id.nd_filename));
		assertEquals(R.drawable.logo, notifications.getNotification(0).icon);

		// Stopping itself marks the end of a successful run; 15 s bounds the real local transfer.
		assertTrue(TestServer.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 15000));
		File file = saved("mall-2.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		assertTrue(new File(file.getParentFile(), ".nomedia").exists());
		assertEquals("下载完成", notificationText(R.id.nd_filename));
		assertEquals("100%", notificationText(R.id.nd_rate));
		// The flags equal FLAG_AUTO_CANCEL alone, so no other flag is left on the final
		// notification.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notifications.getNotification(0).flags);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(file.getPath(), installer.getData().getPath());
	}

	@Test
	public void failedOrEmptyDownloadOpensNoInstaller() throws Exception {
		// No answer is set for missing.apk, so TestServer replies 404 and the service must show
		// the failure text.
		startDownload("missing.apk");
		assertTrue(TestServer.idleUntil(() -> "下载失败".equals(notificationText(R.id.nd_filename)), 15000));

		// A 200 with an empty body, which TestServer sends with no content length; no file may be
		// created.
		server.answer("/files/empty.apk", 200, "application/vnd.android.package-archive", new byte[0]);
		startDownload("empty.apk");
		// False here means the file still did not exist after a full second.
		assertFalse(TestServer.idleUntil(() -> saved("empty.apk").exists(), 1000));
		// Neither the failed nor the empty download opened an installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void restartWithoutIntentStopsTheService() {
		ApkDownloadService service = Robolectric.setupService(ApkDownloadService.class);
		// setupService has already created and started it; a null intent stands for a restart
		// without the original intent.
		service.onStartCommand(null, 0, 1);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stoppingTheServiceEndsTheDownloadAndCancelsTheNotification() throws Exception {
		// 200000 zero bytes, enough that the gate halts the transfer with 100000 still unsent.
		byte[] apk = new byte[200000];
		server.answer("/files/big.apk", 200, "application/vnd.android.package-archive", apk);
		// With the gate set, TestServer sends half the body and blocks until countDown.
		server.gate = new CountDownLatch(1);
		ServiceController<ApkDownloadService> controller = startDownload("big.apk");
		// Waiting for the first half on disk proves the download is running when the service is
		// destroyed.
		assertTrue(TestServer.idleUntil(() -> saved("big.apk").length() >= apk.length / 2, 15000));

		// Destroying before opening the gate means the rest of the body arrives only after
		// onDestroy.
		controller.destroy();
		server.gate.countDown();
		assertTrue(TestServer.idleUntil(() -> notifications.size() == 0, 15000));
		// Shorter than the full body, so writing stopped once the service was destroyed.
		assertTrue(saved("big.apk").length() < apk.length);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
