/*
 * Settings screen that lets the user edit the preferences kept in the private "FileImpostazioni"
 * store, grant or revoke the app's device-admin permission, and uninstall the app. onCreate finds
 * the views, builds the collapsible sections and wires the seek bars and buttons. onResume reloads
 * every checkbox from the store and works out which dependent options are enabled. Slider values
 * are written to the store the moment they change, while checkbox values are written only when the
 * save button is pressed; saving then restarts the service through ActivityPrincipaleAusilio and
 * closes the screen. Admin state is read through static fields that onCreate fills, and
 * onActivityResult keeps the stored admin flag in step with what the admin and uninstall screens
 * return.
 */
package it.android.smartscreenoffpro;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import it.fennevan.smartscreenoffpro.ricevitori.DeviceAdminSampleReceiver;

/**
 * ===============================================
 * 
 * ActivityImpostazioni SOTTOPARTE DEL PROGRAMMA PRINCIPALE
 * 
 * L'activity si occupa di :
 * 
 *  - Permettere all'utente di impostare le preferenze dell'app
 *  
 *  - Disattivare l'app
 *  
 *  - Disinstallare l'app dal sistema
 * 
 * ===============================================
 */
public class ActivityImpostazioni extends Activity implements OnSeekBarChangeListener {
	
	// Root
	LinearLayout llDiBase, llAttivSens, llSensibilita, llAbilitaDisabilita, llVibrazione, llOrologioDigitale, llGuidaUtente;
	/**
	 * bDisinstalla is found in inizializzaView and the other buttons later in onCreate, so
	 * cambiaFont can only run once both lookups have happened.
	 */
	Button bMeno, bPiu, bSave, bCalibration, bDownloadGuide, bDisinstalla;
	
	/**
	 * All four sliders report to this activity's onProgressChanged, and each one maps to a single
	 * integer preference key.
	 */
	SeekBar sbSeekBar, sbDelay, sbVibrationIntensity, sbTimerDisplay;
	
	/**
	 * Static so that isAdminAttivo and lockNow can be called without an instance. It stays null
	 * until onCreate has run at least once, so those static methods must not be called before
	 * that.
	 */
	static DevicePolicyManager mDPM;
	/**
	 * The DeviceAdminSampleReceiver component, used by every add, remove and isAdminActive call in
	 * this class.
	 */
	static ComponentName mDeviceAdminSample;
	/**
	 * Handle on the "FileImpostazioni" store, shared by all handlers. It is opened in onCreate
	 * before any read.
	 */
	static SharedPreferences mPrefs;
	
	/**
	 * Each checkbox maps to one boolean key. onResume reads these keys and the save button writes
	 * them.
	 */
	CheckBox cbStartBoot, cbLandscape, cbScreenOff, cbScreenOn, cbNoIconAndText, cbNotToScreenOn, cbHideNotificationMessages, cbLightSensor, cbTimerDelay, cbVibrateProximity, cbPowerSavingMode, cbDigitalClock, cbVibrateRingerMode, cbVibrateProxCovered, cbDisabilitaInLockscreen, cbSpegniSchermo;
	
	TextView tvCurrent, tvMin, tvMax, tvMilliseconds, tvAboutSeconds, sensitivity, tvInstructions, tvIntensity, tvDuration, tvBASIC, tvTimerDelay, tvEnableDisable, tvVibration, tvOrologio, tvUserGuide, tvStandard1, tvMax1, tvDefaultVib, tvDefaultDuration, tvDefault;
	
	/**
	 * Clickable header rows. Each one shows or hides the LinearLayout with the same suffix,
	 * through creaMenuTendina.
	 */
	TableRow trDiBase, trAttivSens, trSensibilita, trAbilitaDisabilita, trVibrazione, trOrologioDigitale, trGuidaUtente;
	
	/**
	 * Copies of the light-sensor and timer-delay checkbox states. onResume sets them and the
	 * checkbox listeners update them, so each listener can check the other box when deciding
	 * whether power saving mode may be enabled.
	 */
	boolean isCbLightSensorChecked;
	boolean isCbTimerDelayChecked;
	boolean isVibrateScreenOffChecked;
	
