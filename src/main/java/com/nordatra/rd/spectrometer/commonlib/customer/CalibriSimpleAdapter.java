/*
 * Makes list rows use the customer typeface: every row view SimpleAdapter builds or recycles is
 * passed through FontHelper.applyFont before it is returned.
 */
package com.nordatra.rd.spectrometer.commonlib.customer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose rows use the customer typeface.
 */
public class CalibriSimpleAdapter extends SimpleAdapter {

    private final Context ctx;

    public CalibriSimpleAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // Kept for getView, which needs a Context to load the typeface.
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Recycled rows come through here too, so the font is set again on each call.
        FontHelper.applyFont(ctx, view);
        return view;
    }
}
