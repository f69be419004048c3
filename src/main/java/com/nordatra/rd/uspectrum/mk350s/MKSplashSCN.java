/*
 * Splash screen that opens the home screen after 3000 ms, or sooner when a touch is released, and
 * then closes itself. goNext runs on either the timer thread or the UI thread, whichever comes
 * first, and a flag makes sure it acts only once.
 */
package com.nordatra.rd.uspectrum.mk350s;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MKSplashSCN extends SCN {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen);

		FontHelper.applyFont(this, findViewById(R.id.splash_screen));
        jumpTimer = new Timer();
        jumpTimer.schedule( new TimerTask() {
			@Override
			public void run() {
				goNext();
			}
		}, 3000);
	}
	/**
	 * Created in onCreate; onTouchEvent and onDestroy both cancel it, so both rely on onCreate
	 * having run.
	 */
	Timer jumpTimer = null;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_UP )
		{
			// Stops the pending task so the timer does not call goNext a second time later.
			jumpTimer.cancel();
			goNext();
		}
		return super.onTouchEvent(event);
	}
	
	// Guards against opening the home screen twice (timer and touch); synchronized, as the
	// timer calls it from its own thread
	boolean mask = false;
	private synchronized void goNext() {
		Log.v("Bingo","times up!");
		if ( !mask )
		{
			mask = true;
			startActivity(new Intent(this, MKHomeSCN.class));
			// Finishing removes the splash, so Back from the home screen does not return to it.
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer from opening the home screen after the splash has been destroyed.
		jumpTimer.cancel();
	}
}
