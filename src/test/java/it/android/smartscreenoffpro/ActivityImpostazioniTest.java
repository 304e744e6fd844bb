/*
 * Opens the settings screen with the flags the notification tap uses and checks its behaviour
 * against the shared preferences file. It covers collapsible sections, checkbox dependencies,
 * sliders and plus/minus buttons that write at once, the save button, the calibration and guide
 * buttons, and the device admin request and removal. All fields come from the one application, so
 * the preferences, admin component and policy manager the test reads are the ones the screen uses.
 * Sensors are added with sensoreLuce before apri, since the screen is fully set up inside apri.
 */
package it.android.smartscreenoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import it.fennevan.smartscreenoffpro.ricevitori.DeviceAdminSampleReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 to 15: the settings screen, opened as the notification's tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityImpostazioniTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("FileImpostazioni", 0);
	private final ComponentName admin = new ComponentName(app, DeviceAdminSampleReceiver.class);
	private final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
	private Activity a;

	/**
	 * Adds a light sensor with the given range and the name "Luce", which the header label shows
	 * in brackets.
	 */
	private void sensoreLuce(float portata) {
		Sensor luce = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(luce).setMaximumRange(portata);
		shadowOf(luce).setName("Luce");
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(luce);
	}

	private void apri() {
		// SINGLE_TOP with CLEAR_TOP matches the notification tap, and setup() leaves the screen
		// resumed and stored in a for the helpers below.
		Intent tocco = new Intent(app, ActivityImpostazioni.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a = Robolectric.buildActivity(ActivityImpostazioni.class, tocco).setup().get();
	}

	/**
	 * The view type is inferred from the caller's variable, so a wrong type fails with
	 * ClassCastException at the call site.
	 */
	private <T extends View> T vista(int id) {
		return a.findViewById(id);
	}

	private String testo(int id) {
		return ((TextView) vista(id)).getText().toString();
	}

	@Test
	public void schermoImpostazioni() {
		prefs.edit().putBoolean("startboot", true).putBoolean("landscape", true).commit();
		sensoreLuce(1000);
		apri();
		// Pairs of header row and content layout: every content starts hidden and a tap on its
		// header shows it.
		int[][] sezioni = {{R.id.trDiBase, R.id.llDiBase}, {R.id.trAttivSens, R.id.llAttivSens}, {R.id.trSensibilita, R.id.llSensibilita},
				{R.id.trAbilitaDisabilita, R.id.llAbilitaDisabilita}, {R.id.trVibrazione, R.id.llVibrazione},
				{R.id.trOrologioDigitale, R.id.llOrologioDigitale}, {R.id.trGuidaUtente, R.id.llGuidaUtente}};
		for (int[] s : sezioni) {
			assertEquals(View.GONE, vista(s[1]).getVisibility());
			vista(s[0]).performClick();
			assertEquals(View.VISIBLE, vista(s[1]).getVisibility());
		}
		// A second tap on the first header hides its content again.
		vista(R.id.trDiBase).performClick();
		assertEquals(View.GONE, vista(R.id.llDiBase).getVisibility());

		assertTrue(((CheckBox) vista(R.id.cbStartOnBoot)).isChecked());
		assertTrue(((CheckBox) vista(R.id.cbLandscape)).isChecked());
		assertFalse(((CheckBox) vista(R.id.cbTimerDelay)).isChecked());
		// With a sensor present, the label appends the sensor name in brackets to light_sens_6.
		assertEquals(app.getString(R.string.light_sens_6) + "(Luce)", testo(R.id.textView0));

		// The instructions text is filled on tap, from instr_line0 through instr_line10.
		vista(R.id.tvInstructions).performClick();
		assertTrue(testo(R.id.tvInstructions).startsWith(app.getString(R.string.instr_line0) + app.getString(R.string.instr_line1)));
		assertTrue(testo(R.id.tvInstructions).endsWith(app.getString(R.string.instr_line10)));

		((CheckBox) vista(R.id.cbTimerDelay)).setChecked(true);
		((CheckBox) vista(R.id.cbStartOnBoot)).setChecked(false);
		// Landscape keeps the true stored before opening. The save also starts Servizio, shows a
		// toast and closes the screen.
		vista(R.id.bSave).performClick();
		assertTrue(prefs.getBoolean("timerdelay", false));
		assertFalse(prefs.getBoolean("startboot", true));
		assertTrue(prefs.getBoolean("landscape", false));
		assertEquals(Servizio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.settings_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void regoleDiDipendenza() {
		apri();
		// Rules checked: proximity vibration needs the timer delay, power saving needs both the
		// timer delay and the light sensor, and vibration when covered needs vibration at screen
		// off.
		CheckBox timer = vista(R.id.cbTimerDelay), luce = vista(R.id.cbLightSensor), risparmio = vista(R.id.cbPowerSavingMode);
		CheckBox vibraProssimita = vista(R.id.cbVibrateProximity), spento = vista(R.id.cbVibrateScreenOff), coperto = vista(R.id.cbVibrateProxCovered);
		assertFalse(vibraProssimita.isEnabled());
		assertFalse(risparmio.isEnabled());
		assertFalse(coperto.isEnabled());

		timer.setChecked(true);
		assertTrue(vibraProssimita.isEnabled());
		assertFalse(risparmio.isEnabled());
		luce.setChecked(true);
		assertTrue(risparmio.isEnabled());
		timer.setChecked(false);
		assertFalse(vibraProssimita.isEnabled());
		assertFalse(risparmio.isEnabled());
		timer.setChecked(true);
		// Re-checking the timer while the light sensor is still on enables power saving again, so
		// the rule is re-applied on each change of either box.
		assertTrue(risparmio.isEnabled());
		luce.setChecked(false);
		assertFalse(risparmio.isEnabled());

		spento.setChecked(true);
		assertTrue(coperto.isEnabled());
		spento.setChecked(false);
		assertFalse(coperto.isEnabled());
	}

	@Test
	public void cursoriSalvanoSubito() {
		// A stored light maximum of 900 is expected to give the sensitivity slider a range of 300.
		prefs.edit().putInt("valoremassimosensoreluce", 900).commit();
		apri();
		SeekBar sensibilita = vista(R.id.sbSeekBar), ritardo = vista(R.id.sbDelay), vibrazione = vista(R.id.sbVibrationIntensity), orologio = vista(R.id.sbTimerDisplay);
		assertEquals(300, sensibilita.getMax());
		assertEquals(10000, ritardo.getMax());
		assertEquals(500, vibrazione.getMax());
		assertEquals(5000, orologio.getMax());

		// Each slider change writes its key right away, without the save button.
		sensibilita.setProgress(40);
		ritardo.setProgress(2500);
		vibrazione.setProgress(120);
		orologio.setProgress(3000);
		assertEquals(40, prefs.getInt("valoreseekbar", 0));
		assertEquals(2500, prefs.getInt("valoreseekbardelay", 0));
		assertEquals(120, prefs.getInt("valoreseekbarvibrazione", 0));
		assertEquals(3000, prefs.getInt("durationtimer", 0));
		assertEquals("Sensitivity: 40", testo(R.id.tvCurrent));
		assertEquals(app.getString(R.string.light_sens_4) + 2500, testo(R.id.tvMilliseconds));
		// 2500 ms shows as "2s", so the seconds label keeps whole seconds only.
		assertEquals(app.getString(R.string.light_sens_5) + "2s", testo(R.id.tvAboutSeconds));
		assertEquals(app.getString(R.string.impostazioni_29) + 120, testo(R.id.tvIntensity));
		assertEquals(app.getString(R.string.impostazioni_orologio_3) + "3000ms", testo(R.id.tvDuration));
	}

	@Test
	public void menoEPiuNeiLimiti() {
		// Range 9 with sensitivity 2: plus goes to 3, a second plus stays at 3, and four minus
		// clicks stop at 0 rather than going negative.
		sensoreLuce(9);
		prefs.edit().putInt("valoreseekbar", 2).commit();
		apri();
		vista(R.id.bPiu).performClick();
		assertEquals(3, prefs.getInt("valoreseekbar", 0));
		assertEquals(app.getString(R.string.light_sens_8) + 3, testo(R.id.tvCurrent));
		vista(R.id.bPiu).performClick();
		assertEquals(3, prefs.getInt("valoreseekbar", 0));
		for (int i = 0; i < 4; i++) vista(R.id.bMeno).performClick();
		// The default -1 makes sure 0 was actually written, not just missing.
		assertEquals(0, prefs.getInt("valoreseekbar", -1));
	}

	@Test
	public void senzaSensoreDiLuce() {
		apri();
		// Without a light sensor the label is light_sens_7, and plus changes nothing.
		assertEquals(app.getString(R.string.light_sens_7), testo(R.id.textView0));
		vista(R.id.bPiu).performClick();
		assertEquals(0, prefs.getInt("valoreseekbar", 0));
	}

	@Test
	public void calibrazioneEGuida() {
		// Marks Servizio as running so the calibration button has a service to stop.
		ActivityPrincipaleTest.servizioInFunzione(app);
		apri();
		vista(R.id.bCalibration).performClick();
		assertEquals(Servizio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent calibrazione = shadowOf(a).getNextStartedActivity();
		// The calibration intent is implicit, so resolving it through the package manager checks
		// that it reaches ActivityCalibration.
		assertEquals(ActivityCalibration.class.getName(), app.getPackageManager().resolveActivity(calibrazione, 0).activityInfo.name);

		vista(R.id.bDownloadGuide).performClick();
		Intent guida = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, guida.getAction());
		// The guide opens in a viewer at a fixed web address.
		assertEquals("http://www.appguide.example/user-guide/", guida.getDataString());
	}

	/** A click on the screen-off box while admin is off, and the user's answer on the system screen. */
	private void chiediAmministratore(boolean si) {
		// Clicking the box while admin is off starts the system request for a result, naming
		// DeviceAdminSampleReceiver as the admin.
		vista(R.id.cbSpegniSchermo).performClick();
		ShadowActivity.IntentForResult richiesta = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, richiesta.intent.getAction());
		assertEquals(admin, richiesta.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// Robolectric does not grant admin by itself, so the grant is set before the result
		// arrives.
		if (si) shadowOf(dpm).setActiveAdmin(admin);
		shadowOf(a).receiveResult(richiesta.intent, si ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		// The default is the opposite of the answer, so the check fails if the key was never
		// written.
		assertEquals(si, prefs.getBoolean("spegnischermoabilitato", !si));
		// The remove button shows only while admin is granted.
		assertEquals(si ? View.VISIBLE : View.GONE, vista(R.id.bDisinstalla).getVisibility());
	}

	@Test
	public void amministratoreDelDispositivo() {
		apri();
		assertEquals(View.GONE, vista(R.id.bDisinstalla).getVisibility());
		chiediAmministratore(false);
		chiediAmministratore(true);

		// Clicking the box while admin is on removes admin at once and starts no new request.
		vista(R.id.cbSpegniSchermo).performClick();
		assertFalse(dpm.isAdminActive(admin));
		assertEquals(View.GONE, vista(R.id.bDisinstalla).getVisibility());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		chiediAmministratore(true);
		// The remove button first drops admin, then asks the system to delete the app's package.
		// Cancelling leaves screen-off disabled and the button hidden.
		vista(R.id.bDisinstalla).performClick();
		assertFalse(dpm.isAdminActive(admin));
		ShadowActivity.IntentForResult disinstalla = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, disinstalla.intent.getAction());
		assertEquals("package:" + app.getPackageName(), disinstalla.intent.getDataString());
		shadowOf(a).receiveResult(disinstalla.intent, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.getBoolean("spegnischermoabilitato", true));
		assertEquals(View.GONE, vista(R.id.bDisinstalla).getVisibility());
	}
}
