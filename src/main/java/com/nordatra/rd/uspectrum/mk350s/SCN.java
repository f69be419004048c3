package com.nordatra.rd.uspectrum.mk350s;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;

public class SCN extends Activity {
	protected int layoutID = 0;

	/**
	 * Creates a dialog builder with the dark Holo theme, falling back to the plain
	 * builder where the themed constructor does not exist.
	 */
	@SuppressLint("NewApi") 
	public AlertDialog.Builder getDialgBuilder() {
		AlertDialog.Builder dlgBuilder = null;

		try {
			// The annotation silences the API-level lint check, so this catch is what keeps older
			// runtimes from crashing.
			dlgBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		} catch (NoSuchMethodError nosuchMethodError) {
			dlgBuilder = new AlertDialog.Builder(this);
		}

		return dlgBuilder;
	}
}
