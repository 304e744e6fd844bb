/*
 * Opens the main screen through the manifest's launch intent and sends the boot broadcast. It then
 * checks what each leaves behind: the preferences written on first launch, the toast, the service
 * started or stopped, and the screen closing. servizioInFunzione is shared with
 * ActivityImpostazioniTest to make ActivityManager report Servizio as running.
 */
package it.android.smartscreenoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 2: the launcher tap and the boot receiver, as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPrincipaleTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("FileImpostazioni", 0);

	private Activity tocca() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher entry is not ActivityPrincipale.
		assertEquals(ActivityPrincipale.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityPrincipale.class, launcher).setup().get();
	}

	/** The phone's part: ActivityManager reports Servizio as running. */
	static void servizioInFunzione(Context app) {
		// Only the service component is filled, and the other fields keep their defaults.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, Servizio.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	@Test
	public void primoAvvioScriveIDefaultEAvviaIlServizio() {
		Activity a = tocca();
		// The default true makes sure primavolta was written as false.
		assertFalse(prefs.getBoolean("primavolta", true));
		// First launch writes the defaults: 2000 ms delay, 55 for vibration, 2000 ms clock
		// duration and startboot false.
		assertEquals(2000, prefs.getInt("valoreseekbardelay", 0));
		assertEquals(55, prefs.getInt("valoreseekbarvibrazione", 0));
		assertEquals(2000, prefs.getInt("durationtimer", 0));
		assertFalse(prefs.getBoolean("startboot", true));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Welcome"));
		assertEquals(Servizio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void toccoConServizioAttivoLoFerma() {
		// primavolta false skips the defaults, so the stored 500 must survive the tap.
		prefs.edit().putBoolean("primavolta", false).putInt("valoreseekbardelay", 500).commit();
		servizioInFunzione(app);
		tocca();
		// A tap with the service running only stops it: there is no start and no toast.
		assertEquals(Servizio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(500, prefs.getInt("valoreseekbardelay", 0));
	}

	/** The phone's boot broadcast; returns the service that the app asked to start, if any. */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered through the main looper, which must be idled before the
		// receiver has run.
		ShadowLooper.idleMainLooper();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void avvioAlBoot() {
		// With no startboot stored the service starts; stored false suppresses the start, and true
		// brings it back.
		assertEquals(Servizio.class.getName(), boot().getComponent().getClassName());
		prefs.edit().putBoolean("startboot", false).commit();
		assertNull(boot());
		prefs.edit().putBoolean("startboot", true).commit();
		assertEquals(Servizio.class.getName(), boot().getComponent().getClassName());
	}
}
