package it.android.smartscreenoffpro;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OrologioActivity extends Activity {
	
	static SharedPreferences mPrefs;
	
	private int DURATA_VISUALIZZAZIONE_OROLOGIO;
	
	private Timer tOrologio;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orologio);
		
		mPrefs = getSharedPreferences("FileImpostazioni", MODE_PRIVATE);
		// Display time in milliseconds; 2000 matches the first-run default.
		DURATA_VISUALIZZAZIONE_OROLOGIO = mPrefs.getInt("durationtimer", 2000);
		
		TextView digitalClock = (TextView) findViewById(R.id.digitalClock);
		Typeface type = Typeface.createFromAsset(getAssets(), "digital.ttf");
		digitalClock.setTypeface(type);
		
		// Uses the 24-hour format, taken once at creation. The time does not advance while the
		// clock is shown.
		String currentDateTimeString = new SimpleDateFormat("HH:mm").format(new Date());
		digitalClock.setText(currentDateTimeString);
		
		// A daemon timer, so its thread does not keep the process alive. run() calls finish from
		// that thread, not from the UI thread. onDestroy cancels it if the clock closes early.
		tOrologio = new Timer(true);
		
    	TimerTask timer = new TimerTask() {
    		
			public void run() {
				Log.i(getString(R.string.app_name), "Timer Orologio completato!");
				OrologioActivity.this.finish();
			}
		};
		// Lancia il timerTask tra tot millisecondi (0 se lo voglio far partire subito)
		tOrologio.schedule(timer, DURATA_VISUALIZZAZIONE_OROLOGIO);
	}
	
	/**
	 * Closes on pause and on any touch, so the clock is visible only in the foreground, and at
	 * most for the configured duration.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		OrologioActivity.this.finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tOrologio.cancel();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		OrologioActivity.this.finish();
        return true;
	}
}
