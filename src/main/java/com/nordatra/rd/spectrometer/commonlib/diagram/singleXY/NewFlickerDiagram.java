/*
 * Inflates a flicker-measurement form and results list into this layout, builds a parameter string
 * from the form, runs a remote flicker measurement through UprTelnetClient, and shows the parsed
 * results in the list. onClickFlickerMeasure shows a progress dialog and starts the command with
 * this view as the callback. commandDone then dismisses the dialog, posts an alert, and posts
 * parseLog, which refills the cells list shared with the adapter. Flings with a large enough
 * horizontal move and speed are passed to the container given by setDiagramContainer, which must
 * be set before any paging or fling.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.customer.CalibriSimpleAdapter;
import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.DiagramContainer;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class NewFlickerDiagram extends RelativeLayout implements UprTelnetClient.TelnetStateHandle, DiagramContainer, 
		GestureDetector.OnGestureListener {
	ProgressDialog ringProgressDialog;
	
	Context vContext;
	private EditText etCamera,etThreshold;
	private TextView vResultString;
	private CheckBox cbResolution;
	private Spinner spPercentage;
	private UprTelnetClient.TelnetStateHandle tsHandle;
	
	List<Map<String, String>> cells = new ArrayList<Map<String,String>>();
	SimpleAdapter adapter;
	/**
	 * Field initializers call getResources() while the object is being built. initYourStuff reads
	 * result_defaults at each title's index, so it needs at least as many entries as
	 * result_titles.
	 */
	final String result_defaults[] = getResources().getStringArray(R.array.flicker_measure_result_defaults);
	/**
	 * parseLog matches a key's position here to the title at the same position in result_titles.
	 */
	final String result_keys[] = getResources().getStringArray(R.array.flicker_measure_result_keys);
	final String result_titles[] = getResources().getStringArray(R.array.flicker_measure_result_titles);
	
	private DiagramContainer myContainer;

	private GestureDetector detector;
	/**
	 * Compared with the absolute fling velocity from GestureDetector, in pixels per second.
	 */
	int minVelocity = 1000; // minimum fling velocity to be considered a swipe
	
	private ListView listView;
	
	public NewFlickerDiagram(Context context) {
		super(context);
		initYourStuff(context);
	}
	
    public NewFlickerDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public NewFlickerDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    public void setDiagramContainer(DiagramContainer dc) {
    	myContainer = dc;
    }

    public void setLogList(LinkedHashMap<String,MK350Log> logs) {
    	invalidate();
    }

    public void setLog(MK350SLog log) {
    }
    
    /**
     * Shared by all three constructors; tsHandle is set to this view so the telnet client reports
     * back through commandDone.
     */
    private void initYourStuff(Context context) {
    	Log.v("Morgan", "New Flicker Diagram initYourStuff");
    	vContext = context;
    	tsHandle = this;
    	detector = new GestureDetector(context, this);
    	
		LayoutParams containerParams1 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

		LayoutInflater factory = (LayoutInflater)context.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
        View myView = factory.inflate(R.layout.newflicker, null);
        View myTitleView = findViewById(R.id.titleItem);
        View myItemView = findViewById(R.id.valueItem);
        FontHelper.applyFont(vContext, myView);
        FontHelper.applyFont(vContext, myTitleView);
        FontHelper.applyFont(vContext, myItemView);
        etCamera = (EditText) myView.findViewById(R.id.cameraFreq);
        etThreshold = (EditText) myView.findViewById(R.id.threshold);
        cbResolution = (CheckBox) myView.findViewById(R.id.chk_resolution);
        spPercentage = (Spinner) myView.findViewById(R.id.spinner_threshold_percentage);
        
		listView = (ListView) myView.findViewById(R.id.listView1);
		// ct advances with each title, so the row for title 0 gets default 0, title 1 gets default
		// 1, and so on.
		int ct = 0;
		for(String title : result_titles){
			Map<String, String> cell = new HashMap<String, String>();
			cell.put("title", title);
			cell.put("value", result_defaults[ct]);
			cells.add(cell);
			ct++;
		}
		// The keys "title" and "value" bind to titleItem and valueItem, and parseLog must write
		// rows with the same keys. The adapter keeps the cells list, so later clears and adds
		// appear after notifyDataSetChanged.
		adapter = new CalibriSimpleAdapter(vContext, cells, R.layout.result_value_cell,
				new String[]{"title","value"}, new int[]{R.id.titleItem, R.id.valueItem});
		listView.setAdapter(adapter);
		    	
    	addView(myView, containerParams1);
    }
    
    void showProgress(Context c)
    {
    	// Indeterminate spinner; the dialog is kept in a field so commandDone can dismiss it.
    	ringProgressDialog = ProgressDialog.show(c, "Flicker measure...", "Measure ...", true);
    }
    
    protected void onClickFlickerMeasure(Context c, View v)
    {
    	String Params = getParamsflicker();
    	Log.v("Magic", "Flicker Measure Params " + Params);
    	showProgress ( c );
    	// tsHandle is this view, so the result comes back through commandDone.
    	UprTelnetClient.triggerFlickerFree(c, tsHandle, Params);
    }
    
    /**
     * Returns "resolution,camera,fraction,threshold": 65535 if the box is checked, else 100000.
     * For example, checked, camera "60", spinner "20%" and threshold "5" give "65535,60,0.2,5",
     * with the last digits of 0.2 depending on double rounding.
     */
    public String getParamsflicker()
    {
    	String Params = "" + (cbResolution.isChecked() ? 65535 : 100000);
    	Params += "," + etCamera.getText().toString();
    	// The "%" is stripped and the number scaled by 0.01; text that is still not a number
    	// throws NumberFormatException.
    	Params += "," + (Float.parseFloat(spPercentage.getSelectedItem().
    			toString().replace("%", "")) * 0.01);
    	Params += "," + etThreshold.getText().toString();
    	Log.v("Magic", "Flicker Measure Params " + Params);
    	return Params;
    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
    }
    

	// ----------------------------------------------------------------------------------------
	//
	// UprTelnetClient.TelnetStateHandle methods.
	//
	// ----------------------------------------------------------------------------------------
	// communication done
	@Override
	public void commandDone(String status, String resultFile) 
	{
		Log.v("Morgan", "commandDone!!!" + status + "/" + resultFile);
		
		// A null status is reported as "OK".
		if(status == null) status = "OK";
	    if(ringProgressDialog != null)
	    	ringProgressDialog.dismiss();
	    showAlert("Flicker commandDone!!!" + status); 
	    
	    // Posted to this view's queue so the file is parsed on the UI thread, where the adapter is
	    // updated. It reads the fixed file name; resultFile is only logged.
	    post(new Runnable() {
	       public void run() {
			   Log.v("Morgan", "get new flicker result!!");
	           parseLog("flickerfreeData.xls");
	       }
	    });
	}

	AlertDialog dlg;
	/**
	 * Builds a non-cancelable alert whose OK button dismisses it through the dlg field.
	 */
	void showCommandAlert(String title)
	{
		AlertDialog.Builder dlgBuilder;
		try {
			// The themed constructor does not exist on older API levels; NoSuchMethodError selects
			// the plain builder instead.
			dlgBuilder = new AlertDialog.Builder(vContext, AlertDialog.THEME_HOLO_DARK);
		}
		catch (java.lang.NoSuchMethodError ex) {
			dlgBuilder = new AlertDialog.Builder(vContext);
		}
		dlgBuilder.setMessage(title);
		dlgBuilder.setCancelable(false);
		dlgBuilder.setPositiveButton ( vContext.getString ( R.string.ok ), new DialogInterface.OnClickListener(){
			 public void onClick(DialogInterface dialog, int whichButton)
	        {
	                dlg.dismiss();
	        }
		}  );
		dlg = dlgBuilder.create();
		dlg.setCancelable(false);
		dlg.show();
	}
	
	// show message
	public void showAlert(final String title)
	{
		// Posting makes the dialog get built on the UI thread, whichever thread calls showAlert.
		post(new Runnable() {
		       public void run() {
		           showCommandAlert(title);
		       }
		    });
	}

	@Override
	public void prePage() {
		myContainer.prePage();
	}

	@Override
	public void nextPage() {
		myContainer.nextPage();
	}
	
    /**
     * Reads the whole result file from the document directory and turns lines whose key is in
     * result_keys into rows. It returns those rows as "title<TAB>value" text, or null after an
     * IOException.
     */
    String parseLog(String logname)
    {
		FileInputStream fin = null;
    	try {
			fin = new FileInputStream( new File(
					UprTelnetClient.getDocumentDir(vContext), logname));
	        // The buffer is sized by available() and filled by a single read call.
	        int length = fin.available();
	        byte [] buffer = new byte[length];
	        fin.read(buffer);     
	        String res = EncodingUtils.getAsciiString(buffer); 
	        
	        String [] array = res.split("\n");
	        String retDetails = new String ();
	 		// Clearing first means the list holds only keys found in the file, in file order; keys
	 		// the file lacks get no row, and a repeated key gets a row each time.
	 		cells.clear();
	 		
	        for ( int i = 0; i < array.length; i ++ )
	        {
	        	// Each line must be "key<TAB>value". A line without a tab, such as a blank or
	        	// header line, is skipped.
	        	String[] arrayData = array[i].split("\t");
	        	if (arrayData.length < 2)
	        		continue;
	        	String key = arrayData[0];
	        	String value = arrayData[1];
	        	// ct ends at the matched key's index, which selects the title at that index.
	        	int ct = 0;
	        	for(String str : result_keys)
	        	{
	        		if(str.equals(key) == false){
	        			ct++;
	        			continue;
	        		}
	        		
	        		// For a listed key containing "Result", a value of 0 becomes PASS and any
	        		// other number, such as 2.5, becomes FAIL. A non-numeric value throws
	        		// NumberFormatException, which the IOException handler does not catch.
	        		if(key.contains("Result")){
	        			if(Float.parseFloat(value) == 0.0f)
	        				value = "PASS";
	        			else 
	        				value = "FAIL";
	        		}
	        		
	        		Map<String, String> cell = new HashMap<String, String>();
					cell.put("title", result_titles[ct]);
					cell.put("value", value);
					
					cells.add(cell);
					// Each row in the returned text ends with "\n\r".
					retDetails += result_titles[ct] + "\t" + value + "\n\r";
					break;
				}
	        }
			adapter.notifyDataSetChanged();
	        
	        return retDetails;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			if(fin != null)
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
    	// Reached only after an IOException has been caught.
    	return null;
    }

	@Override
    public boolean onDown(MotionEvent e) {  
         return false;  
    }

	@Override
    public void onShowPress(MotionEvent e) {  
  
    }

	@Override
    public boolean onSingleTapUp(MotionEvent e) {  
         return false;  
    }  
	
	@Override  
    public boolean onScroll(MotionEvent e1, MotionEvent e2,   
             float distanceX, float distanceY) {  
         return false;  
    }  
  
    @Override  
    public void onLongPress(MotionEvent e) {  
           
    }  
	
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
        if (detector != null) {  
            detector.onTouchEvent(event);  
        }  
        // Returning true keeps later events of the gesture coming to this view, so the detector
        // sees the whole fling.
        return true;  
    }  
	   
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) 
    {
    	float xMove = Math.abs(event1.getRawX() - event2.getRawX());
    	// Integer width/6 is the distance threshold: on a 1080-pixel screen it is 180. A 200-pixel
    	// move at velocityX -1500 calls nextPage, and at +1500 calls prePage.
    	if ( xMove > getResources().getDisplayMetrics().widthPixels / 6 
    			&& Math.abs ( velocityX ) > minVelocity )
    	{
    		if ( velocityX < 0)
    		{
    			myContainer.nextPage();
    		}
    		else
    		{
    			myContainer.prePage();
    		}
    	}
        return false;
    }

}