	/** =====================================
	 * 
	 * FUNZIONE CHE INIZIALIZZA LE VIEW (INIT_VIEW)
	 * 
	 ======================================**/
	private void inizializzaView() {

		// Views are looked up by id in the impostazioni layout, so this must run after
		// setContentView. Any id missing from that layout leaves its field null, and later calls
		// on it fail.
		cbStartBoot = (CheckBox) findViewById(R.id.cbStartOnBoot);
		cbLandscape = (CheckBox) findViewById(R.id.cbLandscape);
		cbScreenOff = (CheckBox) findViewById(R.id.cbVibrateScreenOff);
		cbScreenOn = (CheckBox) findViewById(R.id.cbVibrateScreenOn);
		cbNoIconAndText = (CheckBox) findViewById(R.id.cbHideIconAndText);
		cbNotToScreenOn = (CheckBox) findViewById(R.id.cbNotToScreenOn);
		cbHideNotificationMessages = (CheckBox) findViewById(R.id.cbHideNotificationMessages);
		cbLightSensor = (CheckBox) findViewById(R.id.cbLightSensor);
		cbTimerDelay = (CheckBox) findViewById(R.id.cbTimerDelay);
		cbVibrateProximity = (CheckBox) findViewById(R.id.cbVibrateProximity);
		tvCurrent = (TextView) findViewById(R.id.tvCurrent);
		tvMin = (TextView) findViewById(R.id.tvMin);
		tvMax = (TextView) findViewById(R.id.tvMax);
		tvMilliseconds = (TextView) findViewById(R.id.tvMilliseconds);
		tvAboutSeconds = (TextView) findViewById(R.id.tvAboutSeconds);
		tvInstructions = (TextView) findViewById(R.id.tvInstructions);
		tvIntensity = (TextView) findViewById(R.id.tvIntensity);
		cbPowerSavingMode = (CheckBox) findViewById(R.id.cbPowerSavingMode);
		cbDigitalClock = (CheckBox) findViewById(R.id.cbDigitalClock);
		tvDuration = (TextView) findViewById(R.id.tvDuration);
		cbVibrateRingerMode = (CheckBox) findViewById(R.id.cbVibrateRingerMode);
		cbVibrateProxCovered = (CheckBox) findViewById(R.id.cbVibrateProxCovered);
		cbDisabilitaInLockscreen = (CheckBox) findViewById(R.id.cbDisabilitaInLockscreen);
		sensitivity = (TextView) findViewById(R.id.textView0);
		tvBASIC = (TextView) findViewById(R.id.tvBASIC);
		tvTimerDelay = (TextView) findViewById(R.id.tvTimerDelay);
		tvEnableDisable = (TextView) findViewById(R.id.tvEnableDisable);
		tvVibration = (TextView) findViewById(R.id.tvVibration);
		tvOrologio = (TextView) findViewById(R.id.tvOrologio);
		tvUserGuide = (TextView) findViewById(R.id.tvUserGuide);
		cbLandscape = (CheckBox) findViewById(R.id.cbLandscape);
		tvStandard1 = (TextView) findViewById(R.id.tvStandard1);
		tvMax1 = (TextView) findViewById(R.id.tvMax1);
		tvDefaultVib = (TextView) findViewById(R.id.tvDefaultVib);
		tvDefaultDuration = (TextView) findViewById(R.id.tvDefaultDuration);
		tvDefault = (TextView) findViewById(R.id.tvDefault);
		trDiBase = (TableRow) findViewById(R.id.trDiBase);
		trAttivSens = (TableRow) findViewById(R.id.trAttivSens);
		trSensibilita = (TableRow) findViewById(R.id.trSensibilita);
		trAbilitaDisabilita = (TableRow) findViewById(R.id.trAbilitaDisabilita);
		trVibrazione = (TableRow) findViewById(R.id.trVibrazione);
		trOrologioDigitale = (TableRow) findViewById(R.id.trOrologioDigitale);
		trGuidaUtente = (TableRow) findViewById(R.id.trGuidaUtente);
		llDiBase = (LinearLayout) findViewById(R.id.llDiBase);
		llAttivSens = (LinearLayout) findViewById(R.id.llAttivSens);
		llSensibilita = (LinearLayout) findViewById(R.id.llSensibilita);
		llAbilitaDisabilita = (LinearLayout) findViewById(R.id.llAbilitaDisabilita);
		llVibrazione = (LinearLayout) findViewById(R.id.llVibrazione);
		llOrologioDigitale = (LinearLayout) findViewById(R.id.llOrologioDigitale);
		llGuidaUtente = (LinearLayout) findViewById(R.id.llGuidaUtente);
		cbSpegniSchermo = (CheckBox) findViewById(R.id.cbSpegniSchermo);
	    bDisinstalla = (Button) findViewById(R.id.bDisinstalla);
	}
	
