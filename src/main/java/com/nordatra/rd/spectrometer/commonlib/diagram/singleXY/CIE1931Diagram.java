/*
 * Configures the shared CIEDiagram base as a CIE 1931 xy chart, with its title, background image,
 * axis labels, Planckian locus and ranges spanning 0 to 0.9. It plots each log's x and y, and
 * hands points given in xy back unchanged because they are already in this chart's coordinates.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;

public class CIE1931Diagram  extends CIEDiagram{

	public CIE1931Diagram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initYourStuff(context);
	}

	public CIE1931Diagram(Context context, AttributeSet attrs) {
		super(context, attrs);
		initYourStuff(context);
	}

	public CIE1931Diagram(Context context) {
		super(context);
		initYourStuff(context);		
	}
	private void initYourStuff(Context context) {   
		title = "CIE 1931";
		bgImgID = R.drawable.cie1931_090_090;
		labelX = "x";
		labelY = "y";
		drawFlag_Plankian = true;
		this.setDiagramRange(new PointF(.0f, .0f), new PointF(.9f, .9f),
	            new PointF(.0f, .0f), new PointF(.9f, .9f));
	}


	@Override
	protected float getXValue(MK350Log log) {
		// A null log plots at 0.
		return (log != null) ? log.x : 0;
	}

	@Override
	protected float getYValue(MK350Log log) {
		return (log != null) ? log.y : 0;
	}

	 /**
	  * Identity, since this diagram's axes are xy.
	  */
	 @Override
	    protected PointF cieTransformFrom_xy(PointF pt) {
	        // no transform
	        return pt;
	    }

	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}


}
