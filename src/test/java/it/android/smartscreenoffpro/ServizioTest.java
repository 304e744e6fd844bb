/*
 * Starts Servizio the way the main screen does, after storing settings, with fake proximity and
 * light sensors. It then drives the service with sensor readings, screen and configuration
 * broadcasts, task lists, call states and real waits. assertStato reads one state from three
 * places at once: the notification icon level, its title, and whether the proximity wake lock is
 * held. attendi sleeps in real time and then runs whatever the main looper holds, so delays
 * counted in real time have passed before each check.
 */
package it.android.smartscreenoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import it.fennevan.smartscreenoffpro.ricevitori.DeviceAdminSampleReceiver;

import java.util.concurrent.TimeUnit;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** Jobs 3 to 12: the service as the launcher starts it, with the phone's part done by Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ServizioTest {
	/**
	 * Indexes into stati in assertStato, and the icon levels the notification is expected to
	 * carry.
	 */
	private static final int ATTIVO = 0, PAUSATO = 1, SPENTO = 2;

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final Vibrator vibratore = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	private final SharedPreferences prefs = app.getSharedPreferences("FileImpostazioni", 0);
	private Sensor prossimita, luce;
	private ServiceController<Servizio> controller;
	private Servizio servizio;

	@Before
	public void sensori() {
		// Proximity range 5 is the value copri sends for uncovered, and light range 1000 is the
		// sensor's maximum.
		prossimita = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(prossimita).setMaximumRange(5);
		luce = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(luce).setMaximumRange(1000);
		shadowOf(sm).addSensor(prossimita);
		shadowOf(sm).addSensor(luce);
	}

	/** Stores the given settings (key, value, ...), then starts the service as the launcher does. */
	private void avvia(Object... impostazioni) {
		// Pairs are key then value: a Boolean is stored with putBoolean and anything else is cast
		// to Integer, so other types throw and an odd count runs past the array.
		SharedPreferences.Editor e = prefs.edit();
		for (int i = 0; i < impostazioni.length; i += 2) {
			if (impostazioni[i + 1] instanceof Boolean) e.putBoolean((String) impostazioni[i], (Boolean) impostazioni[i + 1]);
			else e.putInt((String) impostazioni[i], (Integer) impostazioni[i + 1]);
		}
		e.commit();
		// The main screen's helper only records the start, and the recorded intent then builds and
		// creates the service here.
		ActivityPrincipaleAusilio.toggleService(app, true);
		controller = Robolectric.buildService(Servizio.class, shadowOf(app).getNextStartedService()).create();
		servizio = controller.get();
	}

	private void leggi(Sensor sensore, float valore) {
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensore, new float[] {valore}).build());
	}

	private void copri(boolean coperto) {
		// 0 means covered and 5, the sensor's maximum, means uncovered.
		leggi(prossimita, coperto ? 0 : 5);
	}

	private void trasmetti(String azione) {
		app.sendBroadcast(new Intent(azione));
		ShadowLooper.idleMainLooper();
	}

	private Notification notifica() {
		// Returns null when nothing was posted under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(66771);
	}

	/** The notification's icon level and title, and the proximity wake lock, all tell one state. */
	private void assertStato(int livello) {
		// stati[livello]: 0 gives "ON", 1 the paused text and 2 "OFF".
		String[] stati = {"ON", app.getString(R.string.notification_2), "OFF"};
		Notification n = notifica();
		assertEquals(livello, n.iconLevel);
		assertEquals(app.getString(R.string.notification_stato) + stati[livello], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The wake lock is expected to be held only in the active state.
		assertEquals(livello == ATTIVO, wakeLock().isHeld());
	}

	private PowerManager.WakeLock wakeLock() {
		// This is Robolectric's latest wake lock, so one acquired later takes the proximity lock's
		// place here.
		return ShadowPowerManager.getLatestWakeLock();
	}

	private void attendi(long millisecondi) throws InterruptedException {
		Thread.sleep(millisecondi);
		ShadowLooper.idleMainLooper();
	}

	/** Lets any vibration end, then tells whether the next step vibrates. */
	private boolean vibra(Runnable passo) {
		// Advances the looper clock by one second, longer than the 55 ms vibrations used here.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		passo.run();
		return shadowOf(vibratore).isVibrating();
	}

	private void compito(String attivita) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example", attivita);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	@Test
	public void avvioEArresto() {
		avvia("lightsensor", true);
		assertStato(ATTIVO);
		assertTrue(shadowOf(sm).hasListener(servizio.lightSensorEventListener));
		assertEquals("ON", notifica().tickerText.toString());
		assertEquals(notifica(), shadowOf(servizio).getLastForegroundNotification());

		// destroy() must leave the state OFF and unregister every sensor listener and both
		// broadcast receivers.
		controller.destroy();
		assertStato(SPENTO);
		assertEquals("OFF", notifica().tickerText.toString());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_CONFIGURATION_CHANGED)).isEmpty());
	}

	@Test
	public void ritardoTimer() throws Exception {
		// Delay 500 ms: covering vibrates at once, it is still paused 100 ms later, and it is
		// active by 800 ms.
		avvia("timerdelay", true, "valoreseekbardelay", 500, "vibrateproximity", true, "valoreseekbarvibrazione", 55);
		assertStato(PAUSATO);
		assertEquals(app.getString(R.string.notification_2), notifica().tickerText.toString());

		assertTrue(vibra(() -> copri(true)));
		attendi(100);
		assertStato(PAUSATO);
		attendi(700);
		assertStato(ATTIVO);

		// Screen on returns the state to paused until the next cover.
		trasmetti(Intent.ACTION_SCREEN_ON);
		assertStato(PAUSATO);
	}

	@Test
	public void scopertoPrimaDelRitardoAnnulla() throws Exception {
		avvia("timerdelay", true, "valoreseekbardelay", 500);
		copri(true);
		// Uncovering within the delay cancels the pending switch. Covering and then destroying
		// must not let the switch fire after the service is gone.
		copri(false);
		attendi(700);
		assertStato(PAUSATO);

		copri(true);
		controller.destroy();
		attendi(700);
		assertStato(SPENTO);
	}

	@Test
	public void sensoreLuce() {
		// Sensitivity 10 over minimum 5: a reading of 16 pauses and 15 resumes, so the switch lies
		// between 15 and 16.
		avvia("lightsensor", true, "valoreseekbar", 10, "valoreminimosensoreluce", 5);
		assertStato(ATTIVO);
		leggi(luce, 16);
		assertStato(PAUSATO);
		leggi(luce, 15);
		assertStato(ATTIVO);
	}

	@Test
	public void luceConRitardoDecideSeIlTimerAvvia() throws Exception {
		avvia("lightsensor", true, "timerdelay", true, "valoreseekbardelay", 0, "valoreseekbar", 10);
		// Light 50 is above the limit, so covering with delay 0 starts no timer; after light 10
		// the next cover does start it.
		leggi(luce, 50);
		copri(true);
		attendi(200);
		assertStato(PAUSATO);

		copri(false);
		leggi(luce, 10);
		assertStato(PAUSATO);
		copri(true);
		attendi(200);
		assertStato(ATTIVO);
	}

	@Test
	public void risparmioEnergetico() {
		// In power saving, the light listener is registered only while the proximity sensor is
		// covered.
		avvia("timerdelay", true, "lightsensor", true, "powersavingmode", true);
		assertTrue(shadowOf(sm).hasListener(servizio.ProximityListener));
		assertFalse(shadowOf(sm).hasListener(servizio.lightSensorEventListener));
		copri(true);
		assertTrue(shadowOf(sm).hasListener(servizio.lightSensorEventListener));
		copri(false);
		assertFalse(shadowOf(sm).hasListener(servizio.lightSensorEventListener));
	}

	@Test
	public void vibrazioneASchermoSpentoEAcceso() {
		avvia("screenoff", true, "screenon", true, "valoreseekbarvibrazione", 55);
		assertTrue(vibra(() -> trasmetti(Intent.ACTION_SCREEN_OFF)));
		// The vibration lasts the stored 55 ms.
		assertEquals(55, shadowOf(vibratore).getMilliseconds());
		assertTrue(vibra(() -> trasmetti(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void vibrazioneSoloConSensoreCoperto() {
		// With vibrateproxcovered, screen-off vibration happens only while covered.
		avvia("screenoff", true, "vibrateproxcovered", true, "timerdelay", true, "valoreseekbarvibrazione", 55);
		assertFalse(vibra(() -> trasmetti(Intent.ACTION_SCREEN_OFF)));
		trasmetti(Intent.ACTION_SCREEN_ON);
		copri(true);
		assertTrue(vibra(() -> trasmetti(Intent.ACTION_SCREEN_OFF)));
	}

	@Test
	public void suoneriaInVibrazioneSeCoperto() {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// The ringer switches to vibrate at screen off only when covered, and returns to normal at
		// screen on.
		avvia("vibrateringermode", true, "timerdelay", true);
		trasmetti(Intent.ACTION_SCREEN_OFF);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		trasmetti(Intent.ACTION_SCREEN_ON);

		copri(true);
		trasmetti(Intent.ACTION_SCREEN_OFF);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		trasmetti(Intent.ACTION_SCREEN_ON);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void nonAccendereEOrologio() {
		// notscreenon turns the state OFF at screen off. Screen on restores it and opens the
		// clock, and light 900 then pauses as usual.
		avvia("notscreenon", true, "digitalclock", true, "lightsensor", true);
		trasmetti(Intent.ACTION_SCREEN_OFF);
		assertStato(SPENTO);
		trasmetti(Intent.ACTION_SCREEN_ON);
		assertStato(ATTIVO);
		assertEquals(OrologioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		leggi(luce, 900);
		assertStato(PAUSATO);
	}

	@Test
	public void nonAccendereConRitardoPausa() throws Exception {
		// With the timer already run and the state active, screen off gives PAUSATO rather than
		// OFF and opens no clock.
		avvia("notscreenon", true, "timerdelay", true, "valoreseekbardelay", 0);
		copri(true);
		attendi(200);
		assertStato(ATTIVO);
		trasmetti(Intent.ACTION_SCREEN_OFF);
		assertStato(PAUSATO);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void orizzontale() {
		avvia("landscape", true, "lightsensor", true);
		// Qualifiers change the configuration Robolectric reports, and the broadcast lets the
		// service see the change.
		RuntimeEnvironment.setQualifiers("+land");
		trasmetti(Intent.ACTION_CONFIGURATION_CHANGED);
		// Landscape turns the state OFF and unregisters all sensors; portrait brings back ACTIVE
		// and the light listener.
		assertStato(SPENTO);
		assertTrue(shadowOf(sm).getListeners().isEmpty());

		RuntimeEnvironment.setQualifiers("+port");
		trasmetti(Intent.ACTION_CONFIGURATION_CHANGED);
		assertStato(ATTIVO);
		assertTrue(shadowOf(sm).hasListener(servizio.lightSensorEventListener));

		leggi(luce, 900);
		RuntimeEnvironment.setQualifiers("+land");
		trasmetti(Intent.ACTION_CONFIGURATION_CHANGED);
		trasmetti(Intent.ACTION_SCREEN_OFF);
		trasmetti(Intent.ACTION_SCREEN_ON);
		leggi(luce, 0);
		// After this sequence the test expects PAUSATO, even with a light reading of 0.
		assertStato(PAUSATO);
	}

	@Test
	public void orizzontaleConRitardoTornaInPausa() {
		// With the timer, returning to portrait re-registers the proximity listener and comes back
		// paused, not active.
		avvia("landscape", true, "timerdelay", true);
		RuntimeEnvironment.setQualifiers("+land");
		trasmetti(Intent.ACTION_CONFIGURATION_CHANGED);
		assertFalse(shadowOf(sm).hasListener(servizio.ProximityListener));
		RuntimeEnvironment.setQualifiers("+port");
		trasmetti(Intent.ACTION_CONFIGURATION_CHANGED);
		assertTrue(shadowOf(sm).hasListener(servizio.ProximityListener));
		assertStato(PAUSATO);
	}

	@Test
	public void soloNelLauncher() throws Exception {
		compito("com.example.Browser");
		avvia("abilitainlauncher", true, "timerdelay", true);
		// The waits of 3 to 3.5 s let the service react to the new task list. A non-launcher top
		// gives OFF with no proximity listener, while the launcher gives paused.
		attendi(3500);
		assertStato(SPENTO);
		assertFalse(shadowOf(sm).hasListener(servizio.ProximityListener));

		compito("com.android.launcher3.Launcher");
		attendi(3000);
		assertStato(PAUSATO);
		assertTrue(shadowOf(sm).hasListener(servizio.ProximityListener));

		// With the screen off, a browser on top leaves the state paused; after screen on, the same
		// task list turns it OFF.
		trasmetti(Intent.ACTION_SCREEN_OFF);
		compito("com.example.Browser");
		attendi(3500);
		assertStato(PAUSATO);
		trasmetti(Intent.ACTION_SCREEN_ON);
		attendi(3500);
		assertStato(SPENTO);
		controller.destroy();
	}

	@Test
	public void spegnimentoDaAmministratore() {
		// Admin active plus spegnischermoabilitato: the proximity wake lock is not held, and the
		// personal proximity listener is registered instead.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setActiveAdmin(new ComponentName(app, DeviceAdminSampleReceiver.class));
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		avvia("spegnischermoabilitato", true, "landscape", true);
		PowerManager.WakeLock prossimitaWakeLock = wakeLock();
		assertFalse(prossimitaWakeLock.isHeld());
		assertTrue(shadowOf(sm).hasListener(servizio.ProximityWakelockPersonale));

		// Covering locks the keyguard and counts one spegnimento. Uncovering after unlock counts
		// one accensione and takes a wake lock tagged "accenditi" exactly once.
		copri(true);
		assertTrue(km.isKeyguardLocked());
		assertEquals(1, prefs.getInt("spegnimenti", 0));
		shadowOf(km).setKeyguardLocked(false);
		copri(false);
		assertEquals(1, prefs.getInt("accensioni", 0));
		assertEquals("accenditi", shadowOf(wakeLock()).getTag());
		assertEquals(1, shadowOf(wakeLock()).getTimesHeld());
		assertFalse(prossimitaWakeLock.isHeld());

		// In landscape, covering neither locks nor counts.
		RuntimeEnvironment.setQualifiers("+land");
		copri(true);
		assertFalse(km.isKeyguardLocked());
		assertEquals(1, prefs.getInt("spegnimenti", 0));
	}

	@Test
	public void chiamateFermanoLaVibrazione() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		avvia("screenon", true, "valoreseekbarvibrazione", 55);
		assertTrue(vibra(() -> trasmetti(Intent.ACTION_SCREEN_ON)));
		// Ringing and off-hook calls suppress the screen-on vibration, and idle restores it.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(vibra(() -> trasmetti(Intent.ACTION_SCREEN_ON)));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(vibra(() -> trasmetti(Intent.ACTION_SCREEN_ON)));
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(vibra(() -> trasmetti(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void opzioniNotifica() {
		// noiconandtext posts no notification, yet the proximity wake lock is still held.
		avvia("noiconandtext", true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(wakeLock().isHeld());
		controller.destroy();

		// nonotificationmessages replaces the "ON" ticker with service_started, and the
		// notification's tap opens ActivityImpostazioni.
		avvia("noiconandtext", false, "nonotificationmessages", true);
		assertStato(ATTIVO);
		assertEquals(app.getString(R.string.service_started), notifica().tickerText.toString());

		Intent tocco = shadowOf(notifica().contentIntent).getSavedIntent();
		assertEquals(ActivityImpostazioni.class.getName(), tocco.getComponent().getClassName());
	}
}