	/** =====================================
	 * 
	 * FUNZIONE CHE CAMBIA IL FONT A TUTTI I TEXTVIEW E NON
	 * 
	 ======================================**/
	private void cambiaFont() {
				
		// Both typefaces are loaded from asset files. The light face is used for body text and
		// controls, and the bold condensed face for section titles and the uninstall button.
		Typeface type = Typeface.createFromAsset(getAssets(),"Roboto-Light.ttf");
		Typeface typeBold = Typeface.createFromAsset(getAssets(),"Roboto-BoldCondensed.ttf");
		
		tvCurrent.setTypeface(type);
		tvMin.setTypeface(type);
		tvMax.setTypeface(type);
		tvMilliseconds.setTypeface(type);
		tvAboutSeconds.setTypeface(type); 
		tvInstructions.setTypeface(type);
		tvIntensity.setTypeface(type);
		tvDuration.setTypeface(type);
		sensitivity.setTypeface(typeBold);
		tvBASIC.setTypeface(typeBold);
		tvTimerDelay.setTypeface(typeBold);
		tvEnableDisable.setTypeface(typeBold);
		tvVibration.setTypeface(typeBold);
		tvOrologio.setTypeface(typeBold);
		tvUserGuide.setTypeface(typeBold);
		cbLandscape.setTypeface(type);
		cbScreenOff.setTypeface(type);
		cbScreenOn.setTypeface(type);
		cbNoIconAndText.setTypeface(type);
		cbStartBoot.setTypeface(type);
		cbNotToScreenOn.setTypeface(type);
		cbHideNotificationMessages.setTypeface(type);
		cbLightSensor.setTypeface(type);
		cbTimerDelay.setTypeface(type);
		cbVibrateProximity.setTypeface(type);
		cbPowerSavingMode.setTypeface(type);
		cbDigitalClock.setTypeface(type);
		cbVibrateRingerMode.setTypeface(type);
		cbVibrateProxCovered.setTypeface(type);
		cbDisabilitaInLockscreen.setTypeface(type);
		bSave.setTypeface(type);
		bCalibration.setTypeface(type);
		bMeno.setTypeface(type);
		bPiu.setTypeface(type);
		bDownloadGuide.setTypeface(type);
		tvStandard1.setTypeface(type);
		tvMax1.setTypeface(type);
		tvDefaultVib.setTypeface(type);
		tvDefaultDuration.setTypeface(type);
		tvDefault.setTypeface(type);
		cbSpegniSchermo.setTypeface(type);
		bDisinstalla.setTypeface(typeBold);
	}
	
