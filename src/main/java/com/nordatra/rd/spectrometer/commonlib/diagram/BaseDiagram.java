package com.nordatra.rd.spectrometer.commonlib.diagram;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350SLog;

import java.util.LinkedHashMap;

/**
 * Common base of the diagram views: plot insets, shared paint and font sizes, the log(s) to draw
 * and the title. A horizontal fling turns the container's page, and a pinch scales matrix, which
 * subclasses read as the user zoom.
 */
public class BaseDiagram extends View {

    /** Fling travel must exceed widthPixels / FLING_WIDTH_DIVISOR, as in the list views. */
    static final int FLING_WIDTH_DIVISOR = 6;
    /** Minimum fling speed in px/s. */
    static final float FLING_MIN_VELOCITY = 1000;

    /** Pixel insets of the plot area. */
    protected int LEFT, TOP, RIGHT, BOTTOM;
    /** View size in px, updated on size change and at the start of onDraw. */
    protected int w, h;

    /** Size in px of the value read-out text. */
    protected int FONT_SIZE;
    /** Size in px of the axis labels (sp x density). */
    public float LABEL_FONT_SIZE;
    /** Size in px of the grid labels. */
    protected int S_LABEL_FONT_SIZE;

    protected Paint paint;
    /** User zoom; only MSCALE_X and MSCALE_Y are used. */
    protected Matrix matrix;
    /** Decoded background image, built by subclasses from bgImgID. */
    protected Bitmap img;
    /** Drawable id of the background image, 0 for none. */
    protected int bgImgID = 0;
    protected String title = "";
    public boolean shouldDrawTitle = true;

    /** The single log shown. */
    protected MK350Log MKLog;
    /** Logs shown together in compare mode; null when not comparing. */
    protected LinkedHashMap<String, MK350Log> MKLogDictionary;

    private DiagramContainer container;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public BaseDiagram(Context context) {
        super(context);
        init(context);
    }

    public BaseDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        FONT_SIZE = (int) (16 * density);
        LABEL_FONT_SIZE = 12 * density;
        S_LABEL_FONT_SIZE = (int) (10 * density);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(FontHelper.customerTypeface(context));
        matrix = new Matrix();

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null || scaleDetector.isInProgress())
                    return false;
                int minTravel = getResources().getDisplayMetrics().widthPixels / FLING_WIDTH_DIVISOR;
                if (Math.abs(e1.getRawX() - e2.getRawX()) > minTravel
                        && Math.abs(velocityX) > FLING_MIN_VELOCITY && container != null) {
                    if (velocityX < 0)
                        container.nextPage();
                    else
                        container.prePage();
                    return true;
                }
                return false;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float s = detector.getScaleFactor();
                matrix.postScale(s, s);
                invalidate();
                return true;
            }
        });
    }

    public void setLog(MK350Log log) {
        MKLog = log;
        invalidate();
    }

    public void setLog(MK350SLog log) {
        MKLog = log;
        invalidate();
    }

    /** Keeps the reference: later edits of the map show on the next draw. */
    public void setLogList(LinkedHashMap<String, MK350Log> list) {
        MKLogDictionary = list;
        invalidate();
    }

    public MK350Log getLog() {
        return MKLog;
    }

    /** Drops the user zoom. */
    public void resetMatrix() {
        matrix.reset();
    }

    /** The container that gets page turns from a fling; may stay null. */
    public void setDiagramContainer(DiagramContainer dc) {
        container = dc;
    }

    @Override
    protected void onSizeChanged(int nw, int nh, int oldw, int oldh) {
        super.onSizeChanged(nw, nh, oldw, oldh);
        w = nw;
        h = nh;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        w = getWidth();
        h = getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    protected void drawTitle(Canvas canvas) {
        drawTitle(canvas, title);
    }

    /** Draws text centred in the top band. */
    protected void drawTitle(Canvas canvas, String text) {
        if (text == null)
            return;
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(LABEL_FONT_SIZE);
        paint.setTypeface(FontHelper.customerTypeface(getContext()));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, w / 2f, LABEL_FONT_SIZE * 1.5f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
