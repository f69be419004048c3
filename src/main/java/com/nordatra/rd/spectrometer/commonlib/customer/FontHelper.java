package com.nordatra.rd.spectrometer.commonlib.customer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The customer typeface, loaded once from assets/fonts/calibri.ttf (Typeface.DEFAULT if that
 * fails), and a helper that applies it to a view tree.
 */
public class FontHelper {

    static final String FONT_ASSET = "fonts/calibri.ttf";
    private static Typeface customerTypeface;

    public static Typeface customerTypeface(Context ctx) {
        if (customerTypeface == null) {
            if (ctx == null)
                return Typeface.DEFAULT;
            try {
                customerTypeface = Typeface.createFromAsset(ctx.getAssets(), FONT_ASSET);
            } catch (RuntimeException e) {
                customerTypeface = Typeface.DEFAULT;
            }
        }
        return customerTypeface;
    }

    /**
     * Sets the typeface on a TextView, or on every TextView under a ViewGroup, keeping each
     * view's bold/italic style. A null view is ignored.
     */
    public static void applyFont(Context ctx, View v) {
        if (v == null)
            return;
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            int style = (tv.getTypeface() != null) ? tv.getTypeface().getStyle() : Typeface.NORMAL;
            tv.setTypeface(customerTypeface(ctx), style);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
                applyFont(ctx, vg.getChildAt(i));
        }
    }
}
