/*
 * Shows the ColorTableListView value table with the PPF criteria as rows and about six rows per
 * list height.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.list;

import android.content.Context;
import android.util.AttributeSet;

import com.nordatra.rd.spectrometer.commonlib.checker.CheckerCriteria;
import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;

import java.util.List;

public class PPFListView extends ColorTableListView {

    public PPFListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPFListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PPFListView(Context context) {
        super(context);
    }

    /**
     * Fixed at the six-row height whatever the app name is: a 610 px list gives 100 px rows.
     */
    @Override
    public int getBestItemHeight() {
        return (int) (getHeight() / 6.1);
    }

    /**
     * basicTableInit builds one row per entry of this list.
     */
    @Override
    public List<CheckerCriteria> getTableItems() {
        return CheckerSettings.getPpfList(getContext());
    }
}
