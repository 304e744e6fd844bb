/*
 * Opens the calibration screen and feeds it light readings through Robolectric's sensor manager.
 * It then checks the labels, the meter and the two values saved on confirm. Without a light sensor
 * it checks the warning toast and the disabled button. Each test adds its sensor before apri,
 * because the screen is fully set up inside apri.
 */
package it.android.smartscreenoffpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the calibration screen, opened through the action that the settings screen starts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCalibrationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

	private Activity apri() {
		// The intent carries only the action, and the class is handed to Robolectric directly.
		Intent avvia = new Intent("android.intent.action.ACTIVITYCALIBRATION");
		return Robolectric.buildActivity(ActivityCalibration.class, avvia).setup().get();
	}

	private String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void calibrazione() {
		Sensor luce = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The maximum range 1000 becomes both the MAX label and the meter's maximum.
		shadowOf(luce).setMaximumRange(1000);
		shadowOf(sm).addSensor(luce);
		Activity a = apri();
		assertEquals("MAX: 1000.0", testo(a, R.id.max));
		assertEquals(1000, ((ProgressBar) a.findViewById(R.id.lightmeter)).getMax());

		// Readings 50, 20.5 and 30 arrive in that order: the last one sets CURRENT and the meter,
		// and the lowest sets MIN.
		for (float lux : new float[] {50, 20.5f, 30}) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(luce, new float[] {lux}).build());
		}
		assertEquals("CURRENT: 30.0", testo(a, R.id.reading));
		assertEquals("MIN: 20.5", testo(a, R.id.min));
		assertEquals(30, ((ProgressBar) a.findViewById(R.id.lightmeter)).getProgress());

		a.findViewById(R.id.bSetValues).performClick();
		SharedPreferences prefs = app.getSharedPreferences("FileImpostazioni", 0);
		assertEquals(1000, prefs.getInt("valoremassimosensoreluce", 0));
		// MIN showed 20.5 but 20 is stored, so the saved minimum drops the fraction.
		assertEquals(20, prefs.getInt("valoreminimosensoreluce", 0));
		// Confirming also closes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void senzaSensoreDiLuce() {
		Activity a = apri();
		assertEquals("You can't use this feature because you don't have a light sensor!", ShadowToast.getTextOfLatestToast());
		assertFalse(a.findViewById(R.id.bSetValues).isEnabled());
	}
}
