/*
 * A TM30MappingDiagram set up with the title "TM30", its background drawable, axis labels Rf and
 * Rg, and a range of -1.5 to 1.5. Each constructor runs the superclass constructor, then
 * initYourStuff sets these fields. setLog and onDraw only defer to the superclass.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

public class TM30Diagram extends TM30MappingDiagram {

	public TM30Diagram(Context context) {
		super(context);
		initYourStuff(context);
	}
	
    public TM30Diagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public TM30Diagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    /** 是否繪製Bin */
    public boolean drawFlag_Bin = false;

    @Override
    public void setLog(MK350SLog log) 
    {
    	super.setLog(log);
    }
    
    private void initYourStuff(Context context) {
    	Log.v("Morgan", "TM30Diagram initYourStuff");
    	title = "TM30";
    	bgImgID = R.drawable.tm30_bg;

    	labelX = "Rf";
    	labelY = "Rg";
    	
    	// Both point pairs span -1.5 to 1.5 on each axis, centred on zero.
    	setDiagramRange(new PointF(-1.5f, -1.5f), new PointF(1.5f, 1.5f),
    		    		new PointF(-1.5f, -1.5f), new PointF(1.5f, 1.5f));

    }

    @Override
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
    }

}
