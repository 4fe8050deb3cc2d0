/*
 * Nothing is asserted; the run prints what each stage produced and returns early at the first
 * stage that did not happen. Only the system property press steers it, and with it unset the run
 * ends after listing the visible buttons. Every wait goes through TestServer.idleUntil, so work
 * posted from other threads reaches the paused main looper.
 */
package com.bravibex.mall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bravibex.mall.update.ApkDownloadService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part of a run, under Robolectric: `mvn -q test -Dtest=RunApp [-Dpress=positive|negative]`.
 * Starts MainActivity as Android would, prints the update dialog, presses the chosen button and
 * runs the service that the app then asked for until it stops or fails.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dialog need not exist yet when setup returns, so the looper is run until one is
		// recorded or 15000 ms pass.
		if (!TestServer.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 15000)) {
			System.out.println("no update dialog came");
			return;
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		// A hidden button is skipped, so a forced update lists only the positive one.
		for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			Button button = dialog.getButton(which);
			if (button.getVisibility() == View.VISIBLE) {
				System.out.println("button: " + button.getText());
			}
		}
		String press = System.getProperty("press");
		if (press == null) {
			return;
		}
		// Any value other than positive, a misspelling included, presses the negative button.
		dialog.getButton("positive".equals(press) ? AlertDialog.BUTTON_POSITIVE
				: AlertDialog.BUTTON_NEGATIVE).performClick();
		// Lets work the click posted to the main looper run before dialog state and started
		// services are read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("pressed " + press + "; update dialog showing: " + dialog.isShowing());
		Intent intent = shadowOf(activity).getNextStartedService();
		// Null means the pressed button asked for no download.
		if (intent == null) {
			System.out.println("no service asked for");
			return;
		}
		// The latest dialog of any kind, which after a started download is the manager's progress
		// dialog.
		System.out.println("progress dialog: " + shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		System.out.println("service asked for: " + intent.getExtras());

		// Builds the service from the very intent the app sent and delivers it once, with flags 0
		// and start id 1.
		ServiceController<ApkDownloadService> service = Robolectric
				.buildService(ApkDownloadService.class, intent).create().startCommand(0, 1);
		Notification notification = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// Either end state stops the wait: the service stopping itself, or the name line showing
		// the failure text.
		TestServer.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf()
				|| "下载失败".equals(text(notification, activity, R.id.nd_filename)), 60000);
		System.out.println("notification: " + text(notification, activity, R.id.nd_filename) + " "
				+ text(notification, activity, R.id.nd_rate));
		// Read from the application rather than the activity, as the service, not the activity,
		// opens the installer.
		Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
		if (installer == null) {
			System.out.println("no installer opened");
			return;
		}
		// The installer's data URI carries the saved file's path, so the file is opened from it to
		// report its size.
		File file = new File(installer.getData().getPath());
		System.out.println("installer: " + installer.getAction() + " " + installer.getData() + " "
				+ installer.getType());
		System.out.println("saved file: " + file + ", " + file.length() + " bytes");
	}

	/** The text of a view of the notification, inflated from its layout. */
	private static String text(Notification notification, Context context, int id) {
		// RemoteViews.apply inflates the layout into a throwaway parent and replays the set texts;
		// the cast assumes the id names a TextView.
		View view = notification.contentView.apply(context, new FrameLayout(context));
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
