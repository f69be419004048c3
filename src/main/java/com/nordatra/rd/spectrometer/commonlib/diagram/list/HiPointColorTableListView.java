/*
 * Shows the same value table as ColorTableListView, but with the HiPoint basic criteria as rows
 * and taller rows.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.list;

import android.content.Context;
import android.util.AttributeSet;

import com.nordatra.rd.spectrometer.commonlib.checker.CheckerCriteria;
import com.nordatra.rd.spectrometer.commonlib.checker.CheckerSettings;

import java.util.List;

public class HiPointColorTableListView extends ColorTableListView {

    public HiPointColorTableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HiPointColorTableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HiPointColorTableListView(Context context) {
        super(context);
    }

    /**
     * About four rows fill the list: a 410 px list gives 100 px rows, against 80 px in the base
     * class's five-row case.
     */
    @Override
    public int getBestItemHeight() {
        return (int) (getHeight() / 4.1);
    }

    /**
     * basicTableInit builds one row per entry of this list.
     */
    @Override
    public List<CheckerCriteria> getTableItems() {
        return CheckerSettings.getHiPointBasicList(getContext());
    }
}
