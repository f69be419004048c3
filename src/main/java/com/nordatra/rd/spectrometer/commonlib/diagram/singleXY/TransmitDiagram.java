/*
 * Draws a transmittance chart on an Android view. The curve is the ratio of log B's scaled raw
 * readings to log A's, clamped at 100%, across a 400 nm wavelength band. onDraw first sizes a plot
 * area that keeps the aspect ratio of the visible range held in start and end, and stores the
 * margins in LEFT, RIGHT, TOP and BOTTOM. Only then does it call the background, axis, grid and
 * curve drawers, which all place their output from those margins. The drawers share one paint and
 * do not restore all of its state, so the order of calls in onDraw decides the style and color
 * that later steps inherit.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.diagram.spectrum.SpectrumDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.text.DecimalFormat;

public class TransmitDiagram extends BaseDiagram {

	public boolean drawFlag_DataText = true;

	public boolean drawBackgroundFlag = true;

	public boolean zoomInOutEnableFlag = true;

    public MK350SLog MKLogA, MKLogB;

    private Context ctx;


    protected String labelX;
    protected String labelY;
    /**
     * The visible data range: mappingCoord sends start to the plot's bottom-left pixel and end to
     * its top-right. The default is 0 to 1 on both axes, which the grid labels read as 0% to 100%.
     */
    private PointF start =new PointF(0,0);
    private PointF end = new PointF(1,1);
    private PointF bgStart =new PointF(0,0);   // A background image starting point
    private PointF bgEnd = new PointF(1,1);    // A background image ending point

	Rect backgroundSrcRect=new Rect();  // Visible region of the background image
	Rect backgroundDstRect=new Rect();  // Target region on the canvas


    public TransmitDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }
    
    public TransmitDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }
    
    public TransmitDiagram(Context context) {
        super(context);
        
        initYourStuff(context);
    }

	/**
	 * Both getters return the field objects themselves, so a caller that changes their x or y
	 * changes the shown range on the next draw.
	 */
	public PointF getStartPoint(){ return start;}
	public PointF getEndPoint(){ return end;}
	/**
	 * Every constructor calls this. The two logs start empty, so onDraw skips the curve until both
	 * logs hold readings.
	 */
	private void initYourStuff(Context context)
	{
		title="Transmit";
		labelX = "(mn)";
		labelY = "%";
        MKLogA=new MK350SLog();
        MKLogB=new MK350SLog();

        ctx=context;
	}
	
    protected MK350Log getLogA() {
        return MKLogA;
    }
    
    protected MK350Log getLogB() {
        return MKLogB;
    }
	
    
    protected float getXValue(MK350Log MKLog) {
        return 0;
    }

    protected float getYValue(MK350Log MKLog) {
        return 0;
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// reset the zoom scale to 1
		float matrixValues[] = new float[9];
		// A scale below 1 is lifted to 1, and then both scales are set to 1 anyway, so the matrix
		// always leaves here unscaled while its other entries are kept.
		matrix.getValues(matrixValues);
		if(matrixValues[Matrix.MSCALE_X]<1.0f) {
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = 1.0f;
		}
		matrix.setValues(matrixValues);

		matrixValues[Matrix.MSCALE_X]= matrixValues[Matrix.MSCALE_Y]= 1f;
		matrix.setValues(matrixValues);


		float margin=LABEL_FONT_SIZE*2; // space for the axis labels

		float spectrumWidth = end.x-start.x;
		float spectrumHeight = end.y-start.y;

		// keep the aspect ratio of the shown range inside the region between the labels
		float displayHeight = h-2.0f*margin;
		float displayWidth = w-2.0f*margin;
		// Whichever side is relatively too long is shortened. Example: w 1000, h 600 and margin 40
		// give 920 by 520. With the default 1 by 1 range, 520/920 is below 1, so the width becomes
		// 520, which gives LEFT = RIGHT = 240 and TOP = BOTTOM = 40.
		if (displayHeight/displayWidth > spectrumHeight/spectrumWidth) {
			displayHeight = displayWidth*spectrumHeight/spectrumWidth;
		}
		else {
			displayWidth = displayHeight*spectrumWidth/spectrumHeight;
		}

		TOP = BOTTOM = (int) ((h-displayHeight)/2);
        LEFT = RIGHT = (int) ((w-displayWidth)/2);

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		paint.setColor(Color.BLACK);		


        if (drawBackgroundFlag) drawBackground(canvas);
	
		drawAxis(canvas);

        drawGrid(canvas);

		// The loop reads indices 0 to 399 of each rawNM list as float text. Shorter lists throw
		// IndexOutOfBoundsException and unparsable entries throw NumberFormatException.
		if (MKLogA.rawNM.size()>0 && MKLogB.rawNM.size()>0) {
			double lableDist = 400 / gridDensity;
            int startWL = MKLogA.startWL;
            // Any start wavelength other than 360 is treated as 380, so the axis spans either 360
            // to 760 or 380 to 780 nm.
            if (startWL != 360) startWL = 380;

        Log.v("Magic", "(3)MKLogA.startWL = "+MKLogA.startWL);

        double pre_transmit_percent=0;

		// wFactor is pixels per label step, so wFactor/lableDist is pixels per nanometre. For
		// example, a 520-pixel plot gives 1.3.
		double wFactor = (w-LEFT-RIGHT) * lableDist/400.0;

        // draw graph
    	int i=startWL, j=0;
    	// The loop makes 401 passes, with j from 0 to 400. The first pass only advances. Each
    	// later pass draws a segment from column j-1 to column j, whose end height comes from
    	// sample j-1 and whose start is the previous end, beginning at 0.
    	while ( i <= (startWL+400) ) {
        	paint.setAntiAlias(true);
           	if (i != startWL) {
        		// Each log is scaled by its own lumbdaPV factor. A zero reference gives 0 and
        		// ratios above 1 are cut to 1. Negative ratios are kept and land below the bottom
        		// axis.
        		double under = Float.parseFloat(MKLogA.rawNM.get(j-1))* MKLogA.lumbdaPV;
				double per;
				if (under==0) per=0;
				else per = Float.parseFloat(MKLogB.rawNM.get(j-1))* MKLogB.lumbdaPV/under;
				if (per>1) per=1;
        			canvas.drawLine((float)(LEFT+(j-1)*wFactor/lableDist), (int)(h-BOTTOM - (h-BOTTOM-TOP)*pre_transmit_percent),
        					(float)(LEFT+j*wFactor/lableDist), (int)(h-BOTTOM - (h-BOTTOM-TOP)*per), paint);
			        paint.setAntiAlias(false);

				pre_transmit_percent = per;
        	}
	        i+=1;
	        j+=1;
	    }
		}

        if (shouldDrawTitle)
        drawTitle(canvas);

	}

	void drawBackground(Canvas canvas) {
		if (bgImgID!=0) {
			// figure out the scaling factor of the image
			if (img== null) img = BitmapFactory.decodeResource(getResources(), bgImgID); // Load the image to memory
			 Point ns = mappingCoord(canvas, start);
			 Point ne = mappingCoord(canvas, end);
			Point nbs = mappingCoord(canvas,bgStart); // background start point on the canvas
			Point nbe = mappingCoord(canvas,bgEnd);

			// Where the image ends inside the view, the target edge is pulled in to the image's
			// mapped edge.
			if(bgEnd.y<end.y) ne.y=nbe.y; // Resize the image end point when the original end point out of range
			if(bgEnd.x<end.x) ne.x=nbe.x;
			if(bgStart.y>start.y) ns.y=nbs.y;
			if(bgStart.x>start.x) ns.x=nbs.x;

			// Source edges are the visible range as fractions of the background range, with y
			// counted from bgEnd because bitmap rows grow downward. Example: a 1000 by 500 image
			// with background 0..1 and view x 0.2..0.8, y 0.1..0.9 gives left 200, right 800, top
			// 50, bottom 450.
			backgroundSrcRect.left=(int)(img.getWidth()*(start.x-bgStart.x)/(bgEnd.x-bgStart.x));

			backgroundSrcRect.top=(int)(img.getHeight()*(bgEnd.y-end.y)/(bgEnd.y-bgStart.y));

		backgroundSrcRect.right=((int)(img.getWidth()*(end.x-bgStart.x)/(bgEnd.x-bgStart.x)));
		backgroundSrcRect.bottom=((int)(img.getHeight()*(bgEnd.y-start.y)/(bgEnd.y-bgStart.y)));
			// end maps to the top-right pixel, so ne supplies the top and right edges and ns the
			// left and bottom.
			backgroundDstRect.left=ns.x;
			backgroundDstRect.top=ne.y;
			backgroundDstRect.right=ne.x;
			backgroundDstRect.bottom=ns.y;


			// draw the bitmap into the canvas
   			canvas.drawBitmap(img, backgroundSrcRect, backgroundDstRect, paint);
		}
	}

	protected int gridDensity=10; // number of grid divisions per axis

	/**
	 * div is not checked. Zero makes the integer division 400/gridDensity throw
	 * ArithmeticException, and a value that does not divide 400, such as 7, truncates the label
	 * step to 57 nm.
	 */
	public void setGridDensity(int div)
	{
		gridDensity=div;
	}
	protected void drawGrid(Canvas canvas) {


		PointF startPt = getStartPoint();
		PointF endPt = getEndPoint();

		float gridRange=1f/gridDensity;
		// The start indices are the range start divided by the grid step and truncated. The breaks
		// end each loop after the first value past end.
		int startGridX= (int) (startPt.x/gridRange);
		int startGridY= (int) (startPt.y/gridRange);

		for(int i=startGridX;i<=gridDensity;i++)
		{
			float x=1f*i/gridDensity;
			for(int j=startGridY;j<=gridDensity;j++)
			{
				float y=1f*j/gridDensity;
				if(x>=startPt.x && x<=endPt.x && y>=startPt.y && y<=endPt.y)
							drawRoundPoint(canvas,Color.GRAY,mappingCoord(canvas,x,y));
				if(y>endPt.y) break;
			}
			if(x>endPt.x) break;
		}



		// draw x label
		double lableDist = 400/gridDensity;
		// The same 360-or-380 rule as in onDraw keeps the labels aligned with the curve.
		int startWL = MKLogA.startWL;
		if (startWL != 360) startWL = 380;

		Log.v("Magic", "(4)MKLogA.startWL = "+MKLogA.startWL);
		double wFactor = (w-LEFT-RIGHT) * lableDist/400.0;

		// Example: density 10 and start 380 give labels 380, 420, up to 780, each shifted one font
		// size left and placed one font size below the axis.
		for (int i=startWL, j=0; i<=(startWL+400); i=(int) (i+lableDist), j+=1) {
			paint.setAntiAlias(true);
			canvas.drawText("" + i, (float)(LEFT - LABEL_FONT_SIZE + j * wFactor), h - BOTTOM + LABEL_FONT_SIZE, paint);

			paint.setAntiAlias(false);
		}

		// One tick per nanometre after the first, tinted with that wavelength's color and rising
		// 5% of the plot height above the axis. The paint keeps the last tint until drawYGridLabel
		// sets white.
		for (int i=startWL, j=0; i<=(startWL+400); i+=1, j+=1) {
			paint.setAntiAlias(true);
			if (i != startWL) {
				// colored wavelength ticks along the x axis
				paint.setColor(SpectrumDiagram.waveLengthToRGB(i));
				canvas.drawLine((float) (LEFT + j * wFactor / (lableDist)), h - BOTTOM, (float) (LEFT + j * wFactor / (lableDist)), (int) (0.05 * (TOP - (h - BOTTOM)) + (h - BOTTOM)), paint);
				paint.setAntiAlias(false);
			}
		}

        // draw Y label
		drawYGridLabel(canvas);
	}

    /**
     * Labels each horizontal grid line inside the range as a percent, skipping 0. The "0%" pattern
     * multiplies by 100, so 0.3 prints as 30%.
     */
    protected void drawYGridLabel(Canvas canvas)
	{
		DecimalFormat df=new DecimalFormat("0%");
		paint.setTextSize(S_LABEL_FONT_SIZE);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setShadowLayer(5f, 1, 1, Color.argb(128, 128, 128, 128));
		PointF startPt = getStartPoint();
		PointF endPt = getEndPoint();

		float gridRange=1f/gridDensity;
		int startGridY= (int) (startPt.y/gridRange);



		for(int j=startGridY;j<=gridDensity;j++)
		{
			float y=1f*j/gridDensity;
			if(j>0) {
				Point p1 = mappingCoord(canvas, getStartPoint().x, y);
				// x sits 1.8 font sizes left of the range start, and the baseline is half a font
				// size below the grid line.
				if(y>=getStartPoint().y && y<=getEndPoint().y)
					canvas.drawText(df.format(y), p1.x - S_LABEL_FONT_SIZE * 1.8f, p1.y + S_LABEL_FONT_SIZE / 2, paint);
			}
			if(y>endPt.y) break;
		}
		// Clears the shadow so later drawing with the shared paint has none.
		paint.setShadowLayer(0f, 0f,0f, 0);
	}

    /**
     * The paint is left in stroke style, which the grid dots drawn next inherit.
     */
    void drawAxis(Canvas canvas) {
        // draw bottom
        paint.setAntiAlias(false);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

       canvas.drawLine(LEFT, h - BOTTOM, w-RIGHT, h- BOTTOM, paint);

            // draw left
            canvas.drawLine(LEFT, h - BOTTOM, LEFT, TOP, paint);
    }
    
    /**
     * Writes x and y with four decimals at the top right, one line under the other. Each vShift
     * step moves the pair down two line heights. Both lines start at the x label's width from the
     * right edge, and a transparent color means white.
     */
    void drawDataText(Canvas canvas, float x, float y, int color, int vShift) {
		if (drawFlag_DataText) {

			int fShift = vShift * 2 * FONT_SIZE;
			paint.setAntiAlias(true);
			paint.setTextSize(FONT_SIZE);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.FILL);
			Typeface tf = FontHelper.customerTypeface(ctx);
            paint.setTypeface(tf);

			DecimalFormat df = new DecimalFormat("0.0000");
			String lx = labelX + " : " + df.format(x);
			String ly = labelY + " : " + df.format(y);
			Rect tmpRect = new Rect();
			paint.getTextBounds(lx, 0, lx.length(), tmpRect);
			float tw = paint.measureText(lx);

			paint.setShadowLayer(5f, 1, 1, Color.argb(128, 128, 128, 128));
            if (color !=Color.TRANSPARENT) {
                paint.setColor(color);
            } else {
                paint.setColor(Color.WHITE);
            }

			canvas.drawText(lx, w - tw - RIGHT - 1, FONT_SIZE + TOP + fShift - 1, paint);
			canvas.drawText(ly, w - tw - RIGHT - 1, FONT_SIZE + TOP + fShift + FONT_SIZE - 1, paint);
			paint.setShadowLayer(0f, 0f,0f, 0);
			paint.setTypeface(FontHelper.customerTypeface(ctx));

		}
	}

    /**
     * The default color is dark gray with the background and white without it, and a
     * non-transparent color overrides either. The mark's half-size is h/30 divided by screen
     * density: for example, h 900 at density 3 gives 10.
     */
    void drawDataPoint(Canvas canvas, float x, float y, int color) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		if (drawBackgroundFlag) paint.setColor(Color.DKGRAY); else paint.setColor(Color.WHITE);
        if (color != Color.TRANSPARENT) {
            paint.setColor(color);
        }

		Point p = mappingCoord(canvas, x, y);
		int cx = p.x;
		int cy = p.y;

		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		drawMark(canvas, cx, cy, (int) (h/30/metrics.density));
    }
    
	/**
	 * Draws a square of half-size size around the point, with a cross through its centre.
	 */
	void drawMark(Canvas canvas, int cx, int cy, int size) {
        Rect r = new Rect(cx - size, cy - size, cx + size, cy + size);
        canvas.drawRect(r, paint);
		canvas.drawLine(cx - size, cy, cx + size, cy, paint);
		canvas.drawLine(cx, cy - size, cx, cy + size, paint);
	}

	/**
	 * Linear map from start..end to the plot box, with y flipped so larger values sit higher.
	 * Example: w 1000, h 600, LEFT = RIGHT = 240, TOP = BOTTOM = 40 and range 0..1 map (0.5, 0.25)
	 * to (500, 430).
	 */
	protected Point mappingCoord(Canvas canvas, double x, double y) {
		return new Point((int) (LEFT + (w - RIGHT - LEFT) * (x-start.x) / (end.x-start.x)),
				(int) (h - BOTTOM - (h - TOP - BOTTOM) * (y-start.y) / (end.y-start.y)));
	}

	protected Point mappingCoord(Canvas canvas, PointF p) {
		return mappingCoord(canvas,p.x,p.y);
	}


	void drawRoundPoint(Canvas canvas, int c, Point p1) {
			int radius = 2;
			paint.setAntiAlias(true);
			paint.setColor(c);
			canvas.drawOval(new RectF(p1.x - radius, p1.y - radius, p1.x + radius, p1.y + radius), paint);
	}

}
