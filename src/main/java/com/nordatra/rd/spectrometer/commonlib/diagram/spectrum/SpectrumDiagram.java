/*
 * Draws a normalized spectrum chart. onDraw recomputes margins from the label font size, then
 * plots the logs. Each log in MKLogDictionary becomes a trace in its lineColor; without one, the
 * single MKLog becomes wavelength-coloured bars. It then overlays grid, axis labels and optional
 * title. Samples sit 1 nm apart across a fixed 400 nm span, and each log's largest sample reaches
 * the top margin.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.spectrum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;

import java.util.ArrayList;
import java.util.Iterator;

public class SpectrumDiagram extends BaseDiagram {
	public SpectrumDiagram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initYourStuff(context);
	}

	public SpectrumDiagram(Context context, AttributeSet attrs) {
		super(context, attrs);

		initYourStuff(context);
	}

	public SpectrumDiagram(Context context) {
		super(context);

		initYourStuff(context);
	}

	void initYourStuff(Context context) {
		// These margins last only until the first onDraw, which replaces all four.
		title = "Spectrum";
        BOTTOM = 50;
        TOP = 50;
        LEFT = 25;
        RIGHT = 25;
	}
	
	 /**
     * @param Wavelength wavelength in nm
     * @return Array length 3 with color in float [0,1]
     */
    public static float[] waveLengthToRGBArray(float Wavelength) {
        double factor;
        float[] color = new float[]{0.0F, 0.0F, 0.0F};
        float Red, Green, Blue;

        // Piecewise-linear hue: in each band one channel slides between 0 and 1 while the others
        // stay fixed, e.g. 470 nm gives green (470-440)/50 = 0.6, blue 1, red 0; below 360 or from
        // 781 up is black.
        if ((Wavelength >= 360) && (Wavelength < 440)) {
            Red = -(Wavelength - 440) / (440 - 360);
            Green = 0.0F;
            Blue = 1.0F;
        } else if ((Wavelength >= 440) && (Wavelength < 490)) {
            Red = 0.0F;
            Green = (Wavelength - 440) / (490 - 440);
            Blue = 1.0F;
        } else if ((Wavelength >= 490) && (Wavelength < 510)) {
            Red = 0.0F;
            Green = 1.0F;
            Blue = -(Wavelength - 510) / (510 - 490);
        } else if ((Wavelength >= 510) && (Wavelength < 580)) {
            Red = (Wavelength - 510) / (580 - 510);
            Green = 1.0F;
            Blue = 0.0F;
        } else if ((Wavelength >= 580) && (Wavelength < 645)) {
            Red = 1.0F;
            Green = -(Wavelength - 645) / (645 - 580);
            Blue = 0.0F;
        } else if ((Wavelength >= 645) && (Wavelength < 781)) {
            Red = 1.0F;
            Green = 0.0F;
            Blue = 0.0F;
        } else {
            Red = 0.0F;
            Green = 0.0F;
            Blue = 0.0F;
        }

        // Let the intensity fall off near the vision limits

        if ((Wavelength >= 360) && (Wavelength < 420)) {
            factor = 0.3 + 0.7 * (Wavelength - 360) / (420 - 360);
        } else if ((Wavelength >= 420) && (Wavelength < 701)) {
            factor = 1;
        } else if ((Wavelength >= 701) && (Wavelength < 781)) {
            factor = 0.3 + 0.7 * (780 - Wavelength) / (780 - 700);
        } else {
            factor = 0;
        }

        color[0] = (float) (Red * factor);
        color[1] = (float) (Green * factor);
        color[2] = (float) (Blue * factor);
        return color;
    }


    /**
     * Wavelength in nm
     *
     * @param Wavelength wavelength in nm
     * @return RGB color as int
     */
    public static int waveLengthToRGB(float Wavelength) {
        float[] color = waveLengthToRGBArray(Wavelength);
        return floatColorArrayToInt(color);
    }

    /**
     * Sets alpha to 255 aka full color
     */
    public static int floatColorArrayToInt(float[] color) {
        // Channels are scaled by 255 and truncated, so components must lie in [0,1] as
        // waveLengthToRGBArray gives; {0, 0.6, 1} packs to 0xFF0099FF.
        return 0xff000000 |
                ((int) (color[0] * 255)) << 16 |
                ((int) (color[1] * 255)) << 8 |
                ((int) (color[2] * 255));

    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Log.v("Bingo", "Spectrum onDraw...");
		
		this.getResources().getDisplayMetrics();
		MK350Log someLog = null;
		
	    // With font size 24 the margins become 24 left and right, 12 top and 48 bottom, leaving
	    // room for wavelength labels under the x axis.
	    RIGHT = (int)LABEL_FONT_SIZE;
	    LEFT = RIGHT;
	    BOTTOM = RIGHT;
	    TOP = RIGHT;

	    TOP = TOP/2;
	    BOTTOM = BOTTOM*2;

	    // The dictionary takes precedence; the single log gets colour 0, which makes drawData draw
	    // filled wavelength-coloured bars instead of a line.
	    if (MKLogDictionary != null && MKLogDictionary.size() > 0) {
	    	Iterator it = MKLogDictionary.keySet().iterator();
	    	while (it.hasNext()) {
	    		String akey = (String)it.next();
	    		someLog = MKLogDictionary.get(akey);
	    		drawData(canvas, someLog, someLog.rawNM, someLog.lineColor);
	    	}
	    } else if (MKLog != null){
	    	someLog = MKLog;
    		drawData(canvas, someLog, someLog.rawNM, 0);
	    }

	    // Drawn after the data so it sits on top; the start wavelength comes from the last log
	    // drawn, or 360 if none.
	    drawGrid(canvas, someLog);
	    drawAxisLabel(canvas);
	    if (shouldDrawTitle)
	    	drawTitle(canvas);
	    
	    Log.v("Bingo", "Spectrum onDraw...done!");
	}
	
	void drawGrid(Canvas canvas, MK350Log mkLog) {
		int startWL = 360;
		if (mkLog != null)
			startWL = mkLog.startWL;
		float labelDash = 1;
		
	    paint.setAntiAlias(false);
	    paint.setColor(Color.WHITE);
	    paint.setStrokeWidth(labelDash);
	    paint.setTextSize(LABEL_FONT_SIZE);
	    
		//x axis
	    canvas.drawLine(LEFT, h - BOTTOM, w - RIGHT, h - BOTTOM, paint);
		
		//y axis
		canvas.drawLine(LEFT, h - BOTTOM, LEFT, TOP, paint);
		
		int gridLineCount = 10;
		float yDist = (float)(1.0d*(h - BOTTOM - TOP)/gridLineCount);
		
		for (int i = 1; i <= gridLineCount; i++) {
		    canvas.drawLine(LEFT, h - BOTTOM - i*yDist, w - RIGHT, h - BOTTOM - i*yDist, paint);
		}
		
		double lableDist = 50f;
		// A 360 start labels every 50 nm (360 to 760); any later start, such as 380, every 40 nm
		// (380 to 780).
		if (startWL > 360) {
			lableDist = 40;
		}
		
		// Pixels between adjacent labels: plot width times label step over 400 nm.
		double labelFactor = ((w - LEFT - RIGHT)*lableDist/400);

	    for (int i = startWL, j = 0; i <= startWL + 400; i += lableDist, j++) {
	        paint.setAntiAlias(true);
	        canvas.drawText(i + "", (float)(LEFT - LABEL_FONT_SIZE + j*labelFactor), h - BOTTOM + LABEL_FONT_SIZE, paint);
	        paint.setAntiAlias(false);
	        // The first label lies on the y axis, so it gets no extra line.
	        if (i != startWL)
	        	canvas.drawLine(((float)(LEFT + j*labelFactor)), h - BOTTOM, (float)(LEFT + j*labelFactor), TOP, paint);
	    }
	    
	}
	
	void drawData(Canvas canvas, MK350Log mkLog, ArrayList<String> rawNMArray, int cLine) {
		
	    // Pixels per nanometre; with 401 samples the last lands on the right margin.
	    float drawWidth = (float)(w - LEFT - RIGHT)/400;
		float max = 0;
		
	    // Heights are scaled to this maximum; an empty list leaves it 0 and draws nothing.
	    for (int j = 0; j < rawNMArray.size(); j++) {
			float temp = Float.parseFloat(rawNMArray.get(j));
			if (j == 0) {
			    max = temp;
			} else if (temp > max) {
			    max = temp;
			}
		}
	    
	    for (int i = mkLog.startWL, j = 0; j < rawNMArray.size(); i++, j++) {
	    	int col = waveLengthToRGB(i);
	    	float lineX = LEFT + (i - mkLog.startWL)*drawWidth;
	    	// At each sample's x a vertical segment joins the previous height to the current one,
	    	// so the segments read as one trace.
	    	if (cLine != 0) {
	    		paint.setStrokeWidth(3);
	    		paint.setColor(cLine);
        		paint.setAntiAlias(true);
        		if (j > 0) {
		    		canvas.drawLine(lineX, h - BOTTOM - Float.parseFloat(rawNMArray.get(j-1))/max*(h - BOTTOM - TOP),
		    				lineX, h - BOTTOM - Float.parseFloat(rawNMArray.get(j))/max*(h - BOTTOM - TOP), paint);
	    		}
	    	} else {
	    		paint.setAntiAlias(false);
	    		// Bars are 1.2 times the per-nanometre width so neighbours overlap without gaps.
	    		paint.setStrokeWidth(drawWidth*1.2f);
		        paint.setColor(col);
		        
			    canvas.drawLine(lineX,
			    	h - BOTTOM,
			    	lineX,
			    	h - BOTTOM - Float.parseFloat(rawNMArray.get(j))/max*(h - BOTTOM - TOP),
			    	paint);
	    	}
	    }
	}
	
	void drawAxisLabel(Canvas canvas) {

	    paint.setAntiAlias(true);
	    paint.setColor(Color.WHITE);
	    paint.setTextSize(LABEL_FONT_SIZE);
	    paint.setStyle(Paint.Style.FILL);
	    // The "1" marks the top of the y axis, where each log's largest sample is drawn.
	    canvas.drawText("\u03BB(nm)", w - LABEL_FONT_SIZE*3, h, paint);
	    canvas.drawText("1", LEFT - LABEL_FONT_SIZE, TOP + LABEL_FONT_SIZE, paint);

	    
	}
}
