/*
 * Shows a CIE 1931 chromaticity diagram overlaid with bin polygons (BIN mode) or MacAdam ellipses
 * (SDCM mode) and reports which region the current measurement falls in. A log passed to setLog
 * goes to the inner CIE1931Diagram. checkBinContain then tests the log's x,y against the regions,
 * writes the result text, and sets the plotted range, grid density and zoom flag. Tapping the
 * result text toggles enableBinControl, which swaps the mode spinner for a per-bin spinner whose
 * selection zooms to one region. The refresh button starts a telnet bin update; its completion in
 * commandDone reloads the regions through readBinFile.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.diagram.BinPolygon;
import com.nordatra.rd.spectrometer.commonlib.diagram.DiagramContainer;
import com.nordatra.rd.spectrometer.commonlib.diagram.MacAdamEllipse;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class BinDiagram extends RelativeLayout implements UprTelnetClient.TelnetStateHandle,	DiagramContainer{
	static final int ID_C1931 = 0x3039;
	static final int ID_BIN_AREA_TEXT = 0x303A;
	static final int ID_BIN_REFRESH_TEXT = 0x303B;
	static final int ID_SPIN = 0x303C;
	static final int ID_MODE_SPIN = 0x303D;
	static final int ID_MODE_REFRESH_LAYOUT = 0x303E;
	static final int ID_BIN_TITLE = 0x303F;
	private CIE1931Diagram c1931;
	TextView binAreaText;
	TextView binRefreshButton;
	TextView binTitleText;
	/**
	 * Static, so one toggle state is shared by every BinDiagram instance, and a newly built
	 * instance starts in whatever state an earlier one left.
	 */
	static boolean enableBinControl= false;
	ProgressDialog ringProgressDialog;
	ArrayList<BinPolygon> polygons;
	BinPolygon polysBound;
	ArrayList<MacAdamEllipse> ellips;

	private Spinner binSpin;
	private Spinner modeSpin;
	Context vContext;
	private DiagramContainer myContainer;	
	static final float BIN_RECT_BUFX_M2 = (float)0.02;
	/**
	 * Padding in xy units, used for ellipse bounds, which are RectF values already in chromaticity
	 * coordinates.
	 */
	static final float BIN_RECT_BUF_M = (float)0.01;
	/**
	 * Padding in polygon bound units, which adjustCIE1931Bound divides by 10000, so 100 here is
	 * also 0.01 in xy.
	 */
	static final float BIN_RECT_BUF = 100;
	static final float BIN_RECT_BUFX2 = 200;
	/**
	 * Does nothing without a log. Otherwise it updates the result text and, depending on
	 * enableBinControl, either zooms to the first region with a fine grid and zooming disabled, or
	 * shows the bound of all regions with a coarse grid and zooming enabled.
	 */
	private void checkBinContain(){
		MK350Log mklog = c1931.getLog();	
		if(mklog != null)	{
			// mode 0 is BIN, otherwise SDCM
			if( c1931.getCurrentBlock().getMode() == 0)	{
				BinPolygon bp = getContainPolygon(mklog.x, mklog.y);	
				binAreaText.setText((bp==null)?"Outside Bin Areas":"Inside "+ bp.name);			
				binAreaText.setBackgroundColor((bp == null) ? Color.RED :Color.BLACK) ;
				// The count is one past the last bin index, the same value setDiagramBySpin treats
				// as the "All" entry, so every region is drawn.
				c1931.getCurrentBlock().showBinIndex = c1931.getCurrentBlock().getCount();

				if(enableBinControl)	{
					if(bp != null)	{
						// Linear scan for the adapter entry equal to the containing region's name;
						// if several entries match, the last one is selected.
						for(int i = 0; i< binSpin.getAdapter().getCount(); i++)	{
							if(binSpin.getAdapter().getItem(i).equals(bp.name))	{
								binSpin.setSelection(i);
							}
						}
					}
					adjustCIE1931Bound(polygons.get(0));
					c1931.gridDensity = 80;
					c1931.zoomInOutEnableFlag = false;
				}	else	 {			
					adjustCIE1931Bound(polysBound);
					c1931.gridDensity = 20;
					c1931.zoomInOutEnableFlag = true;
				}				
			}	else	{
				MacAdamEllipse bp = getContainEllipse(mklog.x, mklog.y);
				// One decimal place, so an SDCM of 2.34 is shown as "SDCM: 2.3".
				String sdcm = String.format("SDCM: %.1f", c1931.getCurrentBlock().getSDCM(mklog.x, mklog.y));
				int  sdcmIndex = c1931.getCurrentBlock().getSDCMIndex();
				// The ellipse at the block's SDCM index supplies the name, to which "K" is
				// appended.
				binAreaText.setText(sdcm +" "+c1931.getCurrentBlock().getEllipses().get(sdcmIndex).getName()+"K");				
				binAreaText.setBackgroundColor(Color.BLACK) ;
				c1931.getCurrentBlock().showBinIndex = c1931.getCurrentBlock().getCount();

				if(enableBinControl)	{
					if(bp != null)	{
						for(int i = 0; i< binSpin.getAdapter().getCount(); i++)	{
							if(binSpin.getAdapter().getItem(i).equals(bp.getName()))	{
								binSpin.setSelection(i);
							}
						}
					}
					// Guards against an empty ellipse list, in which case the previous range is
					// kept.
					if(ellips.size()>0)
						adjustCIE1931Bound(ellips.get(0));
					c1931.gridDensity = 80;
					c1931.zoomInOutEnableFlag = false;
				}	else	 {			
					adjustCIE1931Bound(polysBound);
					c1931.gridDensity = 20;
					c1931.zoomInOutEnableFlag = true;
				}				
			}						
		}	
	}
	
	public void setLog(MK350Log l){
		// A new log always starts with bin control off and the bin spinner removed, so
		// checkBinContain falls back to the whole-bound view.
		enableBinControl = false;
		removeSpin();
		c1931.setLog(l);
		checkBinContain();
		invalidate();
	}

	public void setLogList(LinkedHashMap<String, MK350Log> list){		
		c1931.setLogList(list);		
		invalidate();
	}


	public BinDiagram(Context context, AttributeSet attrs) {
		super(context, attrs);
		initYourStuff(context);
	}

	public BinDiagram(Context context) {
		super(context);
		initYourStuff(context);		
	}
	
	/**
	 * Pads the polygon's integer bound by BIN_RECT_BUF on each side and scales by 1/10000. For
	 * example, left 3000 and bottom 3200 become 2900 and 3100, giving a lower corner of (0.29,
	 * 0.31). Bottom is decreased and top increased, so top holds the larger y.
	 */
	void adjustCIE1931Bound(BinPolygon bpn){
		Rect r= bpn.getBounds();
		r.left -= BIN_RECT_BUF;
		r.right += BIN_RECT_BUF;
		r.bottom -= BIN_RECT_BUF;
		r.top+= BIN_RECT_BUF;
		c1931.setDiagramRange(new PointF(r.left/10000f, r.bottom/10000f), new PointF(r.right/10000f, r.top/10000f));	
	}
	/**
	 * Same padding for an ellipse, but the bound is already in xy units, so no scaling is applied.
	 */
	void adjustCIE1931Bound(MacAdamEllipse bpn){
		RectF r= bpn.getBounds();
		r.left -= BIN_RECT_BUF_M;
		r.right += BIN_RECT_BUF_M;
		r.bottom -= BIN_RECT_BUF_M;
		r.top+= BIN_RECT_BUF_M;
		c1931.setDiagramRange(new PointF(r.left/1f, r.bottom/1f), new PointF(r.right/1f, r.top/1f));	
	}		
	/**
	 * Builds the child views in code. The diagram is at the top above the title, the title sits
	 * above the result text, and the result text is at the bottom. A top strip holds the refresh
	 * button and the spinners.
	 */
	private void initYourStuff(final Context context) {  	
		vContext = context;
		//configure diagram__________________________________________________________________
		c1931 = new CIE1931Diagram(context);
		c1931.setId(ID_C1931);
		c1931.drawBackgroundFlag = false;
		c1931.drawFlag_Plankian = false;
		c1931.drawFlag_Bin = true;
		c1931.gridDensity = 20;

		//configure layouts________________________________________________________________
		RelativeLayout.LayoutParams containerParams1 = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		final RelativeLayout containerLayout1 = new RelativeLayout(this.getContext());
		containerParams1.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
		containerLayout1.setId(ID_MODE_REFRESH_LAYOUT);
		boolean showbinrefresh= true;
		RelativeLayout.LayoutParams diagramParams =new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	
		diagramParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// RelativeLayout resolves these ID rules at layout time, so they may name views that are
		// added later.
		if (showbinrefresh) 
			diagramParams.addRule(RelativeLayout.ABOVE, ID_BIN_TITLE);
		else
			diagramParams.addRule(RelativeLayout.ABOVE, ID_BIN_AREA_TEXT);
		addView(c1931, diagramParams);
		//refresh button_______________________________________________________________________
		if (showbinrefresh) 
		{
			binRefreshButton = new TextView(context);
			binRefreshButton.setId(ID_BIN_REFRESH_TEXT);
			binRefreshButton.setBackgroundColor(Color.argb(128, 255, 0, 0));	
			binRefreshButton.setText("Refresh");
			binRefreshButton.setTextColor(Color.WHITE);
			binRefreshButton.setTextSize(18);	
			binRefreshButton.setGravity(Gravity.CENTER);
			RelativeLayout.LayoutParams rll3=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rll3.addRule(RelativeLayout.ALIGN_LEFT);	

			containerLayout1.addView(binRefreshButton,rll3);

			binRefreshButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickRefreshBin(context, v);			
				}

			});
			// title ________________________________________________
			binTitleText = new TextView(context);
			binTitleText.setId(ID_BIN_TITLE);
			binTitleText.setBackgroundColor(Color.argb(128, 255, 0, 0));	
			binTitleText.setText("title");
			binTitleText.setTextColor(Color.WHITE);
			binTitleText.setTextSize(18);	
			binTitleText.setGravity(Gravity.RIGHT);
			RelativeLayout.LayoutParams rll4=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rll4.addRule(RelativeLayout.ABOVE, ID_BIN_AREA_TEXT);
			addView(binTitleText,rll4);			
		}
		// bin area ____________________________________________________
		binAreaText = new TextView(context);
		binAreaText.setId(ID_BIN_AREA_TEXT);
		binAreaText.setBackgroundColor(Color.argb(128, 255, 0, 0));	
		binAreaText.setText("Value");
		binAreaText.setTextColor(Color.YELLOW);
		binAreaText.setTextSize(24);	
		binAreaText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams rll2=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rll2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(binAreaText, rll2);
		// Clicking the result text toggles bin control and passes the top strip so the bin spinner
		// can be added to it.
		findViewById(ID_BIN_AREA_TEXT).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickEnableBinControl(context, v,containerLayout1);
			}

		});
		// Must run after binTitleText exists, because setPolygons writes the title text.
		setPolygons();
		addModeSpin(context,containerLayout1);
		// Because the flag is static, construction can start with bin control already on and
		// immediately add the bin spinner.
		if(enableBinControl ){
			addSpin(context,containerLayout1);
			// adjust CIE 1931 bound_________________________________________
			if ( c1931.getCurrentBlock().getMode()== 0)
			adjustCIE1931Bound(polygons.get(0));
		else
			adjustCIE1931Bound(ellips.get(0));
			c1931.gridDensity = 80;
		}
		if(!enableBinControl){
			c1931.gridDensity = 20;
		}
		// Added after the diagram, so the strip and its spinners are drawn over it.
		addView(containerLayout1, containerParams1);
	}
	
	/**
	 * Removes the bin spinner if present and shows the mode spinner again, which addSpin had
	 * hidden.
	 */
	protected void removeSpin(){
		View myView = findViewById(ID_SPIN);
		if (myView!= null)
		{
			ViewGroup parent = (ViewGroup) myView.getParent();
			parent.removeView(myView); 
		}
		// modeSpin is created in initYourStuff, before any call that reaches here.
		modeSpin.setVisibility(VISIBLE);
		c1931.invalidate();
	}
	
	protected void removeModeSpin(){
		View myView = findViewById(ID_MODE_SPIN);
		if (myView!= null)
		{
			ViewGroup parent = (ViewGroup) myView.getParent();
			parent.removeView(myView); 
		}
		c1931.invalidate();
	}	
	
	/**
	 * Creates a fresh bin spinner each time and hides the mode spinner, because both are centred
	 * in the same strip.
	 */
	protected void addSpin(Context context,final RelativeLayout containerLayout1){

		binSpin = new Spinner(context);
		binSpin.setId(ID_SPIN);
		if(modeSpin!= null)
			modeSpin.setVisibility(INVISIBLE);
		String[] binNames ;
		int mode = c1931.getCurrentBlock().getMode();
		if(  mode== 0)	{
			ArrayList<BinPolygon> bins = c1931.getCurrentBlock().getBins();
			// One extra slot at the end: "All" in BIN mode, or the block's bin title in SDCM mode.
			// With 3 bins, positions 0–2 are bins and position 3 is the extra entry.
			binNames = new String[bins.size()+1];
			int i;
			for( i=0; i<bins.size(); i++){
				binNames[i]=bins.get(i).name;
			}
			binNames[i]="All";		
		}
		else{
			ArrayList<MacAdamEllipse> bins = c1931.getCurrentBlock().getEllipses();
			binNames = new String[bins.size()+1];
			int i;
			for( i=0; i<bins.size(); i++){
				binNames[i]=bins.get(i).getName();
			}
			binNames[i]=c1931.getCurrentBlock().binTitle;
		}

		ArrayAdapter<String> binNameAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,binNames); 
		binSpin.setAdapter(binNameAdapter);	
		binSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				setDiagramBySpin(position);
			}	
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		containerLayout1.addView(binSpin,rlp);	
	}
	/**
	 * A position below the bin count zooms to that polygon or ellipse with grid 80. The extra last
	 * entry (position == count) shows the overall bound with grid 20. With no bins, the method
	 * only redraws.
	 */
	private void setDiagramBySpin(int position) {
		if(c1931.getCurrentBlock().getCount() >0){
			if( position< c1931.getCurrentBlock().getCount() ){
				c1931.gridDensity = 80;
				if ( c1931.getCurrentBlock().getMode()== 0)
				adjustCIE1931Bound(polygons.get(position));
				else
					adjustCIE1931Bound(ellips.get(position));
			}
			else{
				c1931.gridDensity = 20;
				adjustCIE1931Bound(polysBound);
			}
			// Resets the view transform so the new range is shown without leftover zoom or pan.
			c1931.resetMatrix();
			// Stores the spinner position so the diagram knows which region to show, with the
			// count meaning all.
			c1931.getCurrentBlock().showBinIndex= position;
		}
		c1931.invalidate();
	}	
	protected void addModeSpin(Context context,final RelativeLayout containerLayout1){
		// Created only once; later calls leave the existing spinner and its strip untouched.
		if(modeSpin == null ){
			modeSpin = new Spinner(context);
			modeSpin.setId(ID_MODE_SPIN);

			ArrayAdapter<String> modeList = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,new String[]{"BIN","SDCM"}); 
			modeSpin.setAdapter(modeList);	
			modeSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					Log.v("Morgan", "adjustCIE1931Bound mode select "+position);
					if(position==0 )
						c1931.getCurrentBlock().setMode(0);
					else
						c1931.getCurrentBlock().setMode(1);
					// Switching mode resets to the whole bound and the show-all index, then
					// re-evaluates the log under the new mode.
					if(c1931.getCurrentBlock().getCount() >0){
							c1931.gridDensity = 20;
							adjustCIE1931Bound(polysBound);
						c1931.resetMatrix();
						c1931.getCurrentBlock().showBinIndex= c1931.getCurrentBlock().getCount();
					}
					checkBinContain();
					c1931.invalidate();			
				}	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			RelativeLayout.LayoutParams llp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			llp.addRule(RelativeLayout.CENTER_IN_PARENT);
			containerLayout1.addView(modeSpin,llp);	
		}
	}


	/**
	 * Shows a progress dialog and starts the telnet bin update, with this view as the handler that
	 * receives commandDone. The title is set from the current block now, and updated again once
	 * readBinFile reloads.
	 */
	protected void onClickRefreshBin(Context c,View v) {

		showProgress(c);
		UprTelnetClient.triggerBin(c, this);
		binTitleText.setText(c1931.getCurrentBlock().binTitle);
	}


	/**
	 * Flips the shared flag, adds or removes the bin spinner to match, then re-runs
	 * checkBinContain so range and grid follow the new state.
	 */
	protected void onClickEnableBinControl(Context c,View v, RelativeLayout containerLayout1) {	
		enableBinControl =! enableBinControl;
		if(enableBinControl )
			addSpin(c, containerLayout1);
		else
			removeSpin();
		checkBinContain();
		invalidate();
	}


	/**
	 * Returns the first polygon in list order that contains the point, or null if none does or no
	 * list is loaded.
	 */
	BinPolygon getContainPolygon(float x, float y){
		if(polygons !=null){		
			for(BinPolygon tmp:polygons){
				if(tmp.contains(x, y))
					return tmp;
			}		
		}
		return null;
	}

	MacAdamEllipse getContainEllipse(float x, float y){
		if(ellips !=null){		
			for(MacAdamEllipse tmp:ellips){
				if(tmp.contains(x, y))
					return tmp;
			}		
		}
		return null;		
	}



	/**
	 * Reloads regions from the diagram, redraws both views, then re-checks the current log against
	 * the new regions.
	 */
	public void readBinFile(){
		

		setPolygons();	
		invalidate(); 
		c1931.invalidate();

		checkBinContain();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility==VISIBLE){
			c1931.invalidate();
		}
		// Runs on every visibility change, including hiding, so the regions are reloaded each
		// time.
		readBinFile();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	public void invalidate() {
		super.invalidate();
	}


	///////////////////////////////////////////////////////////////////////////////////
	////   page interface
	
	public void setDiagramContainer(DiagramContainer dc){
		myContainer = dc;
		// Registers this view as the inner diagram's container, so its page requests arrive here
		// and are forwarded to myContainer, which must be set before prePage or nextPage runs.
		c1931.setDiagramContainer(this);
	}
	
	public void prePage(){
		myContainer.prePage();
	}
	
	public void nextPage(){
		myContainer.nextPage();
	}
	/**
	 * Refreshes the shared polygons, ellipses and overall bound from the diagram's current block;
	 * the other methods read these fields.
	 */
	void setPolygons(){
		polygons = c1931.refreshBin(vContext);	
		ellips = c1931.getCurrentBlock().getEllipses();
		polysBound = c1931.getCurrentBlock().getBound();
		binTitleText.setText(c1931.getCurrentBlock().binTitle);
	}
	AlertDialog dlg;
	/**
	 * Indeterminate progress dialog; it is dismissed in commandDone.
	 */
	void showProgress(Context c){
		ringProgressDialog = ProgressDialog.show(c, "Bin Update...", "Update ...", true);	
	}

	@SuppressLint("NewApi")
	void showCommandAlert(String title){

		AlertDialog.Builder dlgBuilder;
		try{
			// The themed constructor is missing on older platforms, and NoSuchMethodError triggers
			// the plain builder instead.
			dlgBuilder = new AlertDialog.Builder(vContext,AlertDialog.THEME_HOLO_DARK);
		}catch(NoSuchMethodError e){
			dlgBuilder = new AlertDialog.Builder(vContext);
		}
		dlgBuilder.setMessage(title);
		dlgBuilder.setCancelable(false);


		dlgBuilder.setPositiveButton(vContext.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Uses the dlg field, which is assigned below before the dialog is shown.
				dlg.dismiss();
			}
		}
				);
		
		dlg = dlgBuilder.create();
		dlg.setCancelable(false);
		dlg.show();

	}

	/**
	 * Telnet completion callback. A null status is reported as "OK". The progress dialog is
	 * dismissed, then the alert and the bin reload are posted to the view's UI thread.
	 */
	public void commandDone(String status ,String data){
		Log.v("Morgan", "commandDone!!!"+status+"/"+data);
		if (status==null)
			status ="OK";
		
		if(ringProgressDialog != null)
			ringProgressDialog.dismiss();
		
		showAlert("commandDone!!!"+status);  
		// Posting queues the reload after the alert post, so both run on the view's UI thread.
		this.post(new Runnable(){
			@Override  
			public void run()
			{
				readBinFile();
			}
		});
	}

	//response from telnet client
	public void showAlert(final String title ){
		// Posts to the view's message queue so the dialog is built on the UI thread whichever
		// thread calls this.
		this.post(new Runnable(){
			@Override  
			public void run()
			{
				showCommandAlert(title);
			}
		});
	}
}
