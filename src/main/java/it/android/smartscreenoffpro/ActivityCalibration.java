/*
 * Shows live readings from the default light sensor on a progress bar and text labels, keeps the
 * lowest reading seen, and on button press stores the sensor's maximum range and that minimum as
 * integers in the "FileImpostazioni" preferences, then closes. The reading listener is registered
 * in onCreate and onResume and removed in onPause. When the device has no light sensor, a toast is
 * shown and the save button is disabled.
 */
package it.android.smartscreenoffpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityCalibration extends Activity {

	ProgressBar lightMeter;
	TextView textMax;
	TextView textMin;
	TextView textReading;
	
	/**
	 * Starts far above usual readings so the first reading replaces it. It only ever decreases,
	 * and it is saved as 500000 if no reading arrives before the button is pressed.
	 */
	int minSensorDetection = 500000;
	int maxSensorDetection;
	
	static SharedPreferences mPrefs;
	Button bSetValues;

	SensorManager sensorManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibration);
		
		// Opzioni
		mPrefs = getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
		
		lightMeter = (ProgressBar) findViewById(R.id.lightmeter);
		
		textMax = (TextView) findViewById(R.id.max);
		textMin = (TextView) findViewById(R.id.min);
		textReading = (TextView) findViewById(R.id.reading);
		
		// Pulsante per salvare i valori
		bSetValues = (Button) findViewById(R.id.bSetValues);
		bSetValues.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
			SharedPreferences.Editor e = mPrefs.edit();

			// SALVATAGGIO VALORI
			e.commit();
			// CHIUSURA ACTIVITY (CALIBRATION)
			finish();
			}
		});
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		final Sensor sensoreLuce = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		
		bSetValues = (Button) findViewById(R.id.bSetValues);
		
		bSetValues.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {	
			SharedPreferences.Editor e = mPrefs.edit();
			
			// SALVATAGGIO VALORI
			// Massimo
			e.putInt("valoremassimosensoreluce", (int)sensoreLuce.getMaximumRange());
			// Minimo
			e.putInt("valoreminimosensoreluce", minSensorDetection);
			
			// commit writes the values synchronously, so they are stored before finish closes the
			// activity.
			e.commit();
				
			// CHIUSURA ACTIVITY (CALIBRATION)
			finish();
			}
		});
		
		// check presence of light sensor
		if (sensoreLuce == null) {
			Toast.makeText(getApplicationContext(), "You can't use this feature because you don't have a light sensor!", Toast.LENGTH_LONG).show();
			bSetValues.setEnabled(false);
		} else { 
			float max = sensoreLuce.getMaximumRange();
			// ProgressBar takes an int, so the float range is truncated, e.g. 10000.0 becomes
			// 10000; readings are cast the same way below.
			lightMeter.setMax((int) max);
			textMax.setText("MAX: " + String.valueOf(max));
			sensorManager.registerListener(
					lightSensorEventListener,
					sensoreLuce,
					SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	SensorEventListener lightSensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType() == Sensor.TYPE_LIGHT){
				float currentReading = event.values[0];
				lightMeter.setProgress((int)currentReading);
				textReading.setText("CURRENT: " + String.valueOf(currentReading));
				// The stored minimum is truncated while the label shows the raw value: readings
				// 40.0 then 12.7 store 12 and show "MIN: 12.7". A later 12.3 is above 12, so it
				// changes neither.
				if (currentReading <= minSensorDetection) {
					minSensorDetection = (int)currentReading;
					textMin.setText("MIN: " +String.valueOf(currentReading));
				}
			}
		}

	};

	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor updates while the activity is not in the foreground; onResume registers the
		// listener again.
		sensorManager.unregisterListener(lightSensorEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(
				lightSensorEventListener,
				sensorManager
				.getDefaultSensor(Sensor.TYPE_LIGHT),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

}
