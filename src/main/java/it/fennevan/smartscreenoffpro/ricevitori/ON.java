/*
 * Turns the screen on and off through static helpers and counts each event in the private
 * preferences file "FileImpostazioni" under "accensioni" and "spegnimenti". Switching on acquires
 * a wake lock that causes wakeup and then releases it. On release "4.0.4" the keyguard is disabled
 * around that wake lock and then re-enabled. Switching off hands over to
 * ActivityImpostazioni.lockNow, unless the device is in landscape and
 * Servizio.DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI is set. Both static fields are reassigned from
 * the given Context at the start of each call, so neither method depends on an earlier setup call.
 */
package it.fennevan.smartscreenoffpro.ricevitori;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import it.android.smartscreenoffpro.ActivityImpostazioni;
import it.android.smartscreenoffpro.R;
import it.android.smartscreenoffpro.Servizio;

/**
 * Funzioni per gestione ON e OFF schermo
 */

public class ON extends Activity {

    /*
		 * SERVE A TENER TRACCIA DEL NUMERO DI ACCENSIONI E SPEGNIMENTI
		 */
    static SharedPreferences mPrefs;
    /**
     * Assigned only by doAccendiSchermo, which uses it to check whether the lock screen is
     * restricting input.
     */
    static KeyguardManager myKM;

    /*
     * Funzione statica per accendere lo schermo
     */
    public static void doAccendiSchermo(Context c){
        mPrefs = c.getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
        myKM = (KeyguardManager) c.getSystemService(KEYGUARD_SERVICE);

        SharedPreferences.Editor mEditor = mPrefs.edit();
        // Reads the count with a default of 0 and stores it plus one, so the first wake-up stores
        // 1; commit writes before the screen is touched.
        mEditor.putInt("accensioni", mPrefs.getInt("accensioni", 0) + 1);
        mEditor.commit();



        // Exact string match, so a release such as "4.0.3" takes the else branch.
        if (Build.VERSION.RELEASE.equals("4.0.4")){

            PowerManager pm = (PowerManager) c
                    .getApplicationContext().getSystemService(
                            Context.POWER_SERVICE);
            final WakeLock screenLock = pm.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "TAG");
            KeyguardManager keyguardManager = (KeyguardManager) c
                    .getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardLock keyguardLock = keyguardManager
                    .newKeyguardLock("keyguard");

            // The keyguard is disabled before the wake lock fires so the screen comes up past the
            // lock screen; ON_AFTER_RELEASE lets the screen stay on briefly after the immediate
            // release.
            keyguardLock.disableKeyguard();
            screenLock.acquire();
            screenLock.release();
            keyguardLock.reenableKeyguard();

        } else {

            PowerManager pm = (PowerManager) c
                    .getSystemService(Context.POWER_SERVICE);
            WakeLock localWakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, "accenditi");
            localWakeLock.acquire();

            // While the lock screen is showing, the wake lock is held for four seconds by sleeping
            // on the calling thread; otherwise it is released at once.
            if (myKM.inKeyguardRestrictedInputMode()) {
                try {
                    Thread.sleep(4000);
                    localWakeLock.release();
                } catch (InterruptedException ie) {
                    ;
                }

            } else {
                localWakeLock.release();
            }
        }

        Log.i(c.getString(R.string.app_name),"Accendi schermo");

    }

    @SuppressWarnings("deprecation")
    public static void doSpegniSchermo(Context c){

        mPrefs = c.getSharedPreferences("FileImpostazioni", MODE_PRIVATE);

        // Returning before the counter update means skipped switch-offs are not counted in
        // "spegnimenti".
        if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE  && Servizio.DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI){
            //Non si effettua lo 'spegnimento' dello schermo perchè è in landscape e nell'impostazioni è spuntato disattiva in landscape.
            return;
        }


        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putInt("spegnimenti", mPrefs.getInt("spegnimenti", 0) + 1);
        mEditor.commit();

        if(Build.VERSION.RELEASE.equals("4.0.4")){

            KeyguardManager keyguardManager = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardLock keyguardLock = keyguardManager
                    .newKeyguardLock("keyguard");

            keyguardLock.disableKeyguard();
            // lockNow runs while the keyguard is disabled, and the keyguard is re-enabled right
            // after it.
            ActivityImpostazioni.lockNow();

            keyguardLock.reenableKeyguard();

        }else{

            //Non si effettua lo 'spegnimento' dello schermo se è in landscape e nell'impostazioni è spuntato disattiva in landscape.
            if (c.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE  || !Servizio.DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI){
                ActivityImpostazioni.lockNow();
            }


        }

        Log.i(c.getString(R.string.app_name),"Spegni schermo");
    }

}
