/*
 * Builds a panel with an A button, a B button, a percentage label and a TransmitDiagram, and
 * computes a transmission ratio from two measurements. Pressing A or B opens a modal wait dialog,
 * records which slot is being filled in the static mode field and asks UprTelnetClient to run a
 * measurement, passing this view as the callback handler. When commandDone arrives, setData is
 * posted to the UI thread. It closes the dialog, parses wifiSD.XLS into MKLogA or MKLogB according
 * to mode, recomputes the ratio and redraws the diagram. Page events from the diagram are
 * forwarded to the outer DiagramContainer.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.diagram.DiagramContainer;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.apache.http.util.EncodingUtils;

/** transmit ui
 * 
 *
 */
public class TransmitUI extends RelativeLayout implements UprTelnetClient.TelnetStateHandle, DiagramContainer 
{
	/**
	 * View ids given to the built widgets so setData can find the layout and the label again with
	 * findViewById.
	 */
	final static int ID_TRANSMIT_UI_LAYOUT = 12355;
	final static int ID_TRANSMIT_SCROLLVIEW = 12356;
	final static int ID_TRANSMIT_LAYOUT = 12357;
	final static int ID_TRANSMIT_TEXTVIEW = 12358;
	final static int ID_TRANSMIT_DIAGRAM = 12359;
	
	
	/**
	 * Static, so it is shared by every TransmitUI; the button handlers set it before the
	 * measurement starts, and setData reads it later to choose which log receives the result.
	 */
	static int mode = 0;	// mode : A=0, B=1
	/**
	 * Only read once, to fill the label's initial text, which therefore reads 0.00%.
	 */
	static float transmitValue = 0.0f;
	private TransmitDiagram transmitDiagram;
	/**
	 * Only assigned by showProgress; commandDone dismisses it when it is present.
	 */
	ProgressDialog ringProgressDialog;
	private DiagramContainer myContainer;
	/**
	 * Holds this view as the telnet callback so the anonymous click listeners can pass it to
	 * triggerMeasurement.
	 */
	UprTelnetClient.TelnetStateHandle tsHandle;
	/**
	 * The wait dialog opened by showCommandAlert; it is not cancelable, so it closes only through
	 * its OK button or the dismiss in setData.
	 */
	AlertDialog cmd_dlg; 
	Context vContext;
	private void checkTransmitContain()
	{
		
	}
	
	/**
	 *  AlertDialog페지를 close하고 Parse하여 mode값에 따라 Transmission값을 계산한다.
	 */
	public void setData()
	{
		DecimalFormat df = new DecimalFormat("0.00%");	

		// Null when no measurement dialog has been shown yet.
		if(cmd_dlg != null)
			cmd_dlg.dismiss();
		
		// Both branches parse the same file name; the result goes only into the log selected by
		// mode, and the other log keeps its earlier data.
		if(mode == 0)
		{			
			parseLog("wifiSD.XLS",transmitDiagram.MKLogA);
			Log.v("Magic","MKLogA.rawNM = "+transmitDiagram.MKLogA.rawNM);
			Log.v("Magic","MKLogA.startWL = "+transmitDiagram.MKLogA.startWL);
		}
		else
		{
			parseLog("wifiSD.XLS",transmitDiagram.MKLogB);
			Log.v("Magic","MKLogB.rawNM = "+transmitDiagram.MKLogB.rawNM);
			Log.v("Magic","MKLogB.startWL = "+transmitDiagram.MKLogB.startWL);
		}
		// The label is reached through the two nested layouts built in initYourStuff, using their
		// ids.
		LinearLayout transmitUILayout = (LinearLayout)findViewById(ID_TRANSMIT_UI_LAYOUT);
		LinearLayout transmitLayout = (LinearLayout)transmitUILayout.findViewById(ID_TRANSMIT_LAYOUT);
		TextView lbTransmitResult_t = (TextView)transmitLayout.findViewById(ID_TRANSMIT_TEXTVIEW);
		// The ratio is shown with two decimals as a percentage, for example 0.75 becomes 75.00%.
		lbTransmitResult_t.setText(df.format(calcuTansmit()));

		transmitDiagram.invalidate();
	}
	
