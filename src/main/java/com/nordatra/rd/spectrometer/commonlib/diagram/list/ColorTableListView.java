/*
 * Shows one row per checker criterion, holding the measured value from a single MK350SLog, or the
 * values of up to three logs side by side, each in its log's lineColor. setLog or setLogList
 * stores the data and calls basicTableInit, which rebuilds the shared listItm rows. The adapter's
 * getView then sizes each row from getBestItemHeight and shows the OK or cancel image only for a
 * single log. Subclasses change the rows and the row height by overriding getTableItems and
 * getBestItemHeight, and a wide horizontal fling turns pages of the DiagramContainer given to
 * setDiagramContainer.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.list;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.checker.CheckerCriteria;
import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;
import com.nordatra.rd.spectrometer.commonlib.customer.CalibriSimpleAdapter;
import com.nordatra.rd.spectrometer.commonlib.diagram.DiagramContainer;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ColorTableListView extends ListView implements GestureDetector.OnGestureListener {

    /**
     * Used when MKLogDictionary is null or empty; basicTableInit and getCheckerTableString cast it
     * to MK350SLog.
     */
    protected MK350Log MKLog;
    /**
     * When non-empty it takes over from MKLog, and its iteration order decides which column,
     * ItemText1, 2 or 3, each log fills.
     */
    protected LinkedHashMap<String, MK350Log> MKLogDictionary;

    /**
     * The same list instance the adapter was built on, so it is cleared and refilled in place and
     * never replaced.
     */
    ArrayList<HashMap<String,Object>> listItm;

    /**
     * Parallel to listItemTextFieldID, with key i bound to view i. Code reads positions by index
     * (0 title, 1 single value, 2 to 4 per-log columns, 5 checker), so the order matters.
     */
    String[] listItemTextField = {
            "ItemTitle",
            "ItemText", "ItemText1", "ItemText2", "ItemText3", "CheckerText"};

    int[] listItemTextFieldID = {
            R.id.ItemTitle,
            R.id.ItemText, R.id.ItemText1, R.id.ItemText2, R.id.ItemText3, R.id.CheckerText};

    /**
     * basicTableInit stores these in the CheckerText field, and getView compares that text against
     * CHECKER_OK to choose the image.
     */
    public static final String CHECKER_OK = "OK";
    public static final String CHECKER_NG = "NG";

    public ColorTableListView(Context context) {
        super(context);
        initYourStuff(context);
    }

    public ColorTableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public ColorTableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    public void setLog(MK350Log log) {

        MKLog = log;
        basicTableInit();
    }

    public void setLogList(LinkedHashMap<String, MK350Log> logs) {

        MKLogDictionary = logs;
        basicTableInit();
    }

    /**
     * Row height as a fraction of the list height: about six rows when the app name ends in D,
     * otherwise about five. A 610 px list gives 100 or 119 px.
     */
    public int getBestItemHeight() {
        return (getContext().getString(R.string.app_name).endsWith("D")) ?
                (int) (getHeight() / 6.1) : (int) ((getHeight() / 5.1));
    }

    /**
     * Sets up the gesture detector, the list's look and the adapter once; the rows come later from
     * basicTableInit.
     */
    void initYourStuff(Context context) {

        // Settings
        setScrollbarFadingEnabled(false);
        detector = new GestureDetector(context, this);
        Log.v("Bingo", "colorT detector " + detector);

        setDivider(new ColorDrawable(0xff888888));
        setDividerHeight(1);
        setBackgroundColor(0xff000000);


        listItm = new ArrayList<>();

        // Binds each map in listItm to the color_cell layout, with key i going to view id i.
        SimpleAdapter listItemAdapter = new CalibriSimpleAdapter(context,
                listItm,
                R.layout.color_cell,//item成員
                listItemTextField,
                listItemTextFieldID) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // SimpleAdapter binds the text first; the rest of getView only resizes views and
                // shows or hides them.
                View view = super.getView(position, convertView, parent);
                int mRowHeight = ColorTableListView.this.getBestItemHeight();
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
                if (params == null) {
                    // A newly inflated row may not have AbsListView params yet, so one is made
                    // with the wanted height.
                    params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mRowHeight);
                } else {
                    params.height = mRowHeight;
                }
                DisplayMetrics dm = ColorTableListView.this.getResources().getDisplayMetrics();
                float k = dm.density;
                // Converts the row height from pixels to density-independent units and takes a
                // third, since setTextSize(float) takes scaled units: a 120 px row at density 2
                // gives text size 20.
                float bestItemheight = mRowHeight / k / 3;
                view.setLayoutParams(params);
                ((TextView) view.findViewById(R.id.ItemText)).setTextSize(bestItemheight);
                ((TextView) view.findViewById(R.id.ItemTitle)).setTextSize(bestItemheight);

                // Checker
                Context context = ColorTableListView.this.getContext();
                boolean checkerEnabled = CheckerSettings.isCheckEnabled(context);

                TextView tv = (TextView) view.findViewById(R.id.CheckerText);
                // CheckerText is always hidden; its bound text only serves to choose the image
                // below.
                tv.setVisibility(View.GONE);

                ImageView tvi = (ImageView) view.findViewById(R.id.CheckerTextImg);
                // 單筆才check
                if (checkerEnabled && (MKLogDictionary == null || MKLogDictionary.isEmpty())) {

                    tvi.setVisibility(View.VISIBLE);

                    // Anything other than CHECKER_OK, including an empty field, shows the cancel
                    // image.
                    if (tv.getText().toString().equals(CHECKER_OK)) {

                        tvi.setImageResource(R.drawable.checker_ok);

                    } else {
                        tvi.setImageResource(R.drawable.checker_cancel);
                    }

                } else
                    tvi.setVisibility(View.GONE);

                // Each log's column is shown and coloured with its lineColor. count follows the
                // dictionary order, as in basicTableInit, so the colours line up with the values.
                if (MKLogDictionary != null && MKLogDictionary.size() > 0) {

                    TextView textView = null;
                    int count = 0;

                    Iterator<String> it = MKLogDictionary.keySet().iterator();
                    while (it.hasNext()) {
                        String akey = it.next();
                        MK350Log log = MKLogDictionary.get(akey);

                        switch (count) {
                            case 0:
                                textView = (TextView) view.findViewById(R.id.ItemText1);
                                break;
                            case 1:
                                textView = (TextView) view.findViewById(R.id.ItemText2);
                                break;
                            case 2:
                                textView = (TextView) view.findViewById(R.id.ItemText3);
                                break;
                        }

                        textView.setTextColor(log.lineColor);
                        textView.setVisibility(View.VISIBLE);
                        // the row height set above, as for ItemText: a fresh row has no height yet
                        textView.setTextSize(bestItemheight);

                        count++;
                    }
                }

                return view;
            }
        };

        setAdapter(listItemAdapter);
    }


    /**
     * Puts an empty string under every key, so each row map has all six fields even when a branch
     * fills only some of them.
     */
    void zeroText(HashMap<String,Object> map) {

        for (int i = 0; i < listItemTextField.length; ++i)
            map.put(listItemTextField[i], "");
    }

    /**
     * Maps a log's position in the dictionary to its column key: 0, 1 and 2 give ItemText1 to
     * ItemText3, and any other count gives null.
     */
    String getKeyText(int valueCount) {

        String s = null;

        switch (valueCount) {
            case 0:
                s = listItemTextField[2];
                break;
            case 1:
                s = listItemTextField[3];
                break;
            case 2:
                s = listItemTextField[4];
                break;
        }

        return s;
    }

    /**
     * Builds a tab-separated table with a header and one line per criterion from getCriteriaList
     * rather than getTableItems, always reading MKLog even when a dictionary is set. Whitespace is
     * stripped from each formatted value. The result is OK when the value lies within min and max
     * inclusive, so with min 80 and max 100 both 80 and 100 pass.
     */
    public String getCheckerTableString() {

        StringBuffer sb = new StringBuffer();
        sb.append("Item").append("\t").append("Min").append("\t")
                .append("Max").append("\t").append("Value").append("\t")
                .append("Result").append("\n");

        // get checker criteria items
        List<CheckerCriteria> criteria = CheckerSettings.getCriteriaList(getContext());
        Iterator<CheckerCriteria> it = criteria.iterator();

        while (it.hasNext()) {

            CheckerCriteria tmp = it.next();
            // 把每個項目顯示出來
            String text = tmp.getItemName();
            float value = MK350SLog.getValue((MK350SLog) MKLog, text);
            String valueText = MK350SLog.formatValue(value, text);
            boolean rs = value <= tmp.getMax() && value >= tmp.getMin();
            sb.append(tmp.getItemName()).append("\t").append(tmp.getMin()).append("\t")
                    .append(tmp.getMax()).append("\t").append(valueText.replaceAll("\\s", "")).append("\t")
                    .append(rs ? "OK" : "NG").append("\n");
        }

        return sb.toString();
    }

    /**
     * Criteria shown as rows; an app name ending in D switches to the basic list, and subclasses
     * override this to show other sets.
     */
    public List<CheckerCriteria> getTableItems() {
        return (getContext().getString(R.string.app_name).endsWith("D")) ?
                CheckerSettings.getBasicListForD(getContext()) :
                CheckerSettings.getCriteriaList(getContext());
    }

    /**
     * Rebuilds every row from the current logs: one map per criterion, with the title from the
     * translated name and the value looked up by the raw item name. Does nothing while
     * getContext() is null.
     */
    public void basicTableInit() {

        Log.v("Bingo", "basicTableInit...");

        Context mContext = getContext();

        if(mContext != null) {

            // Cleared rather than replaced because the adapter holds this list; the single
            // notifyDataSetChanged after the loop redraws all rows.
            listItm.clear();

            CheckerSettings.isCheckEnabled(mContext);

            // get checker criteria items
            List<CheckerCriteria> criteria = getTableItems();
            Iterator<CheckerCriteria> it = criteria.iterator();

            while (it.hasNext()) {

                CheckerCriteria tmp = it.next();

                HashMap<String, Object> map = new HashMap<>();

                zeroText(map);

                // The title column holds the translated name; the raw name picks the value.
                map.put(listItemTextField[0], tmp.getTranslatedName());
                // 把每個項目顯示出來
                final String text = tmp.getItemName();

                // With several logs, each formatted value goes into its own column and no checker
                // result is set, which matches getView showing the mark only for one log.
                if (MKLogDictionary != null && MKLogDictionary.size() > 0) {

                    int count = 0;

                    Iterator<String> itt = MKLogDictionary.keySet().iterator();
                    while (itt.hasNext()) {
                        String akey = itt.next();
                        MK350Log log = MKLogDictionary.get(akey);
                        String value = MK350SLog.getFormatedValue((MK350SLog) log, text);
                        map.put(getKeyText(count), value);

                        count++;
                    }

                } else {

                    // With a single log, the raw value drives the checker, inclusive at both
                    // bounds, as in getCheckerTableString.
                    float value = MK350SLog.getValue((MK350SLog) MKLog, text);
                    String valueText = MK350SLog.formatValue(value, text);

                    map.put(listItemTextField[1], valueText);

                    // Checker
                    if (value <= tmp.getMax() && value >= tmp.getMin())
                        map.put(listItemTextField[5], CHECKER_OK);
                    else
                        map.put(listItemTextField[5], CHECKER_NG);
                }

                listItm.add(map);
            }

            ((SimpleAdapter)getAdapter()).notifyDataSetChanged();
        }
    }

    private GestureDetector detector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The detector sees every event first. All its callbacks here return false, so it normally
        // reports the event as unhandled and the ListView still scrolls and takes clicks.
        return detector.onTouchEvent(event) ? true : super.onTouchEvent(event);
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Pages only when the finger moved further sideways than a sixth of the screen width,
        // which is over 180 px on a 1080 px screen. A leftward fling (negative velocityX) goes to
        // the next page, and the false return lets the list handle the gesture too.
        if (Math.abs(e1.getRawX() - e2.getRawX()) > (getResources().getDisplayMetrics().widthPixels / 6)) {
            if (velocityX < 0)
                myContainer.nextPage();
            else
                myContainer.prePage();
        }

        return false;
    }

    /**
     * Must be set before a qualifying fling, since onFling calls it directly.
     */
    private DiagramContainer myContainer;
    public void setDiagramContainer(DiagramContainer dc) {

        myContainer = dc;
    }

}
