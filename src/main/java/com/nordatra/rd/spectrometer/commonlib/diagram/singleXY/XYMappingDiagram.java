/*
 * Plots one or more logs as marked points on a two-dimensional chart whose coordinates come from
 * the subclass's getXValue and getYValue. setDiagramRange fixes the full data range, and
 * optionally the area a background bitmap covers. Each onDraw rebuilds the visible window, zooming
 * around the data's centre by the scale held in the shared matrix. It then fits an aspect-correct
 * plot area into the margins and draws background, axes, marks, value text and title. mappingCoord
 * turns data coordinates into pixels for every drawing helper, so it depends on the window and
 * margins set earlier in the same onDraw.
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
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.mklog.MK350Log;

import java.util.Iterator;

/**
 * Subclasses supply a log's two axis values and may set labelX and labelY, which drawDataText
 * prints before each value.
 */
public abstract class XYMappingDiagram extends BaseDiagram {
    public XYMappingDiagram(Context context) {
        super(context);
        initYourStuff(context);
    }

    public XYMappingDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public XYMappingDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }
    

    /**
     * Visible window in data units, rewritten by each onDraw from start_o, end_o and the zoom;
     * both are null until setDiagramRange runs, so that call must come before the first draw.
     */
    private PointF start,end;
    /**
     * Data coordinates of the background image's lower-left and upper-right corners; only the
     * four-argument setDiagramRange sets them, and drawBackground reads them whenever bgImgID is
     * non-zero.
     */
    private PointF bgStart,bgEnd;
    public boolean drawFlag_DataText = true;
    public boolean drawBackgroundFlag = true;
    public boolean zoomInOutEnableFlag = true;
    /**
     * Full configured range, defaulting to the unit square; the zoomed window is always clamped
     * inside it.
     */
    private PointF start_o = new PointF(0, 0),end_o = new PointF(1, 1);
    protected String labelX, labelY;
    /**
     * Reused on every background draw instead of being allocated per frame.
     */
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    protected abstract float getXValue(MK350Log log);
    protected abstract float getYValue(MK350Log log);
    /**
     * Grid steps per data unit; onDraw raises it as the window narrows, and drawGridLabel picks
     * its decimal places from it.
     */
    protected int gridDensity = 10;
    private Context ctx;

    /**
     * Sets the diagram range together with the range covered by the background image.
     */
    public void setDiagramRange(PointF start,PointF end,
                                PointF bgStart,PointF bgEnd)
    {
        setDiagramRange(start, end);
        Log.v("Bingo","setDiagramRange!!!!");


        this.bgStart = new PointF(bgStart.x, bgStart.y);
        this.bgEnd = new PointF(bgEnd.x, bgEnd.y);
    }

    /**
     * Copies the points, so later changes to the caller's objects don't move the range; the fixed
     * range and the working window start out equal.
     */
    public void setDiagramRange(PointF start, PointF end)
    {
        this.start_o = new PointF(start.x, start.y);
        this.end_o = new PointF(end.x, end.y);
        this.start =  new PointF(start.x, start.y);
        this.end = new PointF(end.x, end.y);
    }

    /**
     * Returns the live window object that onDraw rewrites each frame, not a copy.
     */
    public PointF getStartPoint()
    {
        return start;
    }
    public PointF getEndPoint()
    {
        return end;
    }


    private void initYourStuff(Context context) {
        title = "XYMappingDiagram";
        ctx = context;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Restart from the full range so this frame's zoom is computed fresh instead of
        // compounding on the last frame's window.
        start.x = start_o.x;
        start.y = start_o.y;
        end.x = end_o.x;
        end.y = end_o.y;
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scaleV = matrixValues[Matrix.MSCALE_X];
        // Zooming out past the full range is not allowed: an x scale under 1 resets both scales to
        // 1 in the shared matrix.
        if(matrixValues[Matrix.MSCALE_X]<1.f)
        {
            scaleV = 1.f;
            matrixValues[Matrix.MSCALE_Y] = scaleV;
            matrixValues[Matrix.MSCALE_X] = scaleV;
        }
        matrix.setValues(matrixValues);

        // With no compared logs the zoom centres on MKLog's own point.
        float originalX = getXValue(MKLog);
        float originalY = getYValue(MKLog);
        //zoom in/out
        if(MKLogDictionary!=null && MKLogDictionary.size()>0)
        {
            // the centre is the mean of the compared logs alone
            originalX = 0;
            originalY = 0;
            int count = 0;
            String akey;
            for(Iterator<String> i = MKLogDictionary.keySet().iterator(); i.hasNext();)
            {
                akey = i.next();
                MK350Log log = MKLogDictionary.get(akey);
                originalX += getXValue(log);
                originalY += getYValue(log);
                count ++;
            }
            // count is at least one here because the dictionary is non-empty.
            originalX = originalX/count;
            originalY = originalY/count;
        }

        // A centre exactly zero on either axis, or zoom switched off, skips zooming and resets the
        // matrix scale to 1.
        if(originalX != 0 && originalY!=0 && zoomInOutEnableFlag)
        {
            // Half-width of the window: a range of 0 to 0.8 at scale 4 gives 0.2, and in an 800 by
            // 600 view rangeY becomes 0.15, matching the view's aspect.
            float rangeX = (end.x-start.x)/scaleV;
            float rangeY = (this.getHeight()*rangeX)/this.getWidth();

            // Finer grids as the window narrows: rangeX 0.2 keeps 10 steps per unit, 0.05 gives
            // 50, and 0.002 gives 1000.
            if(rangeX<0.003)
            {
                gridDensity = 1000;
            }
            else if(rangeX<0.008)
            {
                gridDensity = 500;
            }
            else if(rangeX<0.04)
            {
                gridDensity = 100;
            }
            else if(rangeX<0.08)
            {
                gridDensity = 50;
            }
            else if(rangeX<0.16)
            {
                gridDensity = 20;
            }
            else
            {
                gridDensity = 10;
            }

            // The window is the centre plus or minus the half-ranges, so centre (0.31, 0.33) gives
            // x 0.11 to 0.51 and y 0.18 to 0.48. Clamping only trims edges, so near a border the
            // window shrinks rather than shifts.
            end.x =originalX + rangeX;
            start.x = originalX - rangeX;
            end.y = originalY + rangeY;
            start.y = originalY - rangeY;
            if(end.x>end_o.x)
                end.x=end_o.x;
            if(end.y>end_o.y)
                end.y=end_o.y;
            if(start.x<start_o.x)
                start.x=start_o.x;
            if(start.y<start_o.y)
                start.y=start_o.y;
        }
        else
        {
            matrixValues[Matrix.MSCALE_Y] = 1.f;
            matrixValues[Matrix.MSCALE_X] = 1.f;
            matrix.setValues(matrixValues);
        }
        getResources().getDisplayMetrics();
        // Margin reserved on every side for labels.
        float threshold = LABEL_FONT_SIZE*2;

        float validdataW = end.x - start.x ;
        float validdataH = end.y - start.y ;

        // Shrinks one side so the plot keeps the data's aspect. With w 800, h 600 and a threshold
        // of 40 the area is 720 by 520; for a 0.4 by 0.3 window, 520/720 is below 0.75, so the
        // width becomes 520·0.4/0.3 ≈ 693.
        float bMax = h-2*threshold;
        float aMax = w-2*threshold;
        if(bMax/aMax >validdataH/validdataW)
            bMax = aMax*validdataH/validdataW;
        else
            aMax = bMax*validdataW/validdataH;

        // Margins centre the plot; in that example TOP and BOTTOM are 40 and LEFT and RIGHT are
        // 53.
        BOTTOM = TOP = (int)((h-bMax)/2);
        RIGHT = LEFT = (int)((w-aMax)/2);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(0xff000000);

        if(drawBackgroundFlag)
            drawBackground(canvas);

        drawAxis(canvas);
        // Without compared logs only MKLog is drawn, and colour 0 selects the default colours.
        if(MKLogDictionary==null || MKLogDictionary.size()<=0)
        {
            drawDataPoint(canvas, originalX, originalY, 0);
            drawDataText(canvas, originalX, originalY, 0, 0);
        }
        else
        {
            //draw point and text
            int count = 0;
            // count stacks each log's text block below the previous one.
            String akey;
            for(Iterator<String> i = MKLogDictionary.keySet().iterator(); i.hasNext();)
            {
                akey = i.next();
                MK350Log log = MKLogDictionary.get(akey);
                originalX = getXValue(log);
                originalY = getYValue(log);

                drawDataPoint(canvas, originalX, originalY, log.lineColor);
                drawDataText(canvas, originalX, originalY, log.lineColor, count);
                count ++;
            }
        }




        if(shouldDrawTitle)
            drawTitle(canvas);
    }

    void drawBackground(Canvas canvas)
    {
        if(bgImgID!=0)
        {
            // Decoded once and then cached in img.
            if(img==null)
                img = BitmapFactory.decodeResource(getResources(), bgImgID);


            Point ns = mappingCoord(canvas, start);
            Point ne = mappingCoord(canvas,end);
            Point nbs = mappingCoord(canvas, bgStart);
            Point nbe = mappingCoord(canvas,bgEnd);

            // Where the image ends inside the window, the destination edge moves to the image's
            // edge instead of the plot's.
            if(bgEnd.y<end.y)
                ne.y = nbe.y;
            if(bgEnd.x<end.x)
                ne.x = nbe.x;
            if(bgStart.y>start.y)
                ns.y = nbs.y;
            if(bgStart.x>start.x)
                ns.x = nbs.x;

            // The source rectangle is the window's share of the image, with y measured down from
            // bgEnd.y because bitmap rows run top to bottom. A 1000-pixel-wide image over x 0 to
            // 0.8, with the window at 0.2 to 0.6, gives left 250 and right 750.
            srcRect.left = (int)(img.getWidth()*(start.x-bgStart.x)/(bgEnd.x-bgStart.x));
            srcRect.top = (int)(img.getHeight()*(bgEnd.y-end.y)/(bgEnd.y-bgStart.y));
            srcRect.right = (int)(img.getWidth()*(end.x-bgStart.x)/(bgEnd.x-bgStart.x));
            srcRect.bottom = (int)(img.getHeight()*(bgEnd.y-start.y)/(bgEnd.y-bgStart.y));

            // ne holds the top-right and ns the bottom-left pixel corner, because mappingCoord
            // flips y.
            dstRect.left = ns.x;
            dstRect.top = ne.y;
            dstRect.right = ne.x;
            dstRect.bottom = ns.y;
            canvas.drawBitmap(img, srcRect, dstRect, paint);
        }
    }
    protected void drawGrid(Canvas canvas)
    {
        PointF startPt = getStartPoint();
        PointF endPt = getEndPoint();

        // Grid points are multiples of 1/gridDensity up to 1, so only values from 0 to 1 are
        // gridded. The loops start at the step at or below the window start: density 20 with start
        // 0.11 begins at 0.10, which the bounds test then skips.
        float gridRange = (float)1/gridDensity;
        int startGridX = (int)(startPt.x/gridRange);
        int startGridY = (int)(startPt.y/gridRange);
        for(int i=startGridX;i<=gridDensity;i++)
        {
            float x = (float)1*i/gridDensity;
            for(int j=startGridY;j<=gridDensity;j++)
            {
                float y = (float)1*j/gridDensity;
                if(x>=startPt.x && x<=endPt.x &&
                        y>=startPt.y && y<=endPt.y)
                {
                    drawRoundPoint(canvas, 0xff888888, this.mappingCoord(canvas, x , y));
                }
                // Stops once past the window's top; the outer loop likewise stops past its right
                // edge.
                if(y>endPt.y)
                    break;
            }
            if(x>endPt.x)
                break;
        }
        drawGridLabel(canvas);
    }

    protected void drawGridLabel(Canvas canvas)
    {
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.0");
        // Denser grids get more decimals: above 30 gives three, above 10 gives two, otherwise one.
        if(gridDensity>30)
        {
            df = new java.text.DecimalFormat("0.000");
        }
        else if(gridDensity>10)
        {
            df = new java.text.DecimalFormat("0.00");
        }

        paint.setTextSize(S_LABEL_FONT_SIZE);
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        // The shared paint keeps this shadow until it is cleared at the end.
        paint.setShadowLayer(5, 1, 1, Color.argb(128, 128, 128, 128));
        PointF startPt = getStartPoint();
        PointF endPt = getEndPoint();
        float gridRange = (float)1/gridDensity;
        int startGridX = (int)(startPt.x/gridRange);
        int startGridY = (int)(startPt.y/gridRange);
        for(int i=startGridX;i<=gridDensity;i++)
        {
            float x = (float)1*i/gridDensity;
            // X labels sit just below the bottom edge, nudged left to sit roughly under each grid
            // column.
            Point p1 = this.mappingCoord(canvas,x , getStartPoint().y);
            if(x>=getStartPoint().x&&x<=getEndPoint().x)
                canvas.drawText(df.format(x), p1.x-S_LABEL_FONT_SIZE*0.7f, p1.y+S_LABEL_FONT_SIZE, paint);
            if(x>endPt.x)
                break;
        }
        for(int i=startGridY;i<=gridDensity;i++)
        {
            float y = (float)1*i/gridDensity;
            // The label for zero is never drawn on the y axis.
            if(i>0)
            {
                Point p1 = this.mappingCoord(canvas,getStartPoint().x , y);
                if(y>=getStartPoint().y&&y<=getEndPoint().y)
                    canvas.drawText(df.format(y), p1.x-S_LABEL_FONT_SIZE*1.8f, p1.y+S_LABEL_FONT_SIZE/2, paint);
            }
            if(y>endPt.y)
                break;
        }
        paint.setShadowLayer(0, 0, 0, 0);
    }


    void drawAxis(Canvas canvas)
    {
        paint.setAntiAlias(false);
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Bottom and left edges of the plot area.
        canvas.drawLine(LEFT,h-BOTTOM,w-RIGHT,h-BOTTOM, paint);
        canvas.drawLine(LEFT,h-BOTTOM,LEFT,TOP, paint);


    }

    void drawDataText(Canvas canvas,float x,float y,int color,int vShift)
    {
        if(drawFlag_DataText)
        {
            // Each log's two lines take two font heights, so index vShift moves its block down by
            // 2·vShift·FONT_SIZE.
            int fShift = vShift*2*FONT_SIZE;
            paint.setAntiAlias(true);
            paint.setTextSize(FONT_SIZE);
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(FontHelper.customerTypeface(ctx));
            java.text.DecimalFormat df = new java.text.DecimalFormat("0.0000");
            String lx = labelX+" : "+df.format(x);
            String ly = labelY+" : "+df.format(y);

            Rect tmpRect = new Rect();
            paint.getTextBounds(lx, 0, lx.length(), tmpRect);

            float tw = paint.measureText(lx);

            paint.setShadowLayer(5, 1, 1, Color.argb(128, 128, 128, 128));
            // Colour 0 means white.
            if(color!=0)
                paint.setColor(color);
            else
                paint.setColor(0xffffffff);
            // Both lines start at the same x, which right-aligns the x label to the plot's right
            // edge.
            canvas.drawText(lx, w-tw-RIGHT-1, TOP+FONT_SIZE+fShift-1, paint);
            canvas.drawText(ly, w-tw-RIGHT-1, TOP+FONT_SIZE+FONT_SIZE+fShift-1, paint);
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setTypeface(FontHelper.customerTypeface(ctx));
        }
    }
    void drawDataPoint(Canvas canvas,float x,float y,int color)
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        // The default mark colour depends on whether a background is drawn; a non-zero colour
        // overrides it.
        if(this.drawBackgroundFlag)
            paint.setColor(0xff444444);
        else
            paint.setColor(0xffffffff);
        if(color!=0)
            paint.setColor(color);
        Point p = mappingCoord(canvas, x, y);
        int cx = p.x;
        int cy = p.y;

        // Mark half-size scales with h and shrinks as screen density rises.
        drawMark(canvas,cx,cy,(int)(h/30/getResources().getDisplayMetrics().density));
    }
    void drawMark(Canvas canvas,int cx,int cy,int size)
    {
        // Square outline of side 2·size with a cross through its centre.
        canvas.drawRect(new Rect(cx-size,cy-size,cx+size,cy+size), paint);
        canvas.drawLine(cx-size,cy,cx+size,cy, paint);
        canvas.drawLine(cx,cy-size,cx,cy+size, paint);
    }
    protected Point mappingCoord(Canvas canvas,double x,double y)
    {
        // Linear map from the window to the plot area: start.x goes to LEFT and end.x to w−RIGHT.
        // Y is inverted, so start.y lands at h−BOTTOM and end.y at TOP. The canvas argument is not
        // used.
        return new Point((int)(LEFT+(w-RIGHT-LEFT)*(x-start.x)/(end.x- start.x)),
                (int)(h-this.BOTTOM-(h-TOP-BOTTOM)*(y-start.y)/(end.y- start.y)));
    }
    protected Point mappingCoord(Canvas canvas,PointF p)
    {
        return mappingCoord(canvas, p.x, p.y);
    }

    void drawQuadrangle(Canvas canvas,int c,Point p1, Point p2, Point p3, Point p4)
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(c);

        // Closed outline in the order p1, p2, p3, p4.
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        canvas.drawLine(p3.x, p3.y, p2.x, p2.y, paint);
        canvas.drawLine(p3.x, p3.y, p4.x, p4.y, paint);
        canvas.drawLine(p1.x, p1.y, p4.x, p4.y, paint);

    }

    void drawEllipseAngle(Canvas canvas,int color,Point p1, Point p2, float angle)
    {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(color);

        // p1 and p2 are opposite corners of the ellipse's box; the centre is their midpoint, and
        // the half-axes are then made non-negative.
        float length_a = (p2.x - p1.x)*0.5f;
        float length_b = (p2.y - p1.y)*0.5f;
        float center_x = p1.x + length_a;
        float center_y = p1.y + length_b;

        if(length_a<0)
            length_a*=-1;
        if(length_b<0)
            length_b*=-1;

        canvas.save();
        // Rotating by 360 minus angle equals turning by −angle; save and restore keep this
        // rotation off later drawing.
        canvas.rotate(360 - angle, center_x, center_y);
        // Three concentric ellipses at one, three and five times the half-axes.
        canvas.drawOval(new RectF(center_x - 1.f * length_a, center_y - 1.f * length_b, center_x + 1.f * length_a, center_y + 1.f * length_b), paint);
        canvas.drawOval(new RectF(center_x - 3.f * length_a, center_y - 3.f * length_b, center_x + 3.f * length_a, center_y + 3.f * length_b), paint);
        canvas.drawOval(new RectF(center_x - 5.f * length_a, center_y - 5.f * length_b, center_x + 5.f * length_a, center_y + 5.f * length_b), paint);
        canvas.restore();
    }

    void drawRoundPoint(Canvas canvas, int c, Point p1)
    {
        int radius = 2;
        paint.setAntiAlias(true);
        paint.setColor(c);
        // Drawn with whatever style the shared paint currently has.
        canvas.drawOval(new RectF(p1.x - radius, p1.y-radius, p1.x+radius, p1.y+radius),paint);
    }
}
