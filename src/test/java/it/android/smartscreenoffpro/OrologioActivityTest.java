/*
 * Opens the clock screen with a chosen display time stored first and checks that it shows the
 * current hour and minute. It then checks that the screen closes by itself after that time, on a
 * touch, or when paused.
 */
package it.android.smartscreenoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 17: the digital clock, opened as the service opens it at screen on. */
@RunWith(RobolectricTestRunner.class)
public class OrologioActivityTest {

	private ActivityController<OrologioActivity> apri(int durata) {
		// The duration is read from preferences, so it is written before the controller is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("FileImpostazioni", 0).edit().putInt("durationtimer", durata).commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrologioActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return Robolectric.buildActivity(OrologioActivity.class, intent);
	}

	@Test
	public void mostraLOraEChiudeDopoLaDurata() throws Exception {
		// The time is taken before and after create, so a minute change in between still matches
		// one of them.
		String prima = new SimpleDateFormat("HH:mm").format(new Date());
		Activity a = apri(1000).create().get();
		TextView orologio = a.findViewById(R.id.digitalClock);
		String dopo = new SimpleDateFormat("HH:mm").format(new Date());
		assertTrue(orologio.getText().toString().equals(prima) || orologio.getText().toString().equals(dopo));
		assertFalse(a.isFinishing());
		// A real 1.5 s sleep with no looper idling: the test expects the 1000 ms close to happen
		// in real time.
		Thread.sleep(1500);
		assertTrue(a.isFinishing());
	}

	@Test
	public void chiudeAlToccoEFuoriPrimoPiano() {
		Activity a = apri(5000).setup().get();
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(a.isFinishing());

		// A second screen is built because the first has already finished.
		ActivityController<OrologioActivity> c = apri(5000).setup();
		c.pause();
		assertTrue(c.get().isFinishing());
	}
}