	/**
	 *  transmission값을 계산한다.
	 */
	private double calcuTansmit()
	{
		int i = 0;
		double per =0;
		// Returns 0 until both A and B have parsed data.
		if(transmitDiagram.MKLogA.rawNM.size() > 0 && transmitDiagram.MKLogB.rawNM.size() > 0)
		{
			// For each index of A's rawNM list, both readings are scaled by their log's lumbdaPV
			// and B is divided by A; each ratio is capped at 1.
			for(i=0;i<transmitDiagram.MKLogA.rawNM.size();i++)
			{
				double under = Float.parseFloat(transmitDiagram.MKLogA.rawNM.get(i))*transmitDiagram.MKLogA.lumbdaPV;
				// A zero A reading adds nothing but still counts in the divisor i below, which
				// lowers the mean.
				if(under == 0)
				{
					per += 0;
				}
				else
				{
					double temp = Float.parseFloat(transmitDiagram.MKLogB.rawNM.get(i))*transmitDiagram.MKLogB.lumbdaPV;
					temp = temp/under;
					if(temp >1)
						temp = 1;
					per += temp;
				}
			}
			// i equals A's size here. Example: A readings 2 and 4, B readings 1 and 8, both with
			// lumbdaPV 1, give ratios 0.5 and 2, which is capped to 1, so per = 1.5 / 2 = 0.75.
			per = per/i;
		}

		return per;
	}

	
	/**
	 * UI에서 로그 변경사항을 보는 method
	 */
	public void setLog() 
	{
		// checkTransmitContain has an empty body, so this only requests a redraw of this view.
		checkTransmitContain();
		invalidate();
	}
	
    public TransmitUI(Context context,AttributeSet attrs){
        super(context, attrs);
        initYourStuff(context);
    }

    public TransmitUI(Context context) {
        super(context);
        initYourStuff(context);
    }

