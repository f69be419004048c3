/*
 * Shows a settings dialog for integration mode, integration time, clock sync and measurement
 * naming, and keeps those choices in the private MK_PREFERENCE store. createDialog reads the
 * stored values to preset its radio buttons and time field. On OK, the time is clamped and
 * setRemoteSetting writes the choices. Then, depending on the suffix of the app name, the settings
 * are sent through UprTelnetClient with the handle given to the constructor. The static getters
 * read the saved values without the dialog, and two of them serve as one-shot flags: one is
 * cleared as it is read and the other by resetReadySetTime. The widget fields are set only inside
 * createDialog, so setRemoteSetting and the button handlers work only after it has built the view.
 */
package com.nordatra.rd.spectrometer.commonlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

public class SettingFragment extends BasicDialog {
    static final int ID_OK_BTN = 1;
    static final int ID_CANCEL_BTN = 2;
    
    /**
     * Name of the preference file shared by the dialog and every static helper; mode 0 opens it
     * private to the app.
     */
    static final String MK_PREFERENCE = "MK_PREFERENCE";
    static final String KEY_SAVEFORMAT_WITH_BMP = "SAVEFORMAT";
    
    static final String KEY_INTEGRATION_AUTO = "KEY_INTEGRATION_AUTO";
    static final String KEY_INTEGRATION_TIME = "KEY_INTEGRATION_TIME";
    static final String KEY_SYNC_CLOCK = "KEY_SYNC_CLOCK";
    static final String KEY_AUTO_NAMING = "KEY_AUTO_NAMING";
    /**
     * These two are rewritten by setRemoteSetting on each OK and read back through isReadySetTime
     * and isNeedCheckIntegrationTime.
     */
    static final String KEY_NEED_SYNC_CLOCK_ONECE = "KEY_NEED_SYNC_CLOCK_ONECE";
    static final String KEY_NEED_CHECK_INTEGRATIONTIME_ONCE = "KEY_NEED_CHECK_INTEGRATIONTIME_ONCE";
    
    /**
     * Default integration time in ms when none is stored, and also the top of the 6..1000 clamp,
     * so restoring it is never changed by the clamp.
     */
    static final int INIT_INTG_TIME = 1000;
    
    /**
     * Used by the OK handler both for the alert and as the target of the UprTelnetClient calls.
     */
    UprTelnetClient.TelnetStateHandle tsHandle;
    
    RadioButton rbtnExcel, rbtnExcelBmp;
	/**
	 * Built in createDialog and read by the OK handler and setRemoteSetting, so those depend on
	 * createDialog having run first.
	 */
	RadioButton rbtnAuto, rbtnManual;
	RadioButton rbtnSyncClockYes, rbtnSyncClockNO;
	RadioButton rbtnNamingAuto, rbtnNamingManual;
	EditText intgTime;
	SeekBar integrationTimeBar;

    public SettingFragment(Activity caller, UprTelnetClient.TelnetStateHandle tsHdlr) {
        super(caller);
        tsHandle = tsHdlr;
    }
    
    /**
     * Returns true when nothing has been saved yet, matching the preset the dialog shows.
     */
    public static boolean isAutoNaming(Context context){
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	
    	return sp.getBoolean(KEY_AUTO_NAMING, true);
    }
    
    /**
     * Returns the last time saved from the dialog, which was clamped to 6..1000 before saving, or
     * 1000 if nothing is stored.
     */
    public static int getIntegrationTime(Context context){
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	
    	return sp.getInt(KEY_INTEGRATION_TIME, INIT_INTG_TIME);
    }
    
    /**
     * Read-and-clear: after an OK that raised the flag, the first call gets true and later calls
     * get false until the next such OK. With nothing stored it returns false and still commits
     * false.
     */
    public static boolean isNeedCheckIntegrationTime(Context context){
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	boolean ret = sp.getBoolean(KEY_NEED_CHECK_INTEGRATIONTIME_ONCE, false);
    	
    	SharedPreferences.Editor ep = sp.edit();
    	ep.putBoolean(KEY_NEED_CHECK_INTEGRATIONTIME_ONCE, false);
    	ep.commit();
    	
    	return ret;
    }
    