	/** ====================================================
	 * 
	 * FUNZIONE CHE CREA IL MENU' A TENDINA
	 * 
	 ====================================================**/
	private void creaMenuTendina() {
		
		// Drawable alpha runs from 0 to 255, so 200 leaves each header and section background
		// partly see-through.
		final int visibilità = 200;
		
		// Every section starts collapsed and opens only when its header row is tapped.
		llDiBase.setVisibility(View.GONE);
        llDiBase.getBackground().setAlpha(visibilità);
        trDiBase.getBackground().setAlpha(visibilità);
        trDiBase.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is true only when the section and all of its ancestors are visible, so
                // each tap switches the section between GONE and VISIBLE.
                if(llDiBase.isShown()) {
                	llDiBase.setVisibility(View.GONE);
                }
                else {
                	llDiBase.setVisibility(View.VISIBLE);  
                }
            }
        }); 
		
        llAttivSens.setVisibility(View.GONE);
        llAttivSens.getBackground().setAlpha(visibilità);
        trAttivSens.getBackground().setAlpha(visibilità);
        trAttivSens.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llAttivSens.isShown()) {
                	llAttivSens.setVisibility(View.GONE);
                }
                else {
                	llAttivSens.setVisibility(View.VISIBLE);  
                }
            }
        });        
        llSensibilita.setVisibility(View.GONE);
        llSensibilita.getBackground().setAlpha(visibilità);
        trSensibilita.getBackground().setAlpha(visibilità);
        trSensibilita.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llSensibilita.isShown()) {
                	llSensibilita.setVisibility(View.GONE);
                }
                else {
                	llSensibilita.setVisibility(View.VISIBLE);  
                }
            }
        });        
        llAbilitaDisabilita.setVisibility(View.GONE);
        llAbilitaDisabilita.getBackground().setAlpha(visibilità);
        trAbilitaDisabilita.getBackground().setAlpha(visibilità);
        trAbilitaDisabilita.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llAbilitaDisabilita.isShown()) {
                	llAbilitaDisabilita.setVisibility(View.GONE);
                }
                else {
                	llAbilitaDisabilita.setVisibility(View.VISIBLE);  
                }
            }
        });     
        llVibrazione.setVisibility(View.GONE);
        llVibrazione.getBackground().setAlpha(visibilità);
        trVibrazione.getBackground().setAlpha(visibilità);
        trVibrazione.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llVibrazione.isShown()) {
                	llVibrazione.setVisibility(View.GONE);
                }
                else {
                	llVibrazione.setVisibility(View.VISIBLE);  
                }
            }
        });     
        llOrologioDigitale.setVisibility(View.GONE);
        llOrologioDigitale.getBackground().setAlpha(visibilità);
        trOrologioDigitale.getBackground().setAlpha(visibilità);
        trOrologioDigitale.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llOrologioDigitale.isShown()) {
                	llOrologioDigitale.setVisibility(View.GONE);
                }
                else {
                	llOrologioDigitale.setVisibility(View.VISIBLE);  
                }
            }
        });    
        llGuidaUtente.setVisibility(View.GONE);
        llGuidaUtente.getBackground().setAlpha(visibilità);
        trGuidaUtente.getBackground().setAlpha(visibilità);
        trGuidaUtente.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(llGuidaUtente.isShown()) {
                	llGuidaUtente.setVisibility(View.GONE);
                }
                else {
                	llGuidaUtente.setVisibility(View.VISIBLE);  
                }
            }
        });   
	}
	
	/** ====================================================
	 * 
	 * FUNZIONE CHE CREA/INIZIALIZZA L'ACTIVITY
	 * 
	 ====================================================**/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, otherwise Android throws
		// when the window is set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.impostazioni);
		
		// The policy manager and the admin component go into static fields that isAdminAttivo,
		// lockNow and the admin and uninstall handlers all read.
		mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE); 
		mDeviceAdminSample = new ComponentName(this, DeviceAdminSampleReceiver.class); 
        
		mPrefs = getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
		
		// The order matters: the fields must be found before creaMenuTendina and
		// impostaVisibilitaPulsanteDisinstalla touch them.
		inizializzaView();
		
		creaMenuTendina();
		
		// At start the uninstall button appears only if admin is already active.
		impostaVisibilitaPulsanteDisinstalla();
		
		// A click flips the box's checked state on its own. onResume then sets the box again from
		// the stored flag, and it runs after onActivityResult has written the admin result, so a
		// refused request ends with the box unchecked.
		cbSpegniSchermo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doAttivaRimuoviAdmin();
			}
		});
		
		// A tap replaces the short hint with the eleven instruction strings, joined in order and
		// shown in white.
		tvInstructions.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tvInstructions.setTextColor(Color.WHITE);
				tvInstructions.setText(getString(R.string.instr_line0) + 
				                       getString(R.string.instr_line1) + 
						   		       getString(R.string.instr_line2) + 
				                       getString(R.string.instr_line3) +
						               getString(R.string.instr_line4) + 
				                       getString(R.string.instr_line5) + 
						   		       getString(R.string.instr_line6) + 
				                       getString(R.string.instr_line7) + 
						   		       getString(R.string.instr_line8) + 
				                       getString(R.string.instr_line9) + 
						   		       getString(R.string.instr_line10));	
			}
		});
		
		final Sensor myLightSensor;
		
		// The labels show the stored values, or 0 where nothing has been stored yet.
		tvCurrent.setText(getString(R.string.light_sens_1) + mPrefs.getInt("valoreseekbar", 0));
		
		tvMin.setText(getString(R.string.light_sens_2) + mPrefs.getInt("valoreminimosensoreluce", 0));
		
		tvMax.setText(getString(R.string.light_sens_3) + mPrefs.getInt("valoremassimosensoreluce", 0));
		
		tvMilliseconds.setText(getString(R.string.light_sens_4) + mPrefs.getInt("valoreseekbardelay", 0));
		
		// Integer division in seconds: 2500 ms shows as "2s", and anything under 1000 ms shows as
		// "0s".
		tvAboutSeconds.setText(getString(R.string.light_sens_5) + mPrefs.getInt("valoreseekbardelay", 0)/1000 + "s");
		
		tvIntensity.setText(getString(R.string.impostazioni_29) + mPrefs.getInt("valoreseekbarvibrazione", 0));
		
		tvDuration.setText(getString(R.string.impostazioni_orologio_3) + mPrefs.getInt("durationtimer", 0) + "ms");
		
		sbSeekBar = (SeekBar) findViewById(R.id.sbSeekBar);
		// The slider's range is one third of the stored maximum light value, so 900 gives 0 to
		// 300. With nothing stored the maximum is 0 and the slider cannot move.
		sbSeekBar.setMax(mPrefs.getInt("valoremassimosensoreluce", 0) / 3);
		sbSeekBar.setProgress(mPrefs.getInt("valoreseekbar", 0));
		sbSeekBar.setOnSeekBarChangeListener(this);
		
		sbDelay = (SeekBar) findViewById(R.id.sbDelay);
		// Delay in milliseconds, from 0 to 10000. The same value feeds the seconds label above.
		sbDelay.setMax(10000);
		sbDelay.setProgress(mPrefs.getInt("valoreseekbardelay", 0));
		sbDelay.setOnSeekBarChangeListener(this);
	
	    sbVibrationIntensity = (SeekBar) findViewById(R.id.sbVibrationIntensity);
	    // Vibration intensity runs from 0 to 500 and is stored under "valoreseekbarvibrazione".
	    sbVibrationIntensity.setMax(500);
	    sbVibrationIntensity.setProgress(mPrefs.getInt("valoreseekbarvibrazione", 0));
	    sbVibrationIntensity.setOnSeekBarChangeListener(this);
	    
	    sbTimerDisplay = (SeekBar) findViewById(R.id.sbTimerDisplay);
	    sbTimerDisplay.setMax(5000); // 5 secondi massimo
	    sbTimerDisplay.setProgress(mPrefs.getInt("durationtimer", 0));
	    sbTimerDisplay.setOnSeekBarChangeListener(this);
	    
		// Without a light sensor the label shows a notice instead of the sensor name. bPiu checks
		// the same sensor object.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		myLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		
		if(myLightSensor == null) 
			sensitivity.setText(getString(R.string.light_sens_7));
		else 
			sensitivity.setText(getString(R.string.light_sens_6) + "(" + myLightSensor.getName() + ")");
		
		bMeno = (Button) findViewById(R.id.bMeno);
		bMeno.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor e;
				// Lowers the stored sensitivity by one and stops at 0. Only the label and the
				// preference change; the slider position stays where it was.
				int i = mPrefs.getInt("valoreseekbar", 0);
					if(i > 0) {
					--i;
					tvCurrent.setText(getString(R.string.light_sens_8) + i);
					e = mPrefs.edit(); 
					e.putInt("valoreseekbar", i);
					e.commit(); 
				} 							
			}
		});
		
		bPiu = (Button) findViewById(R.id.bPiu);
		bPiu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SharedPreferences.Editor e;
				// The upper limit is the sensor's maximum range cast to int and divided by three,
				// so 1000.0 gives 333. With no light sensor the button does nothing.
				int i = mPrefs.getInt("valoreseekbar", 0);
				// Senza sensore di luce non c'è un valore massimo da raggiungere
				if(myLightSensor != null && i < (int)myLightSensor.getMaximumRange() / 3) { 
					++i;
					tvCurrent.setText(getString(R.string.light_sens_8) + i);
					e = mPrefs.edit(); 
					e.putInt("valoreseekbar", i);
					e.commit(); 
				}
			}
		});
		
		bCalibration = (Button) findViewById(R.id.bCalibration);
		bCalibration.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {									
				// The service is stopped before the calibration screen opens. That screen is
				// started by a custom action string.
				stoppaServizio();
				Intent avvia = new Intent("android.intent.action.ACTIVITYCALIBRATION");
				startActivity(avvia);
			}
		});
		
		// Opens the user guide address in whichever app handles ACTION_VIEW.
		bDownloadGuide = (Button) findViewById(R.id.bDownloadGuide);
		bDownloadGuide.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent myWebLink = new Intent(Intent.ACTION_VIEW);
				
				myWebLink.setData(Uri.parse("http://www.appguide.example/user-guide/"));
				startActivity(myWebLink);	
			}
		});
		
	    // This button is only visible while admin is active, as set by
	    // impostaVisibilitaPulsanteDisinstalla.
	    bDisinstalla.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				doDisinstallaApp();
			}
	    });
		
		bSave = (Button) findViewById(R.id.bSave);
		bSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only checkbox states are written here, because onProgressChanged has already
				// committed the slider values. Leaving without saving therefore drops checkbox
				// changes but keeps slider changes.
				SharedPreferences.Editor e = mPrefs.edit();
				
				e.putBoolean("startboot", cbStartBoot.isChecked());
				e.putBoolean("landscape", cbLandscape.isChecked());
				e.putBoolean("screenoff", cbScreenOff.isChecked());
				e.putBoolean("screenon", cbScreenOn.isChecked());
				e.putBoolean("noiconandtext", cbNoIconAndText.isChecked());
				e.putBoolean("notscreenon", cbNotToScreenOn.isChecked());
				e.putBoolean("nonotificationmessages", cbHideNotificationMessages.isChecked());
				e.putBoolean("lightsensor", cbLightSensor.isChecked());
				e.putBoolean("timerdelay", cbTimerDelay.isChecked());
				e.putBoolean("vibrateproximity", cbVibrateProximity.isChecked());
				e.putBoolean("powersavingmode", cbPowerSavingMode.isChecked());
				e.putBoolean("digitalclock", cbDigitalClock.isChecked());
				e.putBoolean("vibrateringermode", cbVibrateRingerMode.isChecked());
				e.putBoolean("vibrateproxcovered", cbVibrateProxCovered.isChecked());
				e.putBoolean("abilitainlauncher", cbDisabilitaInLockscreen.isChecked());
				e.putBoolean("spegnischermoabilitato", cbSpegniSchermo.isChecked());
				e.commit();
		
				// The service restarts only after the commit, so it starts with the values just
				// saved. Then a toast confirms the save and finish closes the screen.
				riavviaServizio();
				
			    Toast.makeText(getApplicationContext(), getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
	    		
				finish();
			}
		});
		
		cambiaFont();
	}	

	/** =====================================
	 * 
	 * IMPOSTO LE AZIONI DA ESEGUIRE DOPO IL RISULTATO
	 * DELLE ACTIVITY AVVIATE
	 * 
	 ======================================**/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Neither branch looks at resultCode. The first reads the live admin state and the second
		// writes a fixed value.
		super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 111) { // Activity da amministratore
        	SharedPreferences.Editor e = mPrefs.edit();
            // After the admin request, the stored flag copies isAdminAttivo, so a cancelled
            // request stores false. Button visibility is then updated to match.
            if (isAdminAttivo()) {
            	e.putBoolean("spegnischermoabilitato", true);
            } else {
            	e.putBoolean("spegnischermoabilitato", false);
            }
            e.commit();
            impostaVisibilitaPulsanteDisinstalla();
        }
        if(requestCode == 222) { // Activity di disinstallazione app
    	   SharedPreferences.Editor e = mPrefs.edit();
    	   // doDisinstallaApp removed admin before opening the uninstall screen, so on return the
    	   // flag is cleared and the uninstall button is hidden.
    	   e.putBoolean("spegnischermoabilitato", false);
    	   e.commit();
    	   
    	   impostaVisibilitaPulsanteDisinstalla();
        }
	}
	
	/** ====================================================
	 * 
	 * FUNZIONE CHE INDICA COSA FARE DOPO IL RITORNO ALL'ACTIVITY
	 * 
	 ====================================================**/
	@Override
	protected void onResume() {
		// Minimum and maximum are read again on every return, so values stored while another
		// screen was in front show up here.
		tvMin.setText(getString(R.string.light_sens_2) + mPrefs.getInt("valoreminimosensoreluce", 0));
		tvMax.setText(getString(R.string.light_sens_3) + mPrefs.getInt("valoremassimosensoreluce", 0));
		
		// Checked states come from the store, false by default. This runs after any
		// onActivityResult, so it reflects what that method just wrote.
		cbStartBoot.setChecked(mPrefs.getBoolean("startboot", false));
		cbLandscape.setChecked(mPrefs.getBoolean("landscape", false));
		cbScreenOff.setChecked(mPrefs.getBoolean("screenoff", false));
		cbScreenOn.setChecked(mPrefs.getBoolean("screenon", false));
		cbNoIconAndText.setChecked(mPrefs.getBoolean("noiconandtext", false));
		cbNotToScreenOn.setChecked(mPrefs.getBoolean("notscreenon", false));
		cbHideNotificationMessages.setChecked(mPrefs.getBoolean("nonotificationmessages", false));
		cbLightSensor.setChecked(mPrefs.getBoolean("lightsensor", false));
		cbTimerDelay.setChecked(mPrefs.getBoolean("timerdelay", false));
		cbVibrateProximity.setChecked(mPrefs.getBoolean("vibrateproximity", false));
		cbPowerSavingMode.setChecked(mPrefs.getBoolean("powersavingmode", false));
		cbDigitalClock.setChecked(mPrefs.getBoolean("digitalclock", false));
		cbVibrateRingerMode.setChecked(mPrefs.getBoolean("vibrateringermode", false));
		cbVibrateProxCovered.setChecked(mPrefs.getBoolean("vibrateproxcovered", false));
		cbDisabilitaInLockscreen.setChecked(mPrefs.getBoolean("abilitainlauncher", false));
		cbSpegniSchermo.setChecked(mPrefs.getBoolean("spegnischermoabilitato", false));
		
		// These copies are filled from the store before the listeners below are attached, so the
		// listeners start from the saved states.
		isCbTimerDelayChecked = mPrefs.getBoolean("timerdelay", false);
		isCbLightSensorChecked = mPrefs.getBoolean("lightsensor", false);

		// Vibrate-proximity can only be changed while timer delay is on.
		cbVibrateProximity.setEnabled(mPrefs.getBoolean("timerdelay", false));
		
		// Checking timer delay enables power saving only if the light sensor box is also checked.
		// Unchecking timer delay disables both power saving and vibrate-proximity.
		cbTimerDelay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked) { // Il risparmio energetico richiede anche il sensore di luce
				
					if(isCbLightSensorChecked) 
						cbPowerSavingMode.setEnabled(true);
					else 
						cbPowerSavingMode.setEnabled(false);
						
					cbVibrateProximity.setEnabled(true);
					isCbTimerDelayChecked = true;
				}
				else {
					cbVibrateProximity.setEnabled(false);
					isCbTimerDelayChecked = false;
					cbPowerSavingMode.setEnabled(false);
					 
				}
			}		
		});
		// Power saving's enabled state is worked out from the stored flags, whatever the listeners
		// did while the boxes were being set. For example, timer delay true and light sensor false
		// gives disabled.
		cbPowerSavingMode.setEnabled(mPrefs.getBoolean("timerdelay", false) && mPrefs.getBoolean("lightsensor", false));
		// Checking the light sensor enables power saving only when isCbTimerDelayChecked is true.
		// Unchecking it always disables power saving.
		cbLightSensor.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked) {
					if(isCbTimerDelayChecked)
						cbPowerSavingMode.setEnabled(true);
					isCbLightSensorChecked = true;
				} else {
					cbPowerSavingMode.setEnabled(false);
					isCbLightSensorChecked = false;
				}	
			}	
		});
		
		// The vibrate-when-covered option is enabled only while the screen-off box is checked,
		// both at resume and on every later change.
		cbVibrateProxCovered.setEnabled(mPrefs.getBoolean("screenoff", false));
		cbScreenOff.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean checked) {
				if(checked) {
					cbVibrateProxCovered.setEnabled(true);
				} else {
					cbVibrateProxCovered.setEnabled(false);
				}	
			}	
		});
		
		// super.onResume is called last, after all the views have been brought up to date.
		super.onResume();
	}

	/**
	 * This fires both for user drags and for the setProgress calls in onCreate. Every change,
	 * including the first positioning, is committed at once to its own key, and the slider is
	 * matched by identity to choose that key.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		SharedPreferences.Editor e;
		
        if(seekBar == sbSeekBar) {
        	tvCurrent.setText("Sensitivity: " + progress); 
        	
        	e = mPrefs.edit(); 
		    e.putInt("valoreseekbar", progress);
		    e.commit(); 
		}
        if(seekBar == sbDelay) { 
    		tvMilliseconds.setText(getString(R.string.light_sens_4) + progress);
    		// The same integer division as in onCreate: 9999 ms shows as "9s".
    		tvAboutSeconds.setText(getString(R.string.light_sens_5) + progress/1000 + "s");
        	
        	e = mPrefs.edit(); 
		    e.putInt("valoreseekbardelay", progress);
		    e.commit(); 
		 }
        if(seekBar == sbVibrationIntensity) {
    		tvIntensity.setText(getString(R.string.impostazioni_29) + progress);
        	
        	e = mPrefs.edit(); 
		    e.putInt("valoreseekbarvibrazione", progress);
		    e.commit(); 
        }
        if(seekBar == sbTimerDisplay) {
    	    tvDuration.setText(getString(R.string.impostazioni_orologio_3) + progress + "ms");
    	
    	    e = mPrefs.edit(); 
		    e.putInt("durationtimer", progress);
		    e.commit(); 
        }
		
	}
	
	/**
	 * Nothing happens on touch start or stop, because values are already saved on every progress
	 * change.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/** Funzione che permette di fare un refresh / riavviare il servizio **/
	public void riavviaServizio() {
		// A running service is stopped and started again, and a stopped one is simply started, so
		// both paths end with a start request.
		if(!ActivityPrincipaleAusilio.isServiceRunning(getApplicationContext())) { 
			ActivityPrincipaleAusilio.toggleService(getApplicationContext(), true);
		} else {
			ActivityPrincipaleAusilio.toggleService(getApplicationContext(), false);
			ActivityPrincipaleAusilio.toggleService(getApplicationContext(), true);
		}
	}
	
	/**
	 * A stop request is sent only when the service is running.
	 */
	public void stoppaServizio() {
	       if(ActivityPrincipaleAusilio.isServiceRunning(getApplicationContext())) 
			ActivityPrincipaleAusilio.toggleService(getApplicationContext(), false);
	}

    /**
     * If admin is active, it is removed at once. Otherwise the system is asked to grant it, with
     * an explanation for the user, and the answer comes back to onActivityResult under request
     * code 111.
     */
    private void doAttivaRimuoviAdmin() {
        if (isAdminAttivo()) { // Disattivo il permesso
        	// The stored flag is cleared at once, as onActivityResult does, since admin is gone
        	// whether or not bSave is pressed.
        	mDPM.removeActiveAdmin(mDeviceAdminSample);
        	mPrefs.edit().putBoolean("spegnischermoabilitato", false).commit();
        	       // The uninstall button is hidden because it is only offered while admin is
        	       // active.
        	       bDisinstalla.setVisibility(View.GONE);
        } else {
        	Intent localIntent = new Intent("android.app.action.ADD_DEVICE_ADMIN"); // Richiedi un permesso ad Android
                   localIntent.putExtra("android.app.extra.DEVICE_ADMIN", mDeviceAdminSample);
                   localIntent.putExtra("android.app.extra.ADD_EXPLANATION",  getString(R.string.spiegazione_amministratore)); // Spiegazione mostrata all'utente
                   startActivityForResult(localIntent, 111);
        }
    }
    
    /**
     * Asks the policy manager whether this app's admin component is active. It needs the static
     * fields that onCreate sets.
     */
    public static boolean isAdminAttivo() {
        return mDPM.isAdminActive(mDeviceAdminSample);
    }
    
    /**
     * Locks the screen only when admin is active, because the policy manager refuses lockNow
     * without it.
     */
    public static void lockNow() {
        if (isAdminAttivo()) 
            mDPM.lockNow();
    }
	    
    /**
     * Admin is removed first because Android does not uninstall a package whose device admin is
     * still active. Then the system uninstall screen opens for this package, under request code
     * 222.
     */
    void doDisinstallaApp() {
       if(isAdminAttivo())
          mDPM.removeActiveAdmin(mDeviceAdminSample);
    	
       Uri packageURI = Uri.parse("package:"+getPackageName());
	   Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
	   startActivityForResult(uninstallIntent, 222);
    }
    
    /**
     * Called at start and after each admin or uninstall result, so the button follows the live
     * admin state.
     */
    void impostaVisibilitaPulsanteDisinstalla() { // Posso disinstallare solo se l'app ha i permessi di Amministratore
       if(isAdminAttivo())
          bDisinstalla.setVisibility(View.VISIBLE);
       else
          bDisinstalla.setVisibility(View.GONE);
    }

}
