/*
 * Hosts a camera-exposure measurement panel inflated from a layout: four spinners pick the measure
 * mode, ISO, shutter and aperture, and a list shows titled result values. onClickExposureMeasure
 * turns the spinner choices into a comma-separated parameter string, opens a progress dialog and
 * hands the job to UprTelnetClient with this view as the callback. commandDone then closes the
 * dialog, shows an alert and, on the UI thread, reloads the list from ExposureData.xls through
 * parseLog. Horizontal flings and the prePage/nextPage calls go to the DiagramContainer given to
 * setDiagramContainer, which must be set before either is used.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class ExposureDiagram extends RelativeLayout implements UprTelnetClient.TelnetStateHandle, DiagramContainer, GestureDetector.OnGestureListener {
    /**
     * Receives page changes; it is null until setDiagramContainer is called, and prePage, nextPage
     * and onFling call it without a check.
     */
    private DiagramContainer myContainer;
    /**
     * Set by showProgress and dismissed in commandDone.
     */
    ProgressDialog ringProgressDialog;
    Context vContext;
    private GestureDetector detector;	//偵測手勢抬起放下後速度

    private Spinner spMode;
    private Spinner spIso;
    private Spinner spShutter;
    private Spinner spAperture;
    private ListView listView;
    /**
     * Assigned this view in initYourStuff and passed to UprTelnetClient, so the measurement result
     * comes back to commandDone and showAlert.
     */
    private UprTelnetClient.TelnetStateHandle tsHandle;
    /**
     * Holds the most recently created alert; its OK button dismisses whichever dialog this field
     * holds when tapped.
     */
    AlertDialog dlg;
    /**
     * Backing rows for the list, each a map with "title" and "value"; the adapter reads this same
     * list, so parseLog clears and refills it in place and then notifies the adapter.
     */
    List<Map<String, String>> cells = new ArrayList<Map<String, String>>();
    /**
     * These three arrays are parallel by index and are read in field initialisers, which run after
     * the superclass constructor but before initYourStuff. result_defaults must be at least as
     * long as result_titles, and result_titles at least as long as result_keys, or the index
     * lookups throw.
     */
    final String[] result_defaults = getResources().getStringArray(R.array.exposure_measure_result_defaults);
    final String[] result_keys = getResources().getStringArray(R.array.exposure_measure_result_keys);
    final String[] result_titles = getResources().getStringArray(R.array.exposure_measure_result_titles);

    SimpleAdapter adapter;
    final int spinner_selectable_color = 0x8F8F5F; //Hex RGB 8F 8F 5F
    int minVelocity = 1000; //激活手勢的最小速度的最低要求级距

    public void setDiagramContainer(DiagramContainer dc) {
        myContainer = dc;
    }

    public void setLogList(LinkedHashMap<String, MK350Log> vLogList) {
        invalidate();
    }

    public void setLog(MK350SLog vLog) {
    }
    public ExposureDiagram(Context context) {
        super(context);
        initYourStuff(context);

    }

    public ExposureDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public ExposureDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    private void initYourStuff(Context context) {
        Log.v("Janice", "Exposure Diagram initYourStuff");
        vContext = context;
        tsHandle = this;
        //偵測手勢
        detector = new GestureDetector(context, this);


        RelativeLayout.LayoutParams containerParams1
                = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



        // The layout is inflated without a parent and attached at the end with addView, at full
        // width and wrapped height.
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View myView = factory.inflate(R.layout.exposure, null);
        View myTitleView = findViewById(R.id.titleItem);
        View myItemView = findViewById(R.id.valueItem);

        FontHelper.applyFont(vContext,myView);
        FontHelper.applyFont(vContext,myTitleView);
        FontHelper.applyFont(vContext,myItemView);

        //setup ui



        spMode = (Spinner)myView.findViewById(R.id.spinner_measure_mode);
        spIso = (Spinner)myView.findViewById(R.id.spinner_iso);
        spShutter = (Spinner)myView.findViewById(R.id.spinner_shutter);
        spAperture = (Spinner)myView.findViewById(R.id.spinner_aperture);

        // Each mode position enables a different subset of the three spinners: 0 keeps ISO and
        // shutter, 1 keeps ISO and aperture, 2 keeps shutter and aperture, and 3 keeps none. Any
        // other position leaves the enabled states unchanged.
        spMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.v("Magic", "Mode Change " + position);
                switch (position) {
                    case 0:
                        spIso.setEnabled(true);
                        spShutter.setEnabled(true);
                        spAperture.setEnabled(false);
                        break;
                    case 1:
                        spIso.setEnabled(true);
                        spShutter.setEnabled(false);
                        spAperture.setEnabled(true);
                        break;
                    case 2:
                        spIso.setEnabled(false);
                        spShutter.setEnabled(true);
                        spAperture.setEnabled(true);
                        break;
                    case 3:
                        spIso.setEnabled(false);
                        spShutter.setEnabled(false);
                        spAperture.setEnabled(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // These initial enabled states match mode 0 until the listener first runs.
        spIso.setEnabled(true);
        spShutter.setEnabled(true);
        spAperture.setEnabled(false);

        //init cells
        listView = (ListView)myView.findViewById(R.id.listView1);
        int index = 0;
        // Builds one row per title, paired with the default at the same index, before any
        // measurement exists.
        for (String s : result_titles){
            Map<String, String> item = new HashMap<String, String>();
            item.put("title", s);
            item.put("value", result_defaults[index]);
            cells.add(item);
            index++;
        }


        adapter = new CalibriSimpleAdapter(vContext, cells, R.layout.result_value_cell,
                new String[]{"title", "value"},
                new int[]{R.id.titleItem, R.id.valueItem}
        );

        listView.setAdapter(adapter);

        addView(myView, containerParams1);
    }
    void showProgress(Context c) {
        ringProgressDialog = ProgressDialog.show(c, "Exposure measure...", "Measure ...", true);
    }
    /**
     * tsHandle is this view, so the measurement's completion arrives in commandDone, which
     * dismisses the dialog opened here.
     */
    public void onClickExposureMeasure(Context c, View v) {
        String Params = getParamsExposure();
        Log.v("Magic", "Exposure Measure Params " + Params);
        showProgress(c);
        UprTelnetClient.triggerExposure(c, tsHandle, Params);
    }
    /**
     * Produces "mode,shutterSeconds,iso,aperture": the mode spinner's position, the shutter text
     * converted to seconds, and the ISO and aperture item text as shown. For example, mode 0,
     * shutter "1/125", ISO "100" and aperture "2.8" give "0,0.008,100,2.8". Disabled spinners are
     * still read.
     */
    public String getParamsExposure() {
        String Params = "" + spMode.getSelectedItemPosition();
        // A shutter item like "1/125" splits into numerator and denominator and becomes 1f/125 =
        // 0.008, while an item with no slash such as "2" becomes 2.0. The float cast on the
        // numerator keeps the division from truncating, and a part that is not an integer makes
        // Integer.valueOf throw NumberFormatException.
        String[] shutterParts = spShutter.getSelectedItem().toString().split("/");
        Float shutterSeconds = 0.f;
        if (shutterParts.length >= 2)
            shutterSeconds = (float)Integer.valueOf(shutterParts[0]) / (Integer.valueOf(shutterParts[1]));
        else
            shutterSeconds = (float)Integer.valueOf(shutterParts[0]);
        Params = Params + "," + shutterSeconds.toString();
        Params = Params + "," + spIso.getSelectedItem().toString();

        Params = Params + "," + spAperture.getSelectedItem().toString();

        return Params;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void commandDone(String status, String resultFile) {
        Log.v("Janice", "commandDone!!!" + status + "/" + resultFile);
        // A null status is reported as OK.
        if(status == null){
            status = "OK";
        }
        if (ringProgressDialog != null) {
            ringProgressDialog.dismiss();
        }
        showAlert("Exposure commandDone!!!" + status);

        // Parsing is posted to the view's UI thread, where the adapter update in parseLog has to
        // happen, whatever thread calls commandDone.
        this.post(new Runnable()
        {
            public void run()
            {
                Log.v("Janice", "get exposure result!!");
                parseLog("ExposureData.xls");
            }
        });
    }
    void showCommandAlert(String title) {
        AlertDialog.Builder dlgBuilder;
        try {
            // Tries the themed two-argument constructor first; where it does not exist,
            // NoSuchMethodError falls back to the default theme.
            dlgBuilder = new AlertDialog.Builder(vContext,  AlertDialog.THEME_HOLO_DARK);
        } catch (NoSuchMethodError e) {
            dlgBuilder = new AlertDialog.Builder(vContext);
        }
        dlgBuilder.setMessage(title);
        // The dialog cannot be cancelled, so only the OK button closes it.
        dlgBuilder.setCancelable(false);
        // 結束-按鈕
        dlgBuilder.setPositiveButton(vContext.getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dlg.dismiss();
                    }
                });
        dlg = dlgBuilder.create();
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    public void showAlert(final String title) {
        // Posting lets callers on any thread show the alert, since the dialog is built and shown
        // on the UI thread.
        this.post(new Runnable()
        {
            public void run()
            {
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
     * Reads the whole file in one read sized by available(), decodes it as ASCII and splits it
     * into lines on newline. Lines without a key and a value separated by a tab are skipped. Rows whose key
     * is not in result_keys are dropped, and kept rows follow file order. Returns
     * "title\tvalue\n\r" lines, or null on IOException.
     */
    String parseLog(String logname){
        String result = "";
            InputStream fin = null;

        try {
            // A missing file lands in the IOException branch, leaving cells and the list as they
            // were.
            fin = new FileInputStream(new File(UprTelnetClient.getDocumentDir(vContext), logname));

            int length = fin.available();
            byte [] buffer = new byte[length];

            fin.read(buffer);

            String content = EncodingUtils.getAsciiString(buffer);
            String st[] = content.split("\n");

            // Cells are cleared only after the file has been opened and read, so a failed open
            // keeps the previous rows. From here the list holds only matched keys, and the default
            // rows do not come back.
            cells.clear();
            for(int i=0; i< st.length; i++){
                // Only the first two tab fields count, so extra columns are ignored, and a key
                // that appears on several lines adds a row for each.
                String kv[]=st[i].split("\t");
                if (kv.length < 2) // a blank line or one without a tab
                    continue;
                String Key=kv[0];
                String value=kv[1];
                int index=0;
                // A linear search in which index tracks the key's position, so the title at the
                // same position in result_titles labels the row.
                for (String s: result_keys )
                {
                    if(s.equals(Key)){
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("title", result_titles[index]);
                        item.put("value", value);
                        cells.add(item);
                        result = result+result_titles[index]+"\t"+value+"\n\r";
                        break;
                    }
                    index++;
                }
            }
            adapter.notifyDataSetChanged();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // The close in finally runs on both the success and failure paths, including after the
            // return inside try.
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;

    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * Returning true claims every touch sequence, so the detector sees the whole gesture even
     * though onDown returns false; returning false on the down event would stop the later events
     * that onFling needs.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event) {
        if (detector != null) {
            this.detector.onTouchEvent(event);   //偵測手勢
        }

        return true;
    }

    /**
     * A fling changes page only if it moved horizontally more than a sixth of the screen width and
     * faster than minVelocity pixels per second; on a 1080-pixel-wide screen that means over 180
     * pixels and over 1000 px/s. A negative velocityX (leftward) goes to the next page and a
     * positive one to the previous page, and vertical movement is ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float flingDistanceX = Math.abs(e1.getRawX() -e2.getRawX());

        if( flingDistanceX > (getResources().getDisplayMetrics().widthPixels/6)  &&
                Math.abs(velocityX) > minVelocity
                ){
            if (velocityX < 0)
                myContainer.nextPage();
            else
                myContainer.prePage();
        }

        return false;
    }
}
