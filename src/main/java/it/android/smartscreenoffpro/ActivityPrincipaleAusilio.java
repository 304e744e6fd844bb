/*
 * Static helpers that list the running services through ActivityManager to tell whether Servizio
 * is running. They start or stop it only when its current state differs from the requested one.
 * ActivityPrincipale and BootUpReceiver call these helpers.
 */
package it.android.smartscreenoffpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ActivityPrincipaleAusilio extends Activity {

	// Notifica
	public final static int proximityServiceIcon = R.drawable.smallappiconoff;
	public final static int proximityServiceIconOn = R.drawable.smallappicon;
	public final static int proximityServiceIconAcquiring = R.drawable.smallappiconacquiring;
	private final static int proximityServiceNotificationId = 1;
	
	public static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE puts no cap on how many running services are returned.
		List<ActivityManager.RunningServiceInfo> rsi = manager
				.getRunningServices(Integer.MAX_VALUE);

		boolean result = false;

		final String serviceClassName = Servizio.class.getName();

		// Services are matched by full class name, and the loop keeps going after a match. The
		// result is true if any entry matches.
		for (ActivityManager.RunningServiceInfo runningServiceInfo : rsi) {
			if (runningServiceInfo.service.getClassName().equals(
					serviceClassName)) {

				result = true;
			}
		}
		return result;
	}
	
	public static void toggleService(Context context, boolean start) {
		Intent intentService = new Intent(context, Servizio.class);

		if (start) {
			// The running check means repeated start requests make no further startService call.
			if (!isServiceRunning(context)) {
				context.startService(intentService);
			}

		} else {
			if (isServiceRunning(context)) {
				context.stopService(intentService);
			}
		}
	}
}
