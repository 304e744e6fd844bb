package it.android.smartscreenoffpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public class ActivityPrincipale extends Activity {
	static SharedPreferences mPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Tipologia di opzioni, nome del file, forma del file
		mPrefs = getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
		
		// A missing key reads as true, so the defaults below are written on first launch and again
		// whenever the settings file is empty.
		boolean primaVolta = mPrefs.getBoolean("primavolta", true);
		if (primaVolta) {
	         // Imposto tutte le opzioni con i valori standard predefiniti
	         SharedPreferences.Editor e = mPrefs.edit();
	         
	         // The flag is committed on its own first. The same editor then keeps collecting the
	         // defaults, which reach storage only with the later commit.
	         e.putBoolean("primavolta", false);
	         e.commit();
	         
	         // Opzioni di base
	         e.putBoolean("startboot", false);
	         e.putBoolean("landscape", false);
	         e.putBoolean("screenoff", false);
	         e.putBoolean("screenon", false);
	         e.putBoolean("noiconandtext", false);
	         e.putBoolean("notscreenon", false);
	         e.putBoolean("nonotificationmessages", false);

	         // Sensore di luce
	         e.putBoolean("lightsensor", false);
	         e.putInt("valoreseekbar", 1);
	         
	         // Timer in millisecondi
	         e.putBoolean("timerdelay", false);
	         e.putInt("valoreseekbardelay", 2000);
		           
	         // Vibrazione
	         e.putBoolean("vibrateproximity", false);
	         e.putInt("valoreseekbarvibrazione", 55);
	         
	         // Modalita' di risparmio energetico
	         e.putBoolean("powersavingmode", false);
	         
	         // Orologio Digitale
	         e.putBoolean("digitalclock", false);
	         // Clock display time in milliseconds. It is the same default that OrologioActivity
	         // falls back to when reading this key.
	         e.putInt("durationtimer", 2000);
	         
	         // Vibrazione Fantasma
	         e.putBoolean("vibrateringermode", false);
	         
	         // Disabilita i sensori quando lo schermo e' coperto
	         e.putBoolean("vibrateproxcovered", false);	         		
	         
	         // Disabilita in lockscreen
	         e.putBoolean("abilitainlauncher", false);	
	         
	         // Disabilita lo "spegni schermo" una volta che si accende
	         e.putBoolean("spegnischermoabilitato", false);
             
             e.commit();
             
             Context context = getApplicationContext();
    		 CharSequence text = "Welcome to Smart Screen Off PRO!\nMake sure you change settings for the best experience: just tap the Notification message in the notification area";
    		 int duration = Toast.LENGTH_LONG;    		 
    		 Toast toast = Toast.makeText(context, text, duration);
    		 toast.show();    		 
        }
		
		// Se il servizio non è in funzione lo avvio, altrimenti lo fermo
    	if (!ActivityPrincipaleAusilio.isServiceRunning(this)) {
    		ActivityPrincipaleAusilio.toggleService(getApplicationContext(),true);
    	} else {
    		ActivityPrincipaleAusilio.toggleService(getApplicationContext(),false);
    	}

    	// Chiusura dell'activity
    	finish();
	}
}