    /**
     * Builds the whole view tree once; both constructors call it.
     */
    private void initYourStuff(final Context context) 
    {
    	vContext = context;
    	tsHandle = this;
    	transmitDiagram = new TransmitDiagram(context);
    	transmitDiagram.setId(ID_TRANSMIT_DIAGRAM);
    	transmitDiagram.gridDensity = 10;
    	DecimalFormat df = new DecimalFormat("0.00%");	

		LinearLayout transmitLayout = new LinearLayout(context);
		// The A and B buttons and the result text sit in one row.
		transmitLayout.setOrientation(LinearLayout.HORIZONTAL);
		transmitLayout.setId(ID_TRANSMIT_LAYOUT);
            
	    // A button
		Button transmitABtn = new Button(context);
		transmitABtn.setText("A");
    	transmitABtn.setTextColor(Color.WHITE);
    	transmitABtn.setBackgroundResource(R.drawable.redbutton);
    	transmitABtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{	
				showCommandAlert(context.getString(R.string.measurement)+"...");	// alert dialog show showCommandAlert
				// mode must be set before triggerMeasurement, because setData reads it when the
				// result arrives in order to pick MKLogA.
				mode = 0;
				UprTelnetClient.triggerMeasurement(context,tsHandle);
			}
		});
    	transmitLayout.addView(transmitABtn);
	    
    	// B button
    	Button transmitBBtn = new Button(context);
    	transmitBBtn.setText("B");
    	transmitBBtn.setTextColor(Color.WHITE);
    	transmitBBtn.setBackgroundResource(R.drawable.greenbutton);
    	transmitBBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				showCommandAlert(context.getString(R.string.measurement)+"...");
				// Same flow as A, but mode 1 sends the parsed result to MKLogB.
				mode = 1;
				UprTelnetClient.triggerMeasurement(context,tsHandle);
			}
		});
    	transmitLayout.addView(transmitBBtn);
    	
    	// Result
    	TextView lbTransmitResult = new TextView(context);
    	lbTransmitResult.setText(df.format(transmitValue));
    	lbTransmitResult.setTextAppearance(context, android.R.style.TextAppearance_Large);
    	lbTransmitResult.setTextColor(Color.WHITE);
    	lbTransmitResult.setPadding(0, 10, 0, 0);
    	lbTransmitResult.setId(ID_TRANSMIT_TEXTVIEW);
    	transmitLayout.addView(lbTransmitResult);
    	
	    // 整體 layout
        LinearLayout transmitUILayout = new LinearLayout(context);
        // The button row sits above the diagram.
        transmitUILayout.setOrientation(LinearLayout.VERTICAL);
        transmitUILayout.addView(transmitLayout);
        transmitUILayout.setId(ID_TRANSMIT_UI_LAYOUT);
            
        LayoutParams diagramParams = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        diagramParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        diagramParams.addRule(RelativeLayout.BELOW, ID_TRANSMIT_SCROLLVIEW);
        // The diagram goes below the button row inside the vertical layout.
        transmitUILayout.addView(transmitDiagram,diagramParams);
        
        addView(transmitUILayout);
    }
    
    @Override
    public void setVisibility(int visibility)
    {
    	super.setVisibility(visibility);

    	// Redraws the diagram whenever the panel becomes visible, so the latest parsed logs are
    	// drawn.
    	if(visibility==View.VISIBLE)
    	{
    		transmitDiagram.invalidate();
    	}
    }
    
   @Override
	 protected void onDraw(android.graphics.Canvas canvas)
	 {
    	super.onDraw(canvas);
	 };
	 
	 @Override
	 public void invalidate()
	 {
		 super.invalidate();
	 }

	// For this DiagramContainer, it should response to the event from DiagramDrawingPanel
	// then response to DiagramContainer
	public void setDiagramContainer(DiagramContainer dc) 
	{
		// Must be called before prePage or nextPage, which forward to this container.
		this.myContainer = dc;
		
		// put it to the chart object
		this.transmitDiagram.setDiagramContainer(this);
	}

	// If received an event from DiagramDrawingPanel about prePage
	// then call prePage in DiagramContainer
	public void prePage() 
	{
		this.myContainer.prePage();
	}

	// If received an event from DiagramDrawingPanel about nextPage
	// then call nextPage in DiagramContainer
	public void nextPage() 
	{
		this.myContainer.nextPage();
	}
	
	/** telnet ok handler
	 * @param status
	 * @param resultFile
	 */
	@Override
	public void commandDone(String status, String resultFile) 
	{
		// status and resultFile are only logged; setData always reads wifiSD.XLS.
		Log.v("Janice","TransmitUI commandDone!!!"+status+"/"+resultFile);
		if(ringProgressDialog != null)
			ringProgressDialog.dismiss();
		
		// post runs setData on the view's UI thread, which it needs because it touches dialogs and
		// views.
		post(new Runnable() {
			public void run() {
				setData();					// command result
			}
		});
	}
	
	/**
	 * Reads the named file from UprTelnetClient's document directory into a byte array, decodes it
	 * as ASCII and hands the text to the given log's parseFile. An IOException is printed and
	 * swallowed, so the log keeps its previous contents.
	 */
	void parseLog(String logname, MK350Log myLog)
	{
		InputStream fileIS = null;
		try
		{
			fileIS = new FileInputStream(new File(UprTelnetClient.getDocumentDir(this.vContext), logname));
			// The buffer is sized from available(), and a single read call fills it.
			int res = fileIS.available();
			byte [] bytes = new byte[res];
			fileIS.read(bytes);
			
			String content  = EncodingUtils.getAsciiString(bytes);
			myLog.parseFile(logname, content);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally 
		{
				// close runs whether or not the read failed; a failure to close is also only
				// printed.
				if (fileIS != null) {
					try {
						fileIS.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
		}
	}
	
	void showProgress(Context c)
	{
        // Shows an indeterminate progress dialog and keeps it in ringProgressDialog for
        // commandDone to dismiss.
        ringProgressDialog = ProgressDialog.show(c, "Transmit Update...", "Update ...", true);
	}
	
	/** 显示command执行出来的结果视窗
	 * @param title
	 */
	@SuppressLint("NewApi")
	void showCommandAlert(String title) 
	{
		AlertDialog.Builder dlgBuilder;
		try
		{
			// fall back to the plain builder when the themed constructor is missing
			dlgBuilder = new AlertDialog.Builder(vContext,AlertDialog.THEME_HOLO_DARK);
		}
		catch(NoSuchMethodError e) 
		{
			dlgBuilder = new AlertDialog.Builder(vContext);
		}

		dlgBuilder.setMessage(title);
		dlgBuilder.setCancelable(false);
		dlgBuilder.setPositiveButton(vContext.getString(R.string.ok), new DialogInterface.OnClickListener() 
		{	
			public void onClick(DialogInterface dialog,int whichButton){
				cmd_dlg.dismiss();
			}
		});
		cmd_dlg = dlgBuilder.create();
		
	      // A centered indeterminate ProgressBar becomes the dialog's custom view beneath the
	      // message.
	      ProgressBar progressbar= new ProgressBar(vContext);
	      RelativeLayout rl = new RelativeLayout(vContext);
	      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	      rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
	      rl.addView(progressbar, rlp);

	      cmd_dlg.setView(rl);
	      cmd_dlg.setCancelable(false);
		
		cmd_dlg.show();
	}
	
	/* 
	 * Shows the command alert on the UI thread
	 */
	@Override
	public void showAlert(final String title) 
	{
		// post lets callers on any thread open the dialog, because showCommandAlert builds views
		// and must run on the UI thread.
		post(new Runnable() {
			public void run() 
			{
				showCommandAlert(title);
				
			}
		});
	}
}
