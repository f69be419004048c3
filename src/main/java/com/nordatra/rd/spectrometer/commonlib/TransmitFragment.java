/*
 * Builds a dialog that takes two spectral measurements, A and B, over a telnet client, plots them
 * on a diagram and shows their averaged ratio as a percentage. Pressing A or B opens a waiting
 * dialog, records the active slot in the static mode and triggers a measurement. setData is then
 * called to close the waiting dialog, parse the result file into that slot's log and refresh the
 * label and chart. createDialog must run first, because setData uses transmitDiagram and finds the
 * label through the IDs set there.
 */
package com.nordatra.rd.spectrometer.commonlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.diagram.singleXY.TransmitDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.apache.http.util.EncodingUtils;

public class TransmitFragment extends BasicDialog{
	UprTelnetClient.TelnetStateHandle tsHandle;
	/**
	 * Only read here, as the label's starting text, so the label starts at 0.00% until setData
	 * runs.
	 */
	static float transmitValue = 0.0f;
	private TransmitDiagram transmitDiagram;
	AlertDialog cmd_dlg;
	ProgressDialog ringProgressDialog;
	/**
	 * Static, so it is shared by every instance; the constructor resets it to A.
	 */
	static int mode = 0;	// 0 --> A, 1--> B
	static final int ID_TRANSMIT_UI_LAYOUT = 12355;
	static final int ID_TRANSMIT_LAYOUT = 12357;
	static final int ID_TRANSMIT_TEXTVIEW = 12358;
	static final int ID_TRANSMIT_DIAGRAM = 12359;
	static final int ID_TRANSMIT_SCROLLVIEW = 12356;
	
	//Refresh data
	public void setData() {
		// The percent pattern multiplies by 100, so 0.8534 is shown as 85.34%.
		DecimalFormat df = new DecimalFormat("0.00%");
		// Closes the waiting dialog that the A or B button opened through showMsgAlert.
		if (cmd_dlg != null)
			cmd_dlg.dismiss();
		
		// Both slots read the same file name, so each measurement fills only the log of the slot
		// that was active when it was triggered.
		if (mode==0) {
			parseLog("wifiSD.XLS", transmitDiagram.MKLogA);
			Log.v("Magic", "MKLogA.rawNM = " + transmitDiagram.MKLogA.rawNM);
			Log.v("Magic", "MKLogA.startWL = " + transmitDiagram.MKLogA.startWL);
		} else {
			parseLog("wifiSD.XLS", transmitDiagram.MKLogB);
			Log.v("Magic", "MKLogB.rawNM = " + transmitDiagram.MKLogB.rawNM);
			Log.v("Magic", "MKLogB.startWL = " + transmitDiagram.MKLogB.startWL);
		}
		
		// Walks down the view tree through the IDs assigned in createDialog.
		LinearLayout transmitUILayout_t = (LinearLayout) aDlg.findViewById(ID_TRANSMIT_UI_LAYOUT);
		LinearLayout transmitLayout_t =(LinearLayout)transmitUILayout_t.findViewById(ID_TRANSMIT_LAYOUT);
		TextView lbTransmitResult_t = (TextView)transmitLayout_t.findViewById(ID_TRANSMIT_TEXTVIEW);
		lbTransmitResult_t.setText(df.format(calcuTansmit()));

		transmitDiagram.invalidate();  // Draw MKLog on diagram
	}
	/**
	 * Reads the whole file from the document directory in one read sized by available(), converts
	 * it to ASCII and passes it to parseFile. On an IOException the trace is printed and parseFile
	 * is not reached, so the log keeps its earlier data.
	 */
	void parseLog(String logname, MK350Log myLog) {
		InputStream inStream = null; 
		try {
			inStream = new FileInputStream(new File(
						UprTelnetClient.getDocumentDir(context), logname)); 

			 int res=inStream.available(); 
			 byte[] by=new byte[res]; 
			 inStream.read(by); 
			 String re = EncodingUtils.getAsciiString(by); 
			 myLog.parseFile(logname, re);
		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Averages, index by index, B times its lumbdaPV divided by A times its lumbdaPV. It returns 0
	 * unless both logs hold data. B must have at least as many entries as A, since it is read with
	 * A's index. Example: A = 2, 4 and B = 1, 4 with both factors 1 give ratios 0.5 and 1.0, so
	 * the result is 0.75.
	 */
	private double calcuTansmit() {
		int count = 0;
		double transmit = 0.0f;
		
		if (transmitDiagram.MKLogA.rawNM.size()>0 && transmitDiagram.MKLogB.rawNM.size()>0) {
			for (int i = 0; i < transmitDiagram.MKLogA.rawNM.size(); i++) {
				double under = Float.parseFloat(transmitDiagram.MKLogA.rawNM.get(i)) * transmitDiagram.MKLogA.lumbdaPV;
				// A zero denominator adds 0 but still counts toward the average.
				if (under == 0.0) {
					transmit += 0.0;
				} else {
					double temp = Float.parseFloat(transmitDiagram.MKLogB.rawNM.get(i)) * transmitDiagram.MKLogB.lumbdaPV/ under;
					// Capped so that a point where B exceeds A counts as 100%.
					if (temp>1.0) temp = 1.0;
					transmit = transmit + temp;
				}	
				count++;
			}	
			
			transmit = transmit / count;	
		}	
		return transmit;
	}
	
	public TransmitFragment(Activity caller, UprTelnetClient.TelnetStateHandle tsHdlr) {
		super(caller);
		tsHandle = tsHdlr;
		mode = 0;  //A mode 
	}
	
	/**
	 * Shows a spinner dialog the user cannot dismiss with back or an outside tap. It is kept in
	 * cmd_dlg so that setData can dismiss it; the Cancel button only closes it.
	 */
	void showMsgAlert(String title, String msg) {
		cmd_dlg = getDialgBuilder()
			.setIcon(R.drawable.ic_launcher)
			.setTitle(title)
			.setMessage(msg)
			.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(
					DialogInterface dialog,
					int whichButton) {
				
				}
			})
			.create();
			
		ProgressBar progressbar = new ProgressBar(context);
		RelativeLayout rl = new RelativeLayout(context); 
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(progressbar, rlp);
		cmd_dlg.setView(rl);
		cmd_dlg.setCancelable(false);
		cmd_dlg.show();
     }
	
