/*
 * Base for dialogs that build their own AlertDialog and show it as soon as they are constructed,
 * using a builder with a dark Holo theme when the platform supports one.
 */
package com.nordatra.rd.spectrometer.commonlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public abstract class BasicDialog {
	protected AlertDialog aDlg;
	protected Activity context;
	protected int BEST_OUTSIDE_PADDING = 10;
	
	public BasicDialog( Activity caller )
	{
		context = caller;
		
		// createDialog() runs inside this constructor, before any subclass constructor body and
		// field initializers, so it must not rely on subclass fields.
		aDlg = createDialog();
		
		aDlg.show();
	}
	
	abstract public AlertDialog createDialog();
	
	@SuppressLint("NewApi")
	protected AlertDialog.Builder getDialgBuilder()
	{
		AlertDialog.Builder dlgBuilder;
		try
		{
			// On platforms without this themed constructor, NoSuchMethodError is caught and a
			// plain builder is used.
			dlgBuilder = new AlertDialog.Builder( context, AlertDialog.THEME_HOLO_DARK );
		}
		catch( NoSuchMethodError e )
		{
			Log.e("Bingo","Older SDK, using old Builder");
			dlgBuilder = new AlertDialog.Builder( context );
		}
		
		return dlgBuilder;
	}
}
