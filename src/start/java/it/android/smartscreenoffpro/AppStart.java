/*
 * Drives the app through Robolectric in three steps and prints what each step shows. First, the
 * launch intent opens the main screen. Next, the service start that screen recorded is replayed by
 * building Servizio from that same intent. Last, the notification Servizio posts supplies the
 * intent that opens the next screen. Each step uses the intent the step before it produced, so the
 * order is fixed, and nothing is asserted.
 */
package it.android.smartscreenoffpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app on Robolectric's phone as a user does. The phone's part is done here:
 * the launcher tap, creating the service that the app asked for, and the tap on its notification.
 * It only prints what each step shows; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent carries an explicit component, which open needs in order to load the
		// class.
		Activity launcher = open(launch);
		System.out.println("1. Launcher tap on " + launch.getComponent().getShortClassName()
				+ ": toast \"" + ShadowToast.getTextOfLatestToast() + "\", closed: " + launcher.isFinishing());

		// Robolectric records a service start instead of running the service, so the service
		// exists only once it is built below.
		Intent asked = shadowOf(app).getNextStartedService();
		System.out.println("2. The app asked to start: " + (asked == null ? "nothing" : asked.getComponent().getShortClassName()));
		if (asked == null) return;
		// Only create() runs here, with no start command.
		Robolectric.buildService(Servizio.class, asked).create();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// get(0) needs at least one posted notification and takes the first one as the service's.
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		System.out.println("   Service created: proximity wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld()
				+ ", notification \"" + note.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" / \""
				+ note.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", icon level " + note.iconLevel);

		// The pending intent is not sent: its saved intent is opened directly, as the system would
		// do on a tap.
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		Activity screen = open(tap);
		TextView header = (TextView) screen.findViewById(R.id.tvBASIC);
		System.out.println("3. Notification tap opened " + tap.getComponent().getShortClassName()
				+ " (\"" + screen.getTitle() + "\"), first section \"" + header.getText() + "\"");
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component, and the unchecked cast fails only later if the class is not
		// an Activity.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start, post-create and resume, so the screen's views exist before
		// findViewById.
		return Robolectric.buildActivity(c, intent).setup().get();
	}
}
