/*
 * Turns the screen off with the proximity sensor while the service is active. It does this by
 * holding a proximity screen-off wake lock or, in a compatibility mode, by watching the sensor
 * itself and calling ON to switch the screen off and on. onCreate reads the options once from
 * shared preferences, then registers the screen on/off and configuration receivers, a call-state
 * listener and the light and proximity sensors as the options ask, and enters the active or paused
 * state. STATO holds one of three states: active, paused or stopped. Only doStartService,
 * doPauseService and doStopService change it, and each one also switches the wake lock and updates
 * the notification. Light readings, a delayed proximity timer, screen events, orientation changes
 * and a periodic launcher check decide which of them is called.
 */
package it.android.smartscreenoffpro;

import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import it.fennevan.smartscreenoffpro.ricevitori.DeviceAdminSampleReceiver;
import it.fennevan.smartscreenoffpro.ricevitori.ListenToPhoneState;
import it.fennevan.smartscreenoffpro.ricevitori.ON;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Servizio extends Service {
	
	// ****** VARIABILI ******
	
	// Servizio
	private boolean ABILITA_SOLO_IN_LAUNCHER;
	/**
	 * Period in milliseconds of the launcher check: with 3000 the first check runs 3 s after
	 * scheduling and then every 3 s.
	 */
	private int timerVerificaLauncher = 3000;
	/**
	 * Daemon timer that runs the launcher check. A cancelled Timer cannot schedule again, so
	 * screen on builds a new one after screen off cancels it.
	 */
	Timer timerDisattivaApp;
	boolean timerDisattivaAppAvviato;
	// The timers post their work here, so that state, wake lock and notification change only on
	// the main thread, as in the receivers and sensor listeners.
	private final Handler handlerPrincipale = new Handler(Looper.getMainLooper());
	
	/**
	 * Static preferences. Most options are copied into fields once in onCreate, so later changes
	 * to them take effect only when the service is created again; the light listener alone reads
	 * its thresholds from here on every reading.
	 */
	static SharedPreferences mPrefs;
	
	// Opzioni selezionate nelle impostazioni
	private boolean TIMER_DELAY_SPUNTATO_IMPOSTAZIONI, VIBRATE_SCREEN_OFF_SPUNTATO_IMPOSTAZIONI, VIBRATE_SCREEN_ON_SPUNTATO_IMPOSTAZIONI, VIBRATE_PROXIMITY_SPUNTATO_IMPOSTAZIONI;

	private boolean NOT_SCREEN_ON_SPUNTATO_IMPOSTAZIONI, DIGITAL_CLOCK_SPUNTATO_IMPOSTAZIONI;

	private boolean COMPATIBILITA_ANDROID_42_SPUNTATO_IMPOSTAZIONI, SET_VIBRATE_MODE_SPUNTATO_IMPOSTAZIONI;
	
	private boolean NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI;

	/**
	 * Chooses between the foreground notification and the no-icon path in onCreate and in the
	 * three state methods.
	 */
	static boolean NO_ICON_SPUNTATO_IMPOSTAZIONI;

	private boolean VIBRA_SOLO_QUANDO_SENSORE_COPERTO_SPUNTATO_IMPOSTAZIONI;
	
	private boolean POWER_SAVING_MODE_SPUNTATO_IMPOSTAZIONI;
	
	private boolean LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI;

	/**
	 * When true, the configuration receiver and the screen-on handler keep the sensors off and the
	 * service stopped while the device is in landscape.
	 */
	public static boolean DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI;
	
	/**
	 * Milliseconds passed to Vibrator.vibrate; it stays at 0 when the preference was never saved.
	 */
	private int DURATA_VIBRAZIONE;
	
	/**
	 * Milliseconds between the proximity sensor reading covered and the delayed start attempt.
	 */
	private int MILLISECONDI_ATTIVAZIONE_TIMER_DELAY;
	
	/**
	 * Process-wide gate for every vibration here; it stays false until attivaVibrazione is called.
	 */
	private static boolean ePossibileVibrare = false;
	
	/**
	 * Light sensor manager, fetched again each time the light sensor is registered.
	 */
	private SensorManager sensorManager;
	/**
	 * Proximity manager for the delay listener, set in onCreate only when the delay option is on,
	 * which is also the only case in which it is used.
	 */
	private SensorManager proxSensorManager;
	/**
	 * Proximity manager for the compatibility listener, set unconditionally in onCreate.
	 */
	private SensorManager proxSensorManager2;

	/**
	 * Proximity sensor whose maximum range is the covered/far threshold for both proximity
	 * listeners; it is set when either listener is registered.
	 */
	Sensor mSensor;
	
	// Variabili di gestione
	boolean ePossibileAvviareIlServizio=true;	
	/**
	 * Latest covered state from either proximity listener; screen off reads it for the
	 * vibrate-only-when-covered option and for the ringer switch.
	 */
	boolean sensoreProxCoperto=false;
	/**
	 * Set when the launcher check stops the service and removes the sensors, so that the next
	 * check that finds the launcher registers them again.
	 */
	boolean deregistrati = false;
	
	
	/**
	 * Starts at 10, which matches none of the three states, so the first state method called
	 * always runs its body.
	 */
	private int STATO=10;
	/**
	 * These values are also passed to Notifica as the icon state.
	 */
	private final int  ATTIVO=0, PAUSATO=1, SPENTO=2;
	
	//Vari per comportamento
	boolean servizioNonAttivo;
	/**
	 * Lets deRegistraSensoreLuce unregister only after a matching registration.
	 */
	boolean sensoreLuceRegistrato;
	/**
	 * Ringer mode saved at screen off and restored at screen on.
	 */
	int settaggioPrecedente;
	
	//Proximity
	private PowerManager.WakeLock proximityWakeLock;
	ListenToPhoneState chiamate;
	/**
	 * Level passed to newWakeLock; while this lock is held the system turns the screen off when
	 * the proximity sensor is covered.
	 */
	private static final int PROXIMITY_SCREEN_OFF_WAKE_LOCK= 32;
	
	// Verifica eventi schermo OFF ON
	BroadcastReceiver mReceiver = new ScreenOffAndOnReceiver();   
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver mBroadcastReceiver= new ConfigurationChangedReceiver();
    
	// ****** METODI PREDEFINITI ******
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients in the same process get LocalBinder, which returns this instance.
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Fills static fields of ActivityImpostazioni with the device policy manager and the admin
		// component before anything else in the service runs.
		ActivityImpostazioni.mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
		ActivityImpostazioni.mDeviceAdminSample = new ComponentName(getApplicationContext(), DeviceAdminSampleReceiver.class);
		
		// Created here so that both the schedule at the end of onCreate and the cancel in
		// onDestroy have an instance.
		timerDisattivaApp = new Timer (true);
		
		mPrefs = getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
		TIMER_DELAY_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("timerdelay", false);
		LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("lightsensor", false);
		MILLISECONDI_ATTIVAZIONE_TIMER_DELAY = mPrefs.getInt("valoreseekbardelay", 0);
		NO_ICON_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("noiconandtext", false);
		NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("nonotificationmessages", false);
		VIBRATE_SCREEN_OFF_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("screenoff", false);	
		NOT_SCREEN_ON_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("notscreenon", false);
		VIBRATE_SCREEN_ON_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("screenon", false);
		DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("landscape",false);
		VIBRATE_PROXIMITY_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("vibrateproximity",false);
		DURATA_VIBRAZIONE = mPrefs.getInt("valoreseekbarvibrazione", 0);
		POWER_SAVING_MODE_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("powersavingmode",false);
		DIGITAL_CLOCK_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("digitalclock",false);
		SET_VIBRATE_MODE_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("vibrateringermode", false);
		VIBRA_SOLO_QUANDO_SENSORE_COPERTO_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("vibrateproxcovered", false);
		ABILITA_SOLO_IN_LAUNCHER = mPrefs.getBoolean("abilitainlauncher", false);
		COMPATIBILITA_ANDROID_42_SPUNTATO_IMPOSTAZIONI = mPrefs.getBoolean("spegnischermoabilitato", false);
		
		//proximity
		registraAscoltatoreChiamate();
		proxSensorManager2 = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// With power saving, delay and light all on, only the proximity sensor is registered now;
		// the proximity listener registers the light sensor only while it is covered. Otherwise
		// each sensor is registered according to its own option.
		if (POWER_SAVING_MODE_SPUNTATO_IMPOSTAZIONI && TIMER_DELAY_SPUNTATO_IMPOSTAZIONI && LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI){
			proxSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			registraSensoreProssimita();
		}else{
		if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) 
			{
			proxSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);		
			registraSensoreProssimita();
			}
		if (LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI) 	registraSensoreLuce();
		}
	
	    //OFF ON  Servizio
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);  
	    filter.addAction(Intent.ACTION_SCREEN_OFF);  
	    // The screen on and off broadcasts drive the pause/stop and restart logic in
	    // ScreenOffAndOnReceiver.
	    registerReceiver(mReceiver, filter);
		
	    IntentFilter mFilter = new IntentFilter();
	    mFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
	    registerReceiver(mBroadcastReceiver, mFilter);
	    
		//WL.
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// With reference counting off, a single release frees the lock however many times it was
		// acquired; toggleProximityWakeLock also checks isHeld first.
		proximityWakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
		proximityWakeLock.setReferenceCounted(false);

		//NOTIFICA a.k.a. - Servizio in primo piano
		if (!NO_ICON_SPUNTATO_IMPOSTAZIONI){
			// The service runs in the foreground only when the icon option is off; with no icon it
			// is never moved to the foreground.
			Notifica.InizializzaNotifica(ActivityImpostazioni.class, getApplicationContext(), getString(R.string.service_started));
			startForeground(Notifica.getNumeroNotifica(),Notifica.getNotifica());	
		}
		//PARTENZA Smart ScreenOFF
		if (!TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) {
			// Without the delay option the service is active at once. With it, the service waits
			// paused until a covered proximity reading lasts the configured delay and the timer
			// calls doStartService.
			doStartService();
		}else{
		doPauseService();
		}
		
		if (ABILITA_SOLO_IN_LAUNCHER){
			// The first run uses the field task; screen on schedules a fresh task on a fresh
			// timer.
			timerDisattivaApp.scheduleAtFixedRate(task, timerVerificaLauncher, timerVerificaLauncher);
			timerDisattivaAppAvviato = true;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // doStopService comes after the receivers, sensors and call listener are removed, and a pending
	    // proximity timer is blocked, so nothing can start the service again once it has released the wake lock.
	    stopForeground(true);	
	    ePossibileAvviareIlServizio = false;
		deRegistraSensoreProssimita();
		deRegistraSensoreLuce();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mBroadcastReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(chiamate, PhoneStateListener.LISTEN_NONE);
		doStopService();
		// The launcher timer is cancelled only when the launcher option is on, which is also the
		// only case in which it was scheduled.
		if (ABILITA_SOLO_IN_LAUNCHER){
			timerDisattivaApp.cancel();
			Log.i(getString(R.string.app_name), "TIMER DISATTIVATO");
		}
		// Drops start or launcher checks still queued by the timers, so they cannot change state
		// after the service is gone.
		handlerPrincipale.removeCallbacksAndMessages(null);
	}

	
	/**
	 * Acts only when the landscape option is on. In landscape it blocks delayed starts, removes
	 * both sensors and stops an active service. In any other orientation it allows starts again
	 * and registers the sensors. It restarts a paused or stopped service at once only when the
	 * delay option is off; otherwise the proximity timer has to start it.
	 */
	public class ConfigurationChangedReceiver extends BroadcastReceiver 
	{ 
	   @Override 
	   public void onReceive(Context context, Intent myIntent) 
	   { 
	       // Any configuration broadcast, not just a rotation, comes here, and the branch depends
	       // only on the current orientation.
	       if (DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI && myIntent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)){
	    	   Log.i(getString(R.string.app_name), "L'orientamento del dispositivo è cambiato");
	    	  if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	    		  	// Clearing this flag makes a pending proximity timer skip its start.
	    		  	ePossibileAvviareIlServizio = false;
	    		  	deRegistraSensoreLuce();
	    	  		deRegistraSensoreProssimita();
	    	  		// An active service is stopped, while a paused one keeps STATO as paused.
	    	  		if (!servizioNonAttivo) doStopService();
	    	  	}else{
	    	  		ePossibileAvviareIlServizio = true;
	    	  		registraSensoreLuce();
	    	  		registraSensoreProssimita();
	    	  		if (servizioNonAttivo && !TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) doStartService();
	    	  	}
	       }
	   } 
	} 

	
	/**
	 * Handles screen off by cancelling the launcher timer, removing the sensors, giving feedback,
	 * switching the ringer and, with the not-on-screen-on option, pausing or stopping. Handles
	 * screen on by restarting the launcher timer, showing the clock, restoring the ringer,
	 * restarting or pausing as the options say and registering the sensors again.
	 */
	public class ScreenOffAndOnReceiver extends BroadcastReceiver {  
        @Override
        public void onReceive(Context context, Intent intent) {  
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { 
                Log.i(getString(R.string.app_name), "Lo schermo si è spento");

				if (ABILITA_SOLO_IN_LAUNCHER){
					// A cancelled Timer is unusable, which is why the screen-on branch builds a
					// new timer and task.
					timerDisattivaApp.cancel();
					Log.i(getString(R.string.app_name), "TIMER DISATTIVATO");
				}
                // The sensors stay off while the screen is dark.
                deRegistraSensoreLuce();
                deRegistraSensoreProssimita();
                if (VIBRATE_SCREEN_OFF_SPUNTATO_IMPOSTAZIONI) {
                	if (VIBRA_SOLO_QUANDO_SENSORE_COPERTO_SPUNTATO_IMPOSTAZIONI){
                		// sensoreProxCoperto still holds the last reading taken before the sensors
                		// were removed.
                		if(sensoreProxCoperto){vibraFeedbackApatico();}
                		}else{
                			vibraFeedbackApatico();
                		}
                }
	                // The saved mode is restored at screen on under the same covered condition.
	                if (SET_VIBRATE_MODE_SPUNTATO_IMPOSTAZIONI && sensoreProxCoperto) {
	                 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	                 settaggioPrecedente = am.getRingerMode();
	                 am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);//imposto la modalità vibrazione
		     	}
                // With this option, a dark screen moves an active service to paused (delay on) or
                // stopped (delay off), so the wake lock is released until the screen comes back.
                if (NOT_SCREEN_ON_SPUNTATO_IMPOSTAZIONI) {
                	if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) {
                		if(!servizioNonAttivo) {
                    		Log.i(getString(R.string.app_name), "Sto per pausare "+ servizioNonAttivo);
                    		doPauseService();
                    	}
                	}else{
        				if(!servizioNonAttivo){
        					Log.i(getString(R.string.app_name), "Sto per stoppare "+ servizioNonAttivo);
        					doStopService();
        				}	
        			} 
                		Log.i(getString(R.string.app_name), "Modalità nuova ON "+ servizioNonAttivo);
                	}
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) { 
                Log.i(getString(R.string.app_name), "Lo schermo si è acceso");
                if (ABILITA_SOLO_IN_LAUNCHER){
                	// A TimerTask cannot be scheduled twice, and the previous timer was cancelled
                	// at screen off, so both are rebuilt here.
                	timerDisattivaApp = new Timer (true);
        			task = new TimerTask() {
        				@Override
        				public void run() {
        					timerDisattivaAppAvviato = false;
        					handlerPrincipale.post(new Runnable() { public void run() { VerificaLauncherAttivo(); } });
        				}
        			};
        			
        			timerDisattivaApp.scheduleAtFixedRate(task, timerVerificaLauncher, timerVerificaLauncher);
        			timerDisattivaAppAvviato = true;
				}
                if (DIGITAL_CLOCK_SPUNTATO_IMPOSTAZIONI)
                {
                	Intent dialogIntent = new Intent(getBaseContext(), OrologioActivity.class);
                	// The activity is started from a service context, so it needs
                	// FLAG_ACTIVITY_NEW_TASK.
                	dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	getApplication().startActivity(dialogIntent);	
                    Log.i(getString(R.string.app_name), "Orologio avviato");
                }
                if (SET_VIBRATE_MODE_SPUNTATO_IMPOSTAZIONI && sensoreProxCoperto) {
	                 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	                 am.setRingerMode(settaggioPrecedente);//ripristino la modalità precedente
		     	}
                if (NOT_SCREEN_ON_SPUNTATO_IMPOSTAZIONI) {
                	// Only without the delay option does screen on restart at once; with delay,
                	// the proximity timer does it after the sensors below are registered again.
                	if (!TIMER_DELAY_SPUNTATO_IMPOSTAZIONI){
                		if(servizioNonAttivo) {
                				doStartService();
                				Log.i(getString(R.string.app_name), "Modalità nuova OFF "+ servizioNonAttivo);
                				}
                	} 
                	
                }
                // A stopped service (for example, off the launcher) keeps its sensors unregistered
                // after screen on. The not-to-screen-on restart above comes first, so its sensors return.
                // Both sensors are registered again unless the device is in landscape and the
                // landscape option is on, so that the landscape rule survives a screen off and on.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE || !DISABLE_LANDSCAPE_SPUNTATO_IMPOSTAZIONI){
                	if (STATO != SPENTO){registraSensoreLuce(); registraSensoreProssimita();}
                }                	
                
                // With the delay option even an active service is paused at screen on. For
                // example, a service that was active stays paused until the sensor is covered for
                // MILLISECONDI_ATTIVAZIONE_TIMER_DELAY again.
                if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) if (!servizioNonAttivo) doPauseService();
                // Like every vibration here, this happens only if the static vibration gate is
                // open.
                if (VIBRATE_SCREEN_ON_SPUNTATO_IMPOSTAZIONI) vibraFeedbackApatico();
                	
            }  
        }
    }

	
	
	// ****** METODI ******
	
	// ** SMART SCREEN OFF ** //
	
	public void doStartService() {
		// The guard makes repeated starts do nothing. Otherwise the method sets STATO, takes the
		// wake lock or the compatibility listener, and updates the notification to match the icon
		// and text options.
		if (STATO != ATTIVO){
			STATO=ATTIVO;
			toggleProximityWakeLock(true);
			if (!NO_ICON_SPUNTATO_IMPOSTAZIONI){
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					Notifica.cambiaIconaStatusBar(ATTIVO,R.drawable.smallappicon);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+"ON",getString(R.string.notification_1));
					Notifica.cambiaTesto("ON");
				}else{
					Notifica.cambiaIconaStatusBar(ATTIVO,R.drawable.smallappicon);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+"ON",getString(R.string.notification_1));
				}	
			}else{
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					// In no-icon mode with text allowed, the notification is built with the new
					// state text and then Notifica.cancella is called right away.
					Notifica.InizializzaNotifica(ActivityImpostazioni.class, getApplicationContext(), getString(R.string.notification_stato)+"ON");
					Notifica.cambiaIconaStatusBar(ATTIVO,R.drawable.smallappicon);
					Notifica.cancella();
				}	

			}
			
			
			Log.i(getString(R.string.app_name), "ServizioAvviato");
		}
	}
	
	public void doStopService() {
		// Same pattern as doStartService: the guard skips repeats, and the wake lock side is
		// released and the off icon shown.
		if (STATO != SPENTO){
			STATO=SPENTO;
			toggleProximityWakeLock(false);
			if (!NO_ICON_SPUNTATO_IMPOSTAZIONI){
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					Notifica.cambiaIconaStatusBar(SPENTO,R.drawable.smallappiconoff);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+"OFF",getString(R.string.notification_1));
					Notifica.cambiaTesto("OFF");
				}else{
					Notifica.cambiaIconaStatusBar(SPENTO,R.drawable.smallappiconoff);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+"OFF",getString(R.string.notification_1));
				}	
			}else{
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					Notifica.InizializzaNotifica(ActivityImpostazioni.class, getApplicationContext(), getString(R.string.notification_stato)+"OFF");
					Notifica.cambiaIconaStatusBar(ATTIVO,R.drawable.smallappicon);
					Notifica.cancella();
				}	
			}
			Log.i(getString(R.string.app_name), "ServizioStoppato");
			}
		}

	public void doPauseService() {
		// Releases the wake lock exactly as stop does. A paused service differs from a stopped one
		// in that screen on registers the sensors again for it.
		if (STATO != PAUSATO){
			STATO=PAUSATO;
			toggleProximityWakeLock(false);
			if (!NO_ICON_SPUNTATO_IMPOSTAZIONI){
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					Notifica.cambiaIconaStatusBar(PAUSATO,R.drawable.smallappiconacquiring);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+getString(R.string.notification_2),getString(R.string.notification_1));
					Notifica.cambiaTesto(getString(R.string.notification_2));
				}else{
					Notifica.cambiaIconaStatusBar(PAUSATO,R.drawable.smallappiconacquiring);
					Notifica.cambiaTitoloTestoNotifica(getString(R.string.notification_stato)+getString(R.string.notification_2),getString(R.string.notification_1));
				}	
			}else{
				if (!NO_TEXT_MESSAGE_SPUNTATO_IMPOSTAZIONI){
					Notifica.InizializzaNotifica(ActivityImpostazioni.class, getApplicationContext(), getString(R.string.notification_stato)+getString(R.string.notification_2));
					Notifica.cambiaIconaStatusBar(ATTIVO,R.drawable.smallappicon);
					Notifica.cancella();
				}	
			}
			Log.i(getString(R.string.app_name), "ServizioPausato");
			}
		}
	
	public void toggleProximityWakeLock(boolean on) {
		// servizioNonAttivo is false only while the wake-lock side is on, so it is true for paused
		// and stopped alike.
		if (on) {
			servizioNonAttivo = false;
			// In compatibility mode the system wake lock is not used; the service's own proximity
			// listener turns the screen off and on through ON instead.
			if (COMPATIBILITA_ANDROID_42_SPUNTATO_IMPOSTAZIONI){
				registraSensoreProssimitaWakelockPersonale();
			}else{
				// The isHeld checks keep acquire and release from being repeated.
				if (!proximityWakeLock.isHeld()) {
					proximityWakeLock.acquire();
					Log.i(getString(R.string.app_name), "WL acquisito");
					}
				}
		}else{
			servizioNonAttivo = true;
			if (COMPATIBILITA_ANDROID_42_SPUNTATO_IMPOSTAZIONI){
				deRegistraSensoreProssimitaWakelockPersonale();
			}else{
				if (proximityWakeLock.isHeld()) {
			
						proximityWakeLock.release();
						Log.i(getString(R.string.app_name), "WL rilasciato");
				}
				}
		}
		
	}
	
	public void vibraFeedbackApatico(){
        // Does nothing while the static gate is closed; the duration is DURATA_VIBRAZIONE
        // milliseconds.
        if(isPossibileVibrare()){
       	Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    	v.vibrate(DURATA_VIBRAZIONE);
        }
	}
	
	// ** SENSORI ** //
	
	private void deRegistraSensoreLuce() {
		// The flag is cleared only when the listener is actually removed, so a call that is
		// skipped for a missing manager leaves it set.
		if (sensoreLuceRegistrato){
  		  if (LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI && sensorManager != null) {
				sensorManager.unregisterListener(lightSensorEventListener);
				Log.i(getString(R.string.app_name), "Sensore LUCE DEregistrato");
			sensoreLuceRegistrato = false;
  		  }
  		 }

	}
	
	private void registraSensoreLuce() {
		if (LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI)  {
			// The manager is fetched again here because this method can run before any other light
			// setup.
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.registerListener(lightSensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT) , SensorManager.SENSOR_DELAY_NORMAL);
			Log.i(getString(R.string.app_name), "Sensore LUCE Registrato");
			sensoreLuceRegistrato = true;
		}
	}
	
	
	// ** PROSSIMITA ** //
	
	private void registraSensoreProssimita() {
		// proxSensorManager is non-null whenever this option is on, because onCreate sets it on
		// both of its branches when the delay option is on.
		if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI)  {
			proxSensorManager.registerListener(ProximityListener, proxSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
			mSensor = proxSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			Log.i(getString(R.string.app_name), "Sensore PROSSIMITA Registrato");
		}
	}
	
	private void deRegistraSensoreProssimita() {
		if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI){
   		  // The null check covers the case where the delay option is on but the manager was never
   		  // fetched.
   		  if (proxSensorManager != null){
   			proxSensorManager.unregisterListener(ProximityListener);
   			Log.i(getString(R.string.app_name), "Sensore PROSSIMITA DEregistrato");
   		  }
		}
	}
	
	private void registraSensoreProssimitaWakelockPersonale() {//apposito per android 4.2.
		// Uses proxSensorManager2, which onCreate always sets.
		proxSensorManager2.registerListener(ProximityWakelockPersonale, proxSensorManager2.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
		mSensor = proxSensorManager2.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		Log.i(getString(R.string.app_name), "Sensore PROSSIMITA WL Registrato");
		// With the delay option the screen is turned off immediately when this listener is
		// registered.
		if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) ON.doSpegniSchermo(getApplicationContext());
	}
	
	private void deRegistraSensoreProssimitaWakelockPersonale() {//apposito per android 4.2.
		 		  if (proxSensorManager2 != null){
		 			proxSensorManager2.unregisterListener(ProximityWakelockPersonale);
		 			Log.i(getString(R.string.app_name), "Sensore PROSSIMITA WL DEregistrato");
		 		  }
	}
	
	
	
	// ** TIMER DISATTIVA APP ** //
	
		TimerTask task = new TimerTask() {
			   // Task for the first launcher schedule in onCreate; the screen-on branch replaces
			   // it.
			   @Override
			   public void run() {
				   
				   timerDisattivaAppAvviato = false;
				   // The timer thread only posts the launcher check, so the check and any state
				   // change it makes run on the main thread.
				   handlerPrincipale.post(new Runnable() { public void run() { VerificaLauncherAttivo(); } });
			   }

			  };

	/**
	 * Reads the top activity of the most recent task and treats a class name containing "Launcher"
	 * or "launcher" as the home screen. For example, a class named HomeLauncher counts, and any
	 * other foreground activity stops the service and removes its sensors.
	 */
	private void VerificaLauncherAttivo() {
		boolean continua = true;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List <ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
		String foregroundApp = taskInfo.get(0).topActivity.getClassName();
			if (foregroundApp.contains("Launcher") || foregroundApp.contains("launcher")){
				// With neither delay nor light on, nothing else could start the service, so it is
				// started directly here. With either option on, the sensors are restored if needed
				// and the service is paused, so that they decide when it starts.
				if (!TIMER_DELAY_SPUNTATO_IMPOSTAZIONI && !LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI && STATO != ATTIVO) {
				doStartService();
				}else{
					if ((TIMER_DELAY_SPUNTATO_IMPOSTAZIONI || LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI) && STATO != ATTIVO){
						if (deregistrati) {
															registraSensoreLuce();
															registraSensoreProssimita();
															deregistrati=false;
														}
						doPauseService();
					}
				}
				// On the launcher the stop branch below is skipped.
				continua = false;
			}

		if (continua){
			// The STATO check keeps the sensors from being removed again on every 3 s tick while
			// already stopped.
			if (STATO != SPENTO){
				deRegistraSensoreLuce();
				deRegistraSensoreProssimita();
				deregistrati=true;
				doStopService();
			}
		}
		
	}
	
	// ** CHIAMATA ** //
	
	private void registraAscoltatoreChiamate(){
	      TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	      chiamate = new ListenToPhoneState();
	      // Only call-state changes are delivered; onDestroy removes this listener with
	      // LISTEN_NONE.
	      tManager.listen(chiamate , PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	// ****** LISTNER ******	
	
	SensorEventListener lightSensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				// values[0] is the illuminance in lux.
				float currentReading = event.values[0];
				
				//verifica luminosità
				Log.i(getString(R.string.app_name), "Variazione di luce registrata: " + (int)currentReading + " lux");
				
				//verifica se il servizio può essere avviato alla luce di questa sensore
				ePossibileAvviareIlServizio = false;
				
				// The threshold is the sum of two preferences, read again on every event. For
				// example, with 10 and 5 the limit is 15: a reading of 12 counts as dark, while 20
				// counts as bright and pauses an active service. The flag was cleared just above,
				// so only a dark reading allows a delayed start.
				if (currentReading <= (mPrefs.getInt("valoreseekbar", 0)+mPrefs.getInt("valoreminimosensoreluce", 0)) ){
					// Without the delay option darkness starts the service at once; with it,
					// darkness only allows the proximity timer to start it.
					if (!TIMER_DELAY_SPUNTATO_IMPOSTAZIONI){
							if (servizioNonAttivo) {
									doStartService();
								}
					}else if (TIMER_DELAY_SPUNTATO_IMPOSTAZIONI) 
						{
						ePossibileAvviareIlServizio = true;
						}//fine TIMER_DELAY_SPUNTATO_IMPOSTAZIONI
				}else{//inizio else currentReading <= (mPrefs.getInt("valoreseekbar", 0)+mPrefs.getInt("valoreminimosensoreluce", 0)) 
					// Bright light pauses the service even when it is active, whichever options
					// are on.
					if (!servizioNonAttivo) doPauseService();
				}//fine else currentReading <= (mPrefs.getInt("valoreseekbar", 0)+mPrefs.getInt("valoreminimosensoreluce", 0)) 
			}//fine getType
		}//fine onSensorChanged

	};//fine lightSensorEventListener


	/**
	 * Holds its own timer and a flag for whether one was ever scheduled, so that a new covered
	 * reading or a far reading can cancel it.
	 */
	SensorEventListener ProximityListener = new SensorEventListener() {
		boolean timerAvviato=false;
		private Timer timer;
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				float currentReading = event.values[0];
				// Any reading below the sensor's maximum range counts as covered.
				float mFarValue = mSensor.getMaximumRange();
				if (currentReading < mFarValue) {
					sensoreProxCoperto = true;
					// In the power-saving combination the light sensor is listened to only while
					// the proximity sensor is covered.
					if (POWER_SAVING_MODE_SPUNTATO_IMPOSTAZIONI && TIMER_DELAY_SPUNTATO_IMPOSTAZIONI && LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI){
						registraSensoreLuce();
					}
					Log.i(getString(R.string.app_name), "OGGETTO VICINO");
					// Feedback apatico :)
					if (VIBRATE_PROXIMITY_SPUNTATO_IMPOSTAZIONI) {
						vibraFeedbackApatico();
					}
					
						

	    			 // Each covered reading replaces any pending timer with a one-shot daemon timer. For
	    			 // example, with MILLISECONDI_ATTIVAZIONE_TIMER_DELAY at 2000, the service starts
	    			 // 2 s after covering unless the sensor reads far first and cancels it.
	    			 if (timerAvviato) timer.cancel();
	    			 timer=new Timer(true); //Definiamo la variabile timer come un Timer di tipo daemon
	    			   TimerTask task = new TimerTask() { //Task del Timer
	    			       @Override
	    			       public void run() {
	    			    	   Log.i(getString(R.string.app_name), "Timer completato!");
	    			    	   // Posted to the main thread, it starts the service only if it is paused
	    			    	   // or stopped and the latest light reading allowed it.
	    			    	   handlerPrincipale.post(new Runnable() { public void run() { if (servizioNonAttivo && ePossibileAvviareIlServizio) doStartService(); } });
	    			       }
	    			   };
	    			   // A delay of 0 runs the start attempt as soon as the timer thread does.
	    			   timer.schedule(task, MILLISECONDI_ATTIVAZIONE_TIMER_DELAY);
	    			   timerAvviato = true;

					
				} else {
					//Non c'è un oggetto vicino.
						sensoreProxCoperto = false;
						if (POWER_SAVING_MODE_SPUNTATO_IMPOSTAZIONI && TIMER_DELAY_SPUNTATO_IMPOSTAZIONI && LIGHT_SENSOR_COMBO_SPUNTATO_IMPOSTAZIONI){
							deRegistraSensoreLuce();
						}
						Log.i(getString(R.string.app_name), "OGGETTO LONTANO");
						// A far reading cancels a pending start but does not pause an active
						// service; pausing comes from light or screen events.
						if (timerAvviato) timer.cancel();
						}
				}
		}
	};
	
	
	
	
	/**
	 * Compatibility listener, registered only while the service is active in compatibility mode.
	 * It calls ON.doSpegniSchermo when the sensor reads covered and ON.doAccendiSchermo when it
	 * reads far, and records the covered state.
	 */
	SensorEventListener ProximityWakelockPersonale = new SensorEventListener() {

		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				float currentReading = event.values[0];
				float mFarValue = mSensor.getMaximumRange();
				if (currentReading < mFarValue) {
						ON.doSpegniSchermo(getApplicationContext());
						sensoreProxCoperto = true;
						Log.i(getString(R.string.app_name), "OGGETTO VICINO WL PERSONALE");
				} else {
					ON.doAccendiSchermo(getApplicationContext());
					sensoreProxCoperto = false;
					Log.i(getString(R.string.app_name), "OGGETTO LONTANO  WL PERSONALE");
				}
			}
		}
		
	};
	/**
     * Class for clients to access. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
	private final IBinder mBinder = new LocalBinder();
    /**
     * getService is package-private, so only code in this package can get the instance through the
     * binder.
     */
    public class LocalBinder extends Binder {
    	Servizio getService() {
            return Servizio.this;
        }
    }



	/**
	 * Static, so it opens the vibration gate for every instance in the process.
	 */
	public static void attivaVibrazione() {
	Log.d("ATTIVA VIBRAZIONE", "Vibrazione attivata");
	ePossibileVibrare = true;
	}

	public static void disattivaVibrazione() {
	Log.d("DISATTIVA VIBRAZIONE", "Vibrazione disattivata");
	ePossibileVibrare = false;
	}

	/**
	 * Read by vibraFeedbackApatico before each vibration.
	 */
	public static boolean isPossibileVibrare() {
	return ePossibileVibrare;
	}	
	
}
