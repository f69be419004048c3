/*
 * Configures the shared CIEDiagram base as a CIE 1976 u'v' chart, with its own background, axis
 * labels and Planckian locus. The first range pair spans 0 to 0.7 and the second 0 to 0.9. Logs
 * are plotted by their up and vp values. Points given in 1931 xy are converted with CIEUtil so
 * they land in u'v' coordinates.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.color.CIEUtil;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;

public class CIE1976Diagram  extends CIEDiagram{

	public CIE1976Diagram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initYourStuff(context);
	}

	public CIE1976Diagram(Context context, AttributeSet attrs) {
		super(context, attrs);
		initYourStuff(context);
	}

	public CIE1976Diagram(Context context) {
		super(context);
		initYourStuff(context);		
	}

	private void initYourStuff(Context context) {   
		title = "CIE 1976";
		bgImgID = R.drawable.cie1976_090_090;
		labelX = "u'";
		labelY = "v'";
		drawFlag_Plankian = true;
		this.setDiagramRange(new PointF(.0f, .0f), new PointF(.7f, .7f),
				new PointF(.0f,.0f), new PointF(.9f,.9f));
	}

	@Override
	protected float getXValue(MK350Log log) {
		// A null log plots at 0, as in getYValue.
		return (log  != null) ?  log.up : 0;
	}

	@Override
	protected float getYValue(MK350Log log) {
		return (log != null) ?  log.vp : 0;
	}
	@Override
	protected PointF cieTransformFrom_xy(PointF pt) {
		// Converts xy input to u'v' so that points defined in xy line up with this diagram's axes.
		return CIEUtil.cie1931ToCie1976(pt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