	@Override
	public AlertDialog createDialog() {
		// Layout is one horizontal row of A button, B button and result label, placed above the
		// diagram in a vertical container.
		AlertDialog aDlg = getDialgBuilder()
		.setIcon(R.drawable.ic_launcher)
		.setTitle(context.getString(R.string.transmit))
		.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(
				DialogInterface dialog,
				int whichButton) {
			
			}
		})
		.create();
		
		transmitDiagram =  new TransmitDiagram(context);
		transmitDiagram.setId(ID_TRANSMIT_DIAGRAM);
		transmitDiagram.setGridDensity(10);
				
		DecimalFormat df = new DecimalFormat("0.00%");
		//Top Layout
		LinearLayout transmitLayout = new LinearLayout(context);
		transmitLayout.setOrientation(LinearLayout.HORIZONTAL);
		transmitLayout.setId(ID_TRANSMIT_LAYOUT);
		Button transmitABtn = new Button(context);
		transmitABtn.setText("A");
		transmitABtn.setTextColor(Color.WHITE);
		transmitABtn.setBackgroundResource(R.drawable.redbutton);
		transmitABtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Shows the waiting dialog before mode is set and the measurement starts, so it is
				// already up when the result arrives.
				showMsgAlert(context.getString(R.string.transmit), context.getString(R.string.measurement)+"...");
				mode = 0;
				UprTelnetClient.triggerMeasurement(context, tsHandle);
			}	
		});
		transmitLayout.addView(transmitABtn);
		
		Button transmitBBtn = new Button(context);
		transmitBBtn.setText("B");
		transmitBBtn.setTextColor(Color.WHITE);
		transmitBBtn.setBackgroundResource(R.drawable.greenbutton);
		transmitBBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showMsgAlert(context.getString(R.string.transmit), context.getString(R.string.measurement)+"...");
				mode = 1;
				UprTelnetClient.triggerMeasurement(context, tsHandle);
			}		
		});
		transmitLayout.addView(transmitBBtn);
		
		TextView lbTransmitResult = new TextView(context);
		lbTransmitResult.setText(df.format(transmitValue));
		lbTransmitResult.setTextAppearance(context, android.R.style.TextAppearance_Large);
		lbTransmitResult.setTextColor(Color.WHITE);
		lbTransmitResult.setPadding(0,10,0,0);
		lbTransmitResult.setId(ID_TRANSMIT_TEXTVIEW);
		transmitLayout.addView(lbTransmitResult);
		
		LinearLayout transmitUILayout = new LinearLayout(context);
		transmitUILayout.setOrientation(LinearLayout.VERTICAL);
		transmitUILayout.addView(transmitLayout);
		transmitUILayout.setId(ID_TRANSMIT_UI_LAYOUT);
		RelativeLayout.LayoutParams diagramParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		diagramParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		diagramParams.addRule(RelativeLayout.BELOW,ID_TRANSMIT_SCROLLVIEW);
		transmitUILayout.addView(transmitDiagram, diagramParams);
		
		aDlg.setView(transmitUILayout);
		// Can only be closed with its Cancel button.
		aDlg.setCancelable(false);
		return aDlg;
	}
}
