/*
 * Draws the CRI values of one or more MK350SLog logs as rows labelled R1, R2 and so on, over a
 * grid with a 10 to 100 ruler along the top. Each onDraw first rebuilds the margins and the marker
 * size RECT_DIM from the label font sizes, then calls drawData once per log; drawData reads
 * criCount and those margins to place its rows. A log dictionary is drawn as outlined markers
 * joined by lines in each log's lineColor, and a single log as filled bars. With neither, only a
 * notice title is drawn, and otherwise the grid is drawn last, over the data.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.util.Iterator;

public class CriDiagram extends BaseDiagram {

    /**
     * Static, so every CriDiagram shares it; onDraw overwrites it before each drawing pass, and
     * drawData reads it for both marker size and text size.
     */
    static int RECT_DIM = 5;
    /**
     * Computed once when the class loads from the initial 5, so it stays 10 whatever RECT_DIM
     * later becomes.
     */
    static int RECT_DIM2 = RECT_DIM * 2;

    /**
     * Number of rows drawData draws; onDraw sets it from each log just before drawing that log, so
     * after a dictionary pass it holds the last log's count.
     */
    int criCount = 0;

    /**
     * One colour per row: row i uses entry i - 1 through tcsToRGB, so the 15 entries cover rows 1
     * to 15.
     */
    final int[] TCS_COLOR = {

            0xE8A7B0,   // 1
            0xCCB184,   // 2
            0xABC161,   // 3
            0x6FC59F,   // 4
            0x7FC2DF,   // 5
            0x8FB6FF,   // 6
            0xCCA5FF,   // 7
            0xEEA3EF,   // 8
            0xE9214C,   // 9

            0xFFF456,   // 1
            0x0CAC8A,   // 2
            0x005BC0,   // 3
            0xFFE8DA,   // 4
            0x6C7D4F,   // 5

            0xEEB0AD,   // 1

    }; // this should be in format 0xrrggbb

    public CriDiagram(Context context) {
        super(context);

        initYourStuff(context);
    }

    public CriDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);

        initYourStuff(context);
    }

    public CriDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    /**
     * The margins set here only hold until the first onDraw, which recomputes all four from
     * LABEL_FONT_SIZE.
     */
    void initYourStuff(Context context) {

        title = "CRI Diagram";

        BOTTOM  = 50;
        TOP     = 50;
        LEFT    = 25;
        RIGHT   = 25;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        getResources().getDisplayMetrics();

        // Margins scale with the label font: with LABEL_FONT_SIZE 20, TOP becomes 40, BOTTOM 10,
        // LEFT 100 and RIGHT 20, and a drawn title raises TOP to 60 because the compound multiply
        // truncates back to int.
        RIGHT = LEFT = BOTTOM = TOP = (int) LABEL_FONT_SIZE;
        TOP *= 2;
        BOTTOM /= 2;
        LEFT *= 5;

        if (shouldDrawTitle)
            TOP *= 1.5;

        // Marker size follows the small label font but is capped so that 20 rows fit the plot
        // height: with h 500, TOP 60 and BOTTOM 10 the cap is 430 / 20 = 21.
        RECT_DIM = S_LABEL_FONT_SIZE;
        int max_RECT_DIM = (h - TOP - BOTTOM) / 20;

        if (RECT_DIM > max_RECT_DIM)
            RECT_DIM = max_RECT_DIM;

        // A non-empty dictionary wins over MKLog; every entry must be an MK350SLog or the cast
        // throws.
        if (MKLogDictionary != null && MKLogDictionary.size() > 0) {

            Iterator<String> it = MKLogDictionary.keySet().iterator();
            while (it.hasNext()) {
                String akey = it.next();
                MK350Log log = MKLogDictionary.get(akey);
                criCount = ((MK350SLog) log).getCRICount();
                drawData(canvas, ((MK350SLog) log), log.lineColor);

            }

        } else if (MKLog != null) {

            // Colour 0 tells drawData to use the filled-bar style used for a single log.
            criCount = ((MK350SLog) MKLog).getCRICount();

            if (criCount > 0)
                drawData(canvas, (MK350SLog) MKLog, 0);
        } else
            criCount = 0;

        // The notice replaces the whole chart, so the grid and the normal title are skipped.
        if ((MKLogDictionary == null || MKLogDictionary.isEmpty()) && criCount <= 0) {
            drawTitle(canvas, "CRI is not available!");
            return;
        }

        // Drawn after the data so the grid lines stay visible over the bars.
        drawGrid(canvas);

        if (shouldDrawTitle)
            drawTitle(canvas);


    }

    /**
     * Draws the top, bottom and left edges of the plot and ten vertical lines. The horizontal
     * scale matches drawData's max_bar, so the line labelled 100 sits at w - RIGHT, where a value
     * of 100 ends.
     */
    void drawGrid(Canvas canvas) {

        paint.setAntiAlias(false);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);
        paint.setTextSize(LABEL_FONT_SIZE);

        // top
        canvas.drawLine(LEFT, TOP, w - RIGHT, TOP, paint);

        // bottom
        canvas.drawLine(LEFT, h - BOTTOM, w - RIGHT, h - BOTTOM, paint);

        // left
        canvas.drawLine(LEFT, h - BOTTOM, LEFT, TOP, paint);

        // Serves both as the number of divisions and as the label step, so labels run 10, 20 up to
        // 100; changing it changes both.
        int interval = 10;
        // With w 600, LEFT 100 and RIGHT 20, each division is 48 px.
        float dist = (w - LEFT - RIGHT) * 1f / interval;

        // ruler
        for (int i = 1; i <= interval; i++) {

            // Anti-aliasing is switched on for the text and off again for the one-pixel lines.
            paint.setAntiAlias(true);
            canvas.drawText("" + (i * interval),
                    LEFT - LABEL_FONT_SIZE / 2 + i * dist,
                    TOP - LABEL_FONT_SIZE / 2, paint);
            paint.setAntiAlias(false);
            canvas.drawLine(i * dist + LEFT, TOP, i * dist + LEFT, h - BOTTOM, paint);
        }


    }

    /**
     * Adds a fully opaque alpha byte to the table entry; ri is 1-based, so only 1 to 15 are valid
     * and any other value throws ArrayIndexOutOfBoundsException.
     */
    int tcsToRGB(int ri) {

        return 0xff000000 | (TCS_COLOR[ri-1]);

    }

    /**
     * Draws rows 1 to criCount of one log, with row i's baseline at TOP + i * dist. A non-zero
     * color selects the overlay style (an outlined marker at each value, joined row to row), and
     * zero selects filled bars starting at LEFT.
     */
    void drawData(Canvas canvas, MK350SLog log, int color) {

        int lastCri = 0;

        Log.v("Bingo", "criCount " + criCount);

        // One more interval than rows leaves a gap below the last row. The division is done in int
        // before becoming float: a plot height of 430 with 15 rows gives dist 430 / 16 = 26.
        int interval = criCount + 1;
        float dist = (h - TOP - BOTTOM) / interval;

        // Pixels per value unit, so 100 spans the plot width: a 480 px plot gives 4.8, and a value
        // of 80 ends 384 px right of LEFT.
        float max_bar = (float) ((w - RIGHT - LEFT) / 100.0);

        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        for (int i = 1; i < (criCount + 1); i++) {

            int col = tcsToRGB(i);
            // The cast truncates toward zero, so 79.9 shows as 79.
            int cri = (int) log.getCRI(i);

            // Reset on every row because the negative-value branches leave the paint white or in
            // stroke style.
            paint.setColor(col);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(RECT_DIM);

            canvas.drawText(" R" + i + ":", 0, TOP + i * dist, paint);

            // 如果有提供comRefColor, 則先畫出來
            if (color != 0) {

                // 先填白色在畫線
                if (cri < 0) {

                    // Positions use the absolute value, so a negative value is marked only by this
                    // translucent white fill inside its outline.
                    paint.setColor(Color.argb(200, 255, 255, 255));
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(new Rect(
                            (int) (LEFT + Math.abs(cri) * max_bar - RECT_DIM / 2),
                            (int) ( TOP + i * dist - RECT_DIM),
                            (int) (LEFT + Math.abs(cri) * max_bar + RECT_DIM / 2),
                            (int) (TOP + i * dist)), paint);
                }

                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                // Square marker RECT_DIM wide, centred on the value and resting on the row
                // baseline.
                canvas.drawRect(new Rect(
                        (int) (LEFT + Math.abs(cri) * max_bar - RECT_DIM / 2),
                                (int) ( TOP + i * dist - RECT_DIM),
                                (int) (LEFT + Math.abs(cri) * max_bar + RECT_DIM / 2),
                                (int) (TOP + i * dist)), paint);


                // Joins the previous row's marker to this one at the markers' vertical middle;
                // lastCri already holds an absolute value.
                if (i > 1)
                    canvas.drawLine(
                            lastCri * max_bar + LEFT,
                            TOP + (i - 1) * dist - RECT_DIM / 2,
                            LEFT + Math.abs(cri) * max_bar,
                            TOP + (i) * dist - RECT_DIM / 2, paint);

                paint.setStyle(Paint.Style.FILL);
                // Value text sits just right of the marker and keeps its sign.
                canvas.drawText(" " + cri, LEFT + (Math.abs(cri) * max_bar) + RECT_DIM / 2, TOP + i * dist, paint);

            } else {

                // Single-log style: the value text goes in the left margin at LEFT / 2, then a bar
                // runs from LEFT to the absolute value.
                canvas.drawText("" + cri, LEFT / 2, TOP  + i * dist, paint);
                canvas.drawRect(new Rect(
                        LEFT, (int) ( TOP  + i * dist - RECT_DIM),
                        (int) (LEFT + Math.abs(cri) * max_bar),
                        (int) (TOP  + i * dist)), paint);
                // A negative value's bar also gets a white outline, the only sign of negativity
                // apart from the text.
                if (cri < 0) {
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawRect(new Rect(
                            LEFT, (int) ( TOP  + i * dist - RECT_DIM),
                            (int) (LEFT + Math.abs(cri) * max_bar),
                            (int) (TOP  + i * dist)), paint);
                }
            }

            // Stored without sign because the next row's joining line starts at this marker's
            // position.
            lastCri = Math.abs(cri);
        }
    }


}
