/*
 * Shows a filter measurement panel: a result list and a 310 by 310 bitmap plot with a red dot
 * placed from two stored result strings. onClickFilterMeasure builds a "brand position,target
 * text" parameter string, shows a progress dialog and hands the job to UprTelnetClient with this
 * view as its state handle. commandDone later dismisses the dialog, shows an alert and posts a
 * parse of filterData.xls from the document directory. parseLog refills the shared cells list and
 * updates LBiString and CCiString, which setfilterMap reads when it redraws. Horizontal flings,
 * prePage and nextPage go to the container from setDiagramContainer, which must be set before any
 * of them runs.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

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
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.EncodingUtils;

public class FilterDiagram extends RelativeLayout implements UprTelnetClient.TelnetStateHandle,DiagramContainer,android.view.GestureDetector.OnGestureListener {
	ProgressDialog ringProgressDialog;
	AlertDialog dlg;
	Context vContext;
	private GestureDetector detector;
	private UprTelnetClient.TelnetStateHandle tsHandle;
	private DiagramContainer myContainer;
	private ListView resultList;
	SimpleAdapter adapter;
	private ImageView filterMap;
	/**
	 * Raw text of the "A-B" and "G-M" results; they start at "0.0" so the first plot puts the dot
	 * at the centre, and each must parse with Float.parseFloat or setfilterMap throws.
	 */
	private String LBiString="0.0",CCiString="0.0";
	private EditText etTargetCct;
	private Spinner spBrand;
	
	/**
	 * Backing list of the adapter; each map has "title" and "value" keys bound to the cell's two
	 * text views, and parseLog clears and refills this same list so the binding stays valid.
	 */
	List<Map<String, String>> cells = new ArrayList<Map<String, String>>();
    /**
     * Parallel arrays by index: initYourStuff pairs titles with defaults and parseLog pairs keys
     * with titles, so result_defaults needs at least as many entries as result_titles.
     */
    final String[] result_defaults;
    final String[] result_keys;
    final String[] result_titles;
    private Bitmap    mBitmap;         // 畫圖區域
    Canvas mCanvas=null;
    /**
     * Compared with GestureDetector velocity, which is in pixels per second.
     */
    int minVelocity = 1000;   
    public FilterDiagram(Context context) {
		super(context);
		// The arrays are loaded before initYourStuff because it reads them to build the default
		// rows.
		result_defaults = getResources().getStringArray(R.array.filter_measure_result_defaults);
		result_keys = getResources().getStringArray(R.array.filter_measure_result_keys);
    	result_titles = getResources().getStringArray(R.array.filter_measure_result_titles);
   
		initYourStuff(context);
	}
	public FilterDiagram(Context context, AttributeSet attrs) {
		super(context, attrs);
		result_defaults = getResources().getStringArray(R.array.filter_measure_result_defaults);
		result_keys = getResources().getStringArray(R.array.filter_measure_result_keys);
    	result_titles = getResources().getStringArray(R.array.filter_measure_result_titles);
    
		initYourStuff(context);
	}

	public FilterDiagram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		result_defaults = getResources().getStringArray(R.array.filter_measure_result_defaults);
		result_keys = getResources().getStringArray(R.array.filter_measure_result_keys);
    	result_titles = getResources().getStringArray(R.array.filter_measure_result_titles);
    	
		initYourStuff(context);
	}
	public void setDiagramContainer(DiagramContainer dc) {
		myContainer = dc;
	}
	
	public void setLogList(LinkedHashMap<String, MK350Log> logs) {
		invalidate();
		
	}
	public void setLog(MK350SLog log) {
		
	}
	
	private void initYourStuff(Context context) {
		Log.v("Marlow","Filter Diagram initYourStuff");
		vContext = context;
		// This view is the handle passed to triggerFilter, so commandDone and showAlert are called
		// back here.
		tsHandle = this;
		detector = new GestureDetector(context, this);
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = factory.inflate(R.layout.filter,null);
		View myTitleView = findViewById(R.id.titleItem);
		View myItemView = findViewById(R.id.valueItem);
		FontHelper.applyFont(vContext, myView);
		FontHelper.applyFont(vContext, myTitleView);
		FontHelper.applyFont(vContext, myItemView);
        
		etTargetCct = (EditText)myView.findViewById(R.id.targetCct);
		
		spBrand = (Spinner)myView.findViewById(R.id.spinner_brands);
		resultList = (ListView)myView.findViewById(R.id.listView1);
		// Walks result_defaults in step with result_titles.
		int index = 0;
		for(String title:result_titles){
			Map<String, String> cellMap = new HashMap<String, String>();
			cellMap.put("title", title);
			cellMap.put("value", result_defaults[index]);
			cells.add(cellMap);
			index++;
		}
		adapter = new CalibriSimpleAdapter(vContext, cells, R.layout.result_value_cell, 
				   			  new String[] { "title", "value" }, 
                              new int[] { R.id.titleItem, R.id.valueItem });
		resultList.setAdapter(adapter);
		addView(myView,containerParams);
		filterMap = ((ImageView)myView.findViewById(R.id.ImageView1));
		Log.v("Magic","init LBiValue = "+LBiString+";CCiValue:"+CCiString);
		// Runs after filterMap is assigned, because setfilterMap ends by setting its bitmap.
		setfilterMap();
		
	}
	/**
	 * The bitmap and canvas are made once and reused; the plot area spans pixels 5 to 305 with its
	 * centre at 155.
	 */
	void setfilterMap(){

		int h=310,w=310;

		int x=155,y=155;


		if(mBitmap == null)
		{
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);//設定點陣圖大小
			mCanvas = new Canvas(mBitmap);
			mCanvas.drawColor(Color.BLACK);//設定畫布的顏色
		}
		// Repainting black on every call erases the previous dot and labels before redrawing.
		mCanvas.drawColor(Color.BLACK);//設定畫布的顏色
		Paint mPaint = new Paint();//創建畫筆
		mPaint.setColor(Color.WHITE);//設定顏色
		mPaint.setAntiAlias(true);//-->抗锯齿,当对文本使用此标志时,文本边缘的锯齿将被消除并且文本更加美观.
		mPaint.setDither(true);//-->绘制高质量,设置图像的抖动位。
		mPaint.setStyle(Paint.Style.STROKE);//-->描线样式
		mPaint.setStrokeJoin(Paint.Join.ROUND);//-->设置线段的交汇处的样式
		mPaint.setStrokeCap(Paint.Cap.ROUND);//-->设置线段的笔形样式
		mPaint.setStrokeWidth(1);//-->线宽
		Path mPath = new Path();

		// colored borders on the four sides
		mPaint.setColor(Color.GREEN);
		mPaint.setStrokeWidth(5);
		mPath.reset();
		mPath.moveTo(5,0);
		mPath.lineTo(305,0);
		mCanvas.drawPath(mPath, mPaint);
		mPaint.setColor(Color.YELLOW);
		mPath.reset();
		mPath.moveTo(310,5);
		mPath.lineTo(310,305);
		mCanvas.drawPath(mPath, mPaint);
		mPaint.setColor(Color.RED);
		mPath.reset();
		mPath.moveTo(305,310);
		mPath.lineTo(5,310);
		mCanvas.drawPath(mPath, mPaint);
		mPaint.setColor(Color.BLUE);
		mPath.reset();
		mPath.moveTo(0,305);
		mPath.lineTo(0,5);
		mCanvas.drawPath(mPath, mPaint);

		//reset color and stroke with to draw rectangle
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(1);
		mPath.reset();
		mPath.moveTo(5, 5);
		mPath.lineTo(305, 5);
		mPath.lineTo(305, 305);
		mPath.lineTo(5, 305);
		mPath.lineTo(5, 10);
		mCanvas.drawPath(mPath, mPaint);
		// Grid lines every 30 px from 5; i of 0 and 5 give white lines at 5 and 155, the centre
		// axes, others are gray, and the last line is at 275 since the 305 edge comes from the
		// rectangle.
		for(int i=0;i<10;i++){
			if((i%5)==0){
				mPaint.setColor(Color.WHITE);
			}
			else{
				mPaint.setColor(Color.GRAY);
			}
			mPath.reset();
			mPath.moveTo(5, 5+i*30);
			mPath.lineTo(305, 5+i*30);
			mPath.moveTo(5+i*30, 5);
			mPath.lineTo(5+i*30, 305);

			mCanvas.drawPath(mPath, mPaint);
		}

		mPaint.setColor(Color.RED);
		int dot_size=5;
		mPaint.setStrokeWidth(dot_size);

		// A-B maps 50 units to 300 px (6 px per unit) and G-M maps 25 units to 300 px (12 px per
		// unit); "10" and "-5" give x 60 and y -60.
		x = (int)(Float.parseFloat(LBiString)/50*300);
		y = (int)(Float.parseFloat(CCiString)/25*300);

		// Clamping to plus or minus 150 keeps the dot on the plot edge; A-B "30" gives 180, drawn
		// at 150.
		if(x > 150) x= 150;
		else if(x < -150) x = -150;

		if(y > 150) y= 150;
		else if(y < -150) y = -150;
		mPaint.setStyle(Style.FILL);
		// y is subtracted because canvas y grows downward, so positive G-M plots upward; the
		// example above lands at (215, 215).
		mCanvas.drawCircle(x+155, 155-y, dot_size, mPaint);
		mPaint.setStyle(Style.STROKE);

		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(1);
		mPaint.setTextSize(30);
		mPaint.setStyle(Style.FILL);
		// Text baselines at 30 and 60 place both labels in the top-left corner over the plot.
		mCanvas.drawText("A-B "+LBiString, 0, 30, mPaint);
		mCanvas.drawText("G-M "+CCiString, 0, 60, mPaint);
		filterMap.setImageBitmap(mBitmap);		
	}
	void showProgress(Context c){
		// Indeterminate dialog kept in ringProgressDialog so commandDone can dismiss it.
		ringProgressDialog = ProgressDialog.show(c, "Filter measure...", "Measure ...", true);
	}
	protected void onClickFilterMeasure(final Context c,final View v){
		String Params = getParamsFilter();
		Log.v("Magic", "Filter Measure Params " + Params);
        showProgress(c);
		UprTelnetClient.triggerFilter(c,tsHandle,Params);
	}
	/**
	 * Spinner position is zero-based and -1 when nothing is selected; second brand with target
	 * "5600" gives "1,5600".
	 */
	public String getParamsFilter(){
		String Params = "";
		Params += spBrand.getSelectedItemPosition();
		return Params +","+ etTargetCct.getText().toString();
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}
	@Override
	public void commandDone(String status, String resultFile) {
		Log.v("Marlow","commandDone!!!"+status+"/"+resultFile);
		// A null status is reported as "OK".
		if(status == null)
			status = "OK";
		if(ringProgressDialog != null)
			ringProgressDialog.dismiss();
		showAlert("Filter commandDone!!!"+status);

		// The parse and redraw are posted to the view's queue so the list and ImageView are
		// updated on the UI thread; the file name is fixed and resultFile is only logged.
		post(new Runnable(){
			public void run(){
				String result = parseLog("filterData.xls");
				Log.v("Marlow","get filter result!!"+result);
				if(result != null)
				if((result.indexOf("A-B")!=-1) && (result.indexOf("G-M")!=-1)) {
					Log.v("Magic", "LBiValue = "+LBiString+";CCiValue:"+CCiString);
					setfilterMap();
					FilterDiagram.this.postInvalidate();
				}
			}
		});
	}
	/**
	 * Uses the dark holo theme on API 11 and later; the dialog is kept in dlg so its OK button can
	 * dismiss it, and a later alert replaces dlg.
	 */
	void showCommandAlert(String title){
		try{
			AlertDialog.Builder dlgBuilder; 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				dlgBuilder = new AlertDialog.Builder(vContext, AlertDialog.THEME_HOLO_DARK);
			} else {
				dlgBuilder = new AlertDialog.Builder(vContext);
			}
    		dlgBuilder.setMessage(title);
    		dlgBuilder.setCancelable(false);
    		dlgBuilder.setPositiveButton(vContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    					dlg.dismiss();
    			}
    		});
	    	dlg = dlgBuilder.create();
	    	dlg.setCancelable(false);
	    	dlg.show();
		}catch(NoSuchMethodError e){
			
		}
    }
	@Override
	public void showAlert(final String title){
		// Posting lets callers on any thread show the dialog, since it is built on the view's UI
		// thread.
		post(new Runnable(){
			public void run(){
				showCommandAlert(title);
			}
		});
	}
	@Override
	public void prePage() {
		// Delegates to the container; without setDiagramContainer this throws a
		// NullPointerException.
		myContainer.prePage();
	}
	@Override
	public void nextPage() {
		myContainer.nextPage();
	}
	// reads the tab-separated result file and refreshes the result list
	String parseLog(String logname){
		InputStream in = null;
		String result = "";
		try {
			try {
				in = new FileInputStream(new File(UprTelnetClient.getDocumentDir(vContext),logname));
				// The whole file is read in one read into a buffer sized by available(); on
				// IOException, including a missing file, null is returned and cells keeps its old
				// rows.
				int length = in.available();
				
                byte [] buffer = new byte[length];
                
                in.read(buffer);
                String content = EncodingUtils.getAsciiString(buffer);
                String[] lines = content.split("\n");
                result = "";
                // Clearing here drops the default rows, so only recognised keys from the file are
                // listed, in file order.
                cells.clear();
				// A line without a key, a tab and a value, such as a blank line, is skipped. A
				// trailing newline adds no line because split drops trailing empty strings.
				for(int i=0;i< lines.length;i++){
					String [] items = lines[i].split("\t");
					if (items.length < 2)
						continue;
					String Key =  items[0];
					String value = items[1];
					int index = 0;
					// index follows the key's position so the matching title is used; break stops
					// at the first match and unknown keys add no row.
					for(String key :result_keys){
						if(key.equals(Key)){
							Map<String, String> cellMap = new HashMap<String, String>();
							cellMap.put("title", result_titles[index]);
							cellMap.put("value", value);
							// A-B and G-M are picked by title, not key, so they depend on the
							// titles array holding those exact strings.
							if(result_titles[index].equals("A-B")){
								LBiString = value;
								
								Log.v("Magic", "LBiValue:"+LBiString);
							}
							else if(result_titles[index].equals("G-M")){
							         
								CCiString = value;
								Log.v("Magic", "CCiValue:"+CCiString);
                             }
							
							cells.add(cellMap);
							// Each recognised row adds "title\tvalue\n" to the returned text that
							// commandDone checks.
							result += result_titles[index]+"\t"+value+"\n";
							break;
						}
						index ++;
					}
				}
                
                // Tells the list to redraw from the refilled cells.
                adapter.notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if((detector != null))
			detector.onTouchEvent(event);
		// Returning true keeps the whole gesture coming to this view, so the detector sees the
		// down and the up needed for a fling.
		return true;
	}
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX,
			float vY) {

		Log.v("Bingo", "onFling v "+vX);
		// A fling counts when it travels over a sixth of screen width and faster than minVelocity;
		// on a 1080 px screen that is 180 px, and a leftward fling (negative vX) goes to the next
		// page.
		if((Math.abs(e1.getRawX() - e2.getRawX()) > (getResources().getDisplayMetrics().widthPixels/6) )&& (Math.abs(vX) > minVelocity)){
			if (vX < 0){
	    	   myContainer.nextPage();
	       }
	       else{
	    	   myContainer.prePage();
	       }
		}
        return false;
    }
    @Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
    
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
