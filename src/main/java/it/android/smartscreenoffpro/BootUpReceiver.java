/*
 * On each broadcast, starts Servizio through toggleService when the "startboot" preference allows
 * it.
 */
package it.android.smartscreenoffpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences mPrefs = context.getSharedPreferences("FileImpostazioni", Context.MODE_PRIVATE);
		// Defaults to true, so the service starts if ActivityPrincipale has not yet written its
		// first-run defaults, which set this key to false.
		boolean startOnBoot = mPrefs.getBoolean("startboot", true);
	    if(startOnBoot) ActivityPrincipaleAusilio.toggleService(context, true);		
	}
}
