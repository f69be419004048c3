/*
 * Holds the allowed min and max for one named measurement item, together with a display name. The
 * constructor translates that name once through MK350SLog and the getters only return the stored
 * values.
 */
package com.nordatra.rd.spectrometer.commonlib.checker;

import android.content.Context;

import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

public class CheckerCriteria {
	private String item = MK350SLog.ITEM_NAME[0];
	private float max = 0.0f;
	private float min = 0.0f;
	
	/**
	 * Both defaults are replaced in the constructor.
	 */
	private String translatedName = item;
	public CheckerCriteria(Context context, String name, float minv, float maxv) {
		item = name;
		min = minv;
		max = maxv;
		
		translatedName = MK350SLog.getItemNameStringTranslated(context, item);
	}
	
	public String getItemName(){
		return item;
	}
	public float getMin(){
		return min;
	}
	public float getMax() {
		return max;
	}
	public String getTranslatedName() {
		return translatedName;
	}
}