    /**
     * Unlike the integration flag, this defaults to true, so before any save it reports a pending
     * clock sync; it is not cleared here, callers use resetReadySetTime.
     */
    public static boolean isReadySetTime (Context context){
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	
    	return sp.getBoolean(KEY_NEED_SYNC_CLOCK_ONECE, true);
    }
    
    public static void resetReadySetTime (Context context){
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	SharedPreferences.Editor ep = sp.edit();
    	
    	// After this commit, isReadySetTime returns false until setRemoteSetting stores true
    	// again.
    	ep.putBoolean(KEY_NEED_SYNC_CLOCK_ONECE, false);
    	
    	ep.commit();
    }

    public AlertDialog createDialog() {
    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	
    	sp.getBoolean(KEY_SAVEFORMAT_WITH_BMP, true);
		// Presets for the widgets; the defaults match those used by the static getters.
		boolean flagIntegAuto = sp.getBoolean(KEY_INTEGRATION_AUTO, true);
		int flagIntgTime = sp.getInt(KEY_INTEGRATION_TIME, INIT_INTG_TIME);
		boolean flagSyncClock = sp.getBoolean(KEY_SYNC_CLOCK, true);
		// The same default as isAutoNaming, so OK keeps the naming mode in force.
		boolean flagAutoNaming = sp.getBoolean(KEY_AUTO_NAMING, true);

        // The buttons are attached on the builder, while the content view is set on the created
        // dialog further down.
        AlertDialog aDlg = getDialgBuilder()
                .setIcon(R.drawable.ic_launcher)
                .setTitle(context.getString(R.string.settings))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked OK so do some stuff */
                        // The field is clamped first, so what is stored and sent is in range.
                        checkIntgrationTime();
                        // 0. every model except the "D" one shows an alert
                        if(!context.getString(R.string.app_name).endsWith("D")) tsHandle.showAlert(context.getString(R.string.settings));
                        
						// Preferences are committed before any remote call below, so they are
						// already in place when the device is contacted.
						setRemoteSetting();
                        
                        // 1. app name ending with "N" or "MK350N PLUS"
                        if(context.getString(R.string.app_name).endsWith("N") || context.getString(R.string.app_name).endsWith("MK350N PLUS")){
                        	// Parsing cannot throw here, because checkIntgrationTime has already
                        	// left a valid number in the field.
                        	UprTelnetClient.triggerSetting(context, tsHandle, rbtnAuto.isChecked(), Integer.parseInt(intgTime.getText().toString()), rbtnSyncClockYes.isChecked());
                        }
                        // 2. app name ending with "S", "CV600" or "Analyzer"
                        else if(context.getString(R.string.app_name).endsWith("S") || context.getString(R.string.app_name).endsWith("CV600") || context.getString(R.string.app_name).endsWith("Analyzer")){
                        	// The "S", CV600 and Analyzer names and the "H" name make the
                        	// identical call.
                        	UprTelnetClient.triggerSettingWithLongtime(context, tsHandle, false, rbtnAuto.isChecked(), Integer.parseInt(intgTime.getText().toString()), rbtnSyncClockYes.isChecked());
                        }
                        // 3. app name ending with "H"
                        else if(context.getString(R.string.app_name).endsWith("H")){
                        	UprTelnetClient.triggerSettingWithLongtime(context, tsHandle, false, rbtnAuto.isChecked(), Integer.parseInt(intgTime.getText().toString()), rbtnSyncClockYes.isChecked());
                        }
                        // 4. app name ending with "D"
                        else if(context.getString(R.string.app_name).endsWith("D")){

                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel writes nothing, so the stored settings stay as they were.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                })
                .create();
        // A vertical column of sections, each with a label, a radio group and a separator, ending
        // with the restore button.
        LinearLayout settingLayout = new LinearLayout(context);
        settingLayout.setOrientation(LinearLayout.VERTICAL);
        settingLayout.setPadding(BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING, BEST_OUTSIDE_PADDING);
        
        String[] item = new String[5];
        item[0] = "Saving Format";
        item[1] = context.getString(R.string.integration_mode);
        item[2] = context.getString(R.string.integration_time);
        item[3] = context.getString(R.string.time_sync);
        item[4] = context.getString(R.string.meas_naming);
        
        TextView lbIntgTime = new TextView(context);
        lbIntgTime.setText(item[1]);
        lbIntgTime.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        lbIntgTime.setTextColor(Color.WHITE);
        lbIntgTime.setPadding(0, 10, 0, 0);
        settingLayout.addView(lbIntgTime);
        
 		rbtnAuto = new RadioButton(context);
 		rbtnAuto.setButtonDrawable(R.drawable.radiobutton);
 		rbtnAuto.setText(context.getString(R.string.auto));
 		rbtnAuto.setTextColor(Color.WHITE);
 		// Auto mode locks the field after normalizing it, so the value is valid even though it can
 		// no longer be edited.
 		rbtnAuto.setOnClickListener(new OnClickListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				checkIntgrationTime();
				intgTime.setEnabled(false);
			}
 			
 		});
 		
 		rbtnManual = new RadioButton(context);
 		rbtnManual.setButtonDrawable(R.drawable.radiobutton);
 		rbtnManual.setText(context.getString(R.string.manual));
 		rbtnManual.setTextColor(Color.WHITE);
 		// Manual mode unlocks the field for editing, again normalizing first.
 		rbtnManual.setOnClickListener(new OnClickListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public void onClick(View v) {
				checkIntgrationTime();
				intgTime.setEnabled(true);
			}
 			
 		});
 		
 		// One RadioGroup makes the pair mutually exclusive, and setChecked below picks the stored
 		// mode without firing the click listeners.
 		RadioGroup sf = new RadioGroup(context);
 		sf.addView(rbtnAuto);
 		sf.addView(rbtnManual);
 		
 		settingLayout.addView(sf);
 		
 		if(flagIntegAuto) rbtnAuto.setChecked(true);
 		else rbtnManual.setChecked(true);
 		
 		LinearLayout ll = new LinearLayout(context);
 		ll.setOrientation(LinearLayout.HORIZONTAL);
 		settingLayout.addView(ll, new LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,
 		          LinearLayout.LayoutParams.FILL_PARENT));

 		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
 		// The weights split spare row width 2:1:1 between the prompt, the field and the "ms"
 		// label; the second params object is shared by the last two views.
 		lp.weight = 2;
 		
 		TextView intgTimePrompt = new TextView(context);
 		intgTimePrompt.setText(context.getString(R.string.integration_time));
 		intgTimePrompt.setTextColor(Color.WHITE);
 		intgTimePrompt.setGravity(Gravity.RIGHT);
 		ll.addView(intgTimePrompt, lp);
 		
 		lp = new android.widget.LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
 		intgTime = new EditText(context);
 		intgTime.setText(""+flagIntgTime);
 		intgTime.setTextColor(Color.LTGRAY);
 		intgTime.setOnEditorActionListener(new OnEditorActionListener(){

			@SuppressLint("DefaultLocale")
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done or no-action from the keyboard normalizes the value; returning false leaves
				// the event unconsumed so default editor handling still runs.
				if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NONE){
					checkIntgrationTime();
				}
				return false;
			}
 			
 		});
 		
 		// A numeric keyboard does not rule out an empty or overlong entry, and checkIntgrationTime
 		// resets those to the default.
 		intgTime.setInputType(InputType.TYPE_CLASS_NUMBER);
 		ll.addView(intgTime, lp);
 		
 		TextView intgTimeMsPrompt = new TextView(context);
 		intgTimeMsPrompt.setText("ms");
 		intgTimeMsPrompt.setTextColor(Color.WHITE);
 		intgTimeMsPrompt.setGravity(Gravity.LEFT);
 		ll.addView(intgTimeMsPrompt, lp);
 		
 		// separator
 		View ruler, ruler1;	// Ruler, two pixel height
 		// Full-width separators two pixels high between the sections.
 		ruler = new View(context);
 		ruler.setBackgroundColor(Color.DKGRAY);
 		settingLayout.addView(ruler, new LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,
 		          2));
 		
        TextView lbTimeSync = new TextView(context);
        lbTimeSync.setText(item[3]);
        lbTimeSync.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        lbTimeSync.setTextColor(Color.WHITE);
        lbTimeSync.setPadding(0, 10, 0, 0);
        settingLayout.addView(lbTimeSync);
        
 		rbtnSyncClockYes = new RadioButton(context);
 		rbtnSyncClockYes.setButtonDrawable(R.drawable.radiobutton);
 		rbtnSyncClockYes.setText(context.getString(R.string.yes));
 		rbtnSyncClockYes.setTextColor(Color.WHITE);
 		// These listeners leave sync alone; they only make a click elsewhere in the dialog
 		// normalize the time field.
 		rbtnSyncClockYes.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				checkIntgrationTime();
			}
 			
 		});
 		rbtnSyncClockNO = new RadioButton(context);
 		rbtnSyncClockNO.setButtonDrawable(R.drawable.radiobutton);
 		rbtnSyncClockNO.setText(context.getString(R.string.no));
 		rbtnSyncClockNO.setTextColor(Color.WHITE);
 		rbtnSyncClockNO.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				checkIntgrationTime();
			}
 			
 		});
 		
 		RadioGroup sf1 = new RadioGroup(context);
 		sf1.addView(rbtnSyncClockYes);
 		sf1.addView(rbtnSyncClockNO);
 		
 		settingLayout.addView(sf1);
 		
 		if(flagSyncClock) rbtnSyncClockYes.setChecked(true);
 		else rbtnSyncClockNO.setChecked(true);
 		
 		// separator
 		ruler1 = new View(context);
 		ruler1.setBackgroundColor(Color.DKGRAY);
 		settingLayout.addView(ruler1, new LayoutParams (LinearLayout.LayoutParams.FILL_PARENT,
 		          2));
 		
        TextView lbAutoNaming = new TextView(context);
        lbAutoNaming.setText(item[4]);
        lbAutoNaming.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        lbAutoNaming.setTextColor(Color.WHITE);
        lbAutoNaming.setPadding(0, 10, 0, 0);
        settingLayout.addView(lbAutoNaming);
 		
 		rbtnNamingAuto = new RadioButton(context);
 		rbtnNamingAuto.setButtonDrawable(R.drawable.radiobutton);
 		rbtnNamingAuto.setText(context.getString(R.string.auto_xls));
 		rbtnNamingAuto.setTextColor(Color.WHITE);
 		// Same purpose as the sync buttons: normalize the time field on any click.
 		rbtnNamingAuto.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				checkIntgrationTime();
			}
 			
 		});
 		rbtnNamingManual = new RadioButton(context);
 		rbtnNamingManual.setButtonDrawable(R.drawable.radiobutton);
 		rbtnNamingManual.setText(context.getString(R.string.manual));
 		rbtnNamingManual.setTextColor(Color.WHITE);
 		rbtnNamingManual.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				checkIntgrationTime();
			}
 			
 		});
 		
 		RadioGroup sf2 = new RadioGroup(context);
 		sf2.addView(rbtnNamingAuto);
 		sf2.addView(rbtnNamingManual);
 		
 		settingLayout.addView(sf2);
 		
 		if(flagAutoNaming) rbtnNamingAuto.setChecked(true);
 		else rbtnNamingManual.setChecked(true);
 		
 		// The restore button only changes widgets, and setChecked does not trigger the radio
 		// listeners, so the field stays enabled or disabled as it was.
 		Button restoreBtn = new Button(context);
 		restoreBtn.setText(R.string.restore);
 		restoreBtn.setTextColor(Color.WHITE);
 		restoreBtn.setBackgroundResource(R.drawable.redbutton);
 		restoreBtn.setOnClickListener(new View.OnClickListener(){
			@SuppressLint({ "DefaultLocale", "DefaultLocale" })
			@Override
			public void onClick(View arg0) {				
				// Restores auto integration, clock sync on, manual naming and 1000 ms. Nothing is
				// stored until OK is pressed.
				rbtnAuto.setChecked(true);
				rbtnSyncClockYes.setChecked(true);
				rbtnNamingManual.setChecked(true);
				
				intgTime.setText("" + INIT_INTG_TIME);
			}
        	
        });
 		
 		settingLayout.addView(restoreBtn);
        
        // The column sits in a ScrollView so every section stays reachable when the dialog is
        // taller than the screen.
        ScrollView sv = new ScrollView(context);
        sv.setBackgroundColor(Color.BLACK);
		FontHelper.applyFont(context, settingLayout);
        sv.addView(settingLayout);
        
        aDlg.setView(sv);
        // Any touch that reaches the column normalizes the field, and returning false does not
        // consume the touch.
        settingLayout.setOnTouchListener(new OnTouchListener(){

			@SuppressLint({ "DefaultLocale", "DefaultLocale" })
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				checkIntgrationTime();
				return false;
			}
        	
        });
        // The dialog cannot be cancelled, so it closes through OK or Cancel.
        aDlg.setCancelable(false);
        
        return aDlg;
    }
    
    /**
     * Writes all four choices plus both one-shot flags in one commit. Each flag is always written,
     * so an OK that does not qualify clears a flag left from an earlier OK.
     */
    void setRemoteSetting() {
    	Log.v("Bingo", "Write to MK_PREFERENCE");

    	SharedPreferences sp = context.getSharedPreferences(MK_PREFERENCE, 0);
    	SharedPreferences.Editor se = sp.edit();
    	se.putBoolean(KEY_INTEGRATION_AUTO, rbtnAuto.isChecked());
    	// checkIntgrationTime has already run in the OK handler, so this parse gets a number.
    	se.putInt(KEY_INTEGRATION_TIME, Integer.parseInt(intgTime.getText().toString()));
    	se.putBoolean(KEY_SYNC_CLOCK, rbtnSyncClockYes.isChecked());
    	se.putBoolean(KEY_AUTO_NAMING, rbtnNamingAuto.isChecked());
    	
    	// Example: a name ending in "D" with sync Yes stores true, which isReadySetTime later
    	// reports; any other name, or sync No, stores false.
    	if(context.getString(R.string.app_name).endsWith("D") && rbtnSyncClockYes.isChecked()){
        	se.putBoolean(KEY_NEED_SYNC_CLOCK_ONECE, true);
    	}else{
    		se.putBoolean(KEY_NEED_SYNC_CLOCK_ONECE, false);
    	}
    	
    	// Only an "S" suffix counts here, so CV600 and Analyzer names store false, while "MK350N
    	// PLUS" ends with "S" and stores true when Manual is chosen.
    	if(context.getString(R.string.app_name).endsWith("S") && rbtnManual.isChecked()){
    		se.putBoolean(KEY_NEED_CHECK_INTEGRATIONTIME_ONCE, true);
    	}else{
    		se.putBoolean(KEY_NEED_CHECK_INTEGRATIONTIME_ONCE, false);
    	}
    	// commit writes synchronously, so the static getters see the new values as soon as this
    	// returns.
    	se.commit();
	}
    
    // Clamps the entered integration time to the range 6..1000 ms
    private void checkIntgrationTime(){
		// The clamp keeps the field within 6..1000. For example, "2500" becomes "1000", "3"
		// becomes "6", and "500" is left unchanged. An empty field, or a number too long for an
		// int, becomes INIT_INTG_TIME.
		int value;
		try {
			value = Integer.parseInt(intgTime.getText().toString());
		} catch (NumberFormatException e) {
			// With value set to 1000, neither range check below rewrites the field again.
			value = INIT_INTG_TIME;
			intgTime.setText("" + INIT_INTG_TIME);
		}
    	if(value > 1000) intgTime.setText("1000");
    	else if(value < 6) intgTime.setText("6");
    }
}
