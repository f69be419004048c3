/*
 * Draws a CIE chromaticity chart over the grid from XYMappingDiagram: the spectral-locus
 * horseshoe, the Planckian locus from CIEUtil.bb rows, reference illuminant dots and colour-bin
 * outlines, each layer switched on by a public drawFlag field. Every chart point takes the same
 * path: a subclass turns a CIE xy pair into diagram coordinates through cieTransformFrom_xy, then
 * mappingCoord turns that into canvas pixels. Bin shapes come from a CIEBin that refreshBin
 * creates and reloads from a spreadsheet in the document directory, so refreshBin has to run
 * before any draw with drawFlag_Bin set.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.color.CIEBin;
import com.nordatra.rd.spectrometer.commonlib.color.CIEUtil;
import com.nordatra.rd.spectrometer.commonlib.diagram.BinPolygon;
import com.nordatra.rd.spectrometer.commonlib.diagram.MacAdamEllipse;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.util.ArrayList;

public abstract class CIEDiagram extends XYMappingDiagram {
    private static final int colorPlanckianLocus=0xFFFF0000;
    /**
     * Created lazily by refreshBin and only read elsewhere; it is null until then, and drawBin
     * dereferences it without a check.
     */
    private CIEBin block;
    public boolean 	drawFlag_Plankian				= false;
    public boolean	 drawFlag_Horseshoe				= false;
    public boolean	 drawFlag_LightSource			= false;
    public boolean	 drawFlag_Bin			= false;

    int colorC78_377 = 0xff00ff00;
    int colorC78_377_C = 0xffff0000;
    int colorLightSource = 0xffff0000;
    int colorHorseshoe =  0xffffffff;
    int colorHorseshoeNode =   0xffffff00;

    public CIEDiagram(Context context) {
        super(context);
        initYourStuff(context);
    }

    public CIEDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public CIEDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    public CIEBin getCurrentBlock(){
        return block;
    }

    private void initYourStuff(Context context){
        Log.v("Janice", "CIEDiagram initYourStuff");
    }

    /**
     * Maps a CIE xy pair into this diagram's coordinate space, the space that mappingCoord and the
     * getStartPoint/getEndPoint range checks work in.
     */
    protected abstract PointF cieTransformFrom_xy(PointF pf);

    protected PointF cieTransformFrom_xyFloats(float x, float y) {
        return cieTransformFrom_xy(new PointF(x, y));
    }

    /**
     * Narrows both values to float before the transform, so double table values keep only float
     * precision.
     */
    protected PointF cieTransformFrom_xyFloats(double x, double y) {
        return cieTransformFrom_xy(new PointF((float)x, (float)y));
    }

    protected void drawPlanckianLocus(Canvas canvas){
        // These settings stay on the shared paint after the method returns, so later layers
        // inherit the stroke width unless they reset it.
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        paint.setColor(colorPlanckianLocus);
        PointF startPt = getStartPoint();
        PointF endPt = getEndPoint();
        // Walks rows 1, 5, 9, and so on, and from the second of these on joins each row to the one
        // four back; row 0 and the rows between steps are never read. For example, i=5 draws the
        // segment from row 1 to row 5.
        for (int i = 1; i < CIEUtil.bb.length; i+=4) {
            if(i>1) {
                PointF pf1 = cieTransformFrom_xyFloats(CIEUtil.bb[i][0], CIEUtil.bb[i][1]);
                PointF pf2 = cieTransformFrom_xyFloats(CIEUtil.bb[i-4][0], CIEUtil.bb[i-4][1]);
                // A segment is kept when either end lies strictly inside the start/end window, so
                // a segment crossing the window edge is still drawn in full, while one with both
                // ends outside is skipped. The test assumes the start point is the smaller corner
                // on both axes.
                if( pf1.x>startPt.x && pf1.x<endPt.x && pf1.y>startPt.y && pf1.y<endPt.y
                    || pf2.x>startPt.x && pf2.x<endPt.x && pf2.y>startPt.y && pf2.y<endPt.y){
                    Point p1 = mappingCoord(canvas, pf1);
                    Point p2 = mappingCoord(canvas, pf2);
                    canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
                }
            }
        }

    }

    void drawBin(Canvas canvas){
        // Mode 0 draws polygon bins; any other mode draws MacAdam ellipses from the same block.
        if(block.getMode()==0){
            for (int i = 0; i < block.getBins().size(); i++) {
                // A showBinIndex equal to the list size means show all; any other value shows only
                // that index. With 5 bins, 5 draws all and 2 draws only the third; a value past
                // the size draws none.
                if (block.showBinIndex==block.getBins().size() || block.showBinIndex==i) {
                    BinPolygon bin = block.getBins().get(i);
                    drawBinQuad(canvas, bin.getCoords(), bin.center, bin.name);
                }
            }
        }else{
            Log.v("Janice", "drawSDCM  ");
            for (int i = 0; i < block.getEllipses().size(); i++) {
                if (block.showBinIndex==block.getEllipses().size() || block.showBinIndex==i) {
                    MacAdamEllipse ellipse = block.getEllipses().get(i);
                    drawBinEllipse(canvas, ellipse.getCenter(), ellipse.getLengthOfTheXaxis(), ellipse.getLengthOfTheYaxis(), ellipse.getAngle(), ellipse.getName());
                }
            }
        }
    }

    /**
     * Prefers ANSI.xls in the document directory and falls back to dANSI.xls when it is absent;
     * the fallback's existence is not checked before readfile. Both lists are cleared first so the
     * reload starts from an empty block, and the result is whatever getBins gives after the read.
     */
    ArrayList<BinPolygon> refreshBin(Context vContext){
        String filepath = UprTelnetClient.getDocumentDir(vContext) + "/ANSI.xls";
        if (!(new File(filepath)).exists()) {
            Log.v("Bingo", "@@ defaultBlock");
            filepath = UprTelnetClient.getDocumentDir(vContext)+"/dANSI.xls";
        }
        Log.v("Bingo", "@@ block");

        if(block == null){
            block = new CIEBin();
        }
        if(block.getBins() != null){
            block.getBins().clear();
        }
        if(block.getEllipses() != null){
            block.getEllipses().clear();
        }
        block.readfile(filepath);
        return block.getBins();
    }

    /**
     * length_a and length_b act as half-axes in xy units: the ellipse box runs from center minus
     * them to center plus them, each corner transformed on its own, and angle rotates it. For
     * center (0.30, 0.30), a 0.01 and b 0.005, the corners are (0.29, 0.295) and (0.31, 0.305).
     */
    void drawBinEllipse(Canvas canvas, PointF center, float length_a, float length_b, float angle, String label){
        drawRoundPoint(canvas, colorC78_377_C, mappingCoord(canvas, cieTransformFrom_xyFloats(center.x, center.y)));
        //drawBinEllipse
        drawEllipseAngle(canvas, colorC78_377, mappingCoord(canvas, cieTransformFrom_xyFloats(center.x-length_a, center.y-length_b)),
                mappingCoord(canvas, cieTransformFrom_xyFloats(center.x+length_a, center.y+length_b)), angle);

        Point pt = mappingCoord(canvas, cieTransformFrom_xyFloats(center.x, center.y));
        paint.setColor(colorC78_377_C);
        paint.setStyle(Paint.Style.FILL);
        //定義文字
        canvas.drawText(label, pt.x, pt.y, paint);
    }

    /**
     * quad holds four [x, y] corners in drawing order and center one [x, y] pair, all in CIE xy;
     * each is transformed and then mapped to canvas pixels, and the label's text origin is the
     * center point.
     */
    void drawBinQuad(Canvas canvas, float[][] quad, float[] center, String label){
        drawRoundPoint(canvas, colorC78_377_C, mappingCoord(canvas, cieTransformFrom_xyFloats(center[0], center[1])));
        drawQuadrangle(canvas, colorC78_377,
                mappingCoord(canvas, cieTransformFrom_xyFloats(quad[0][0], quad[0][1])),
                mappingCoord(canvas, cieTransformFrom_xyFloats(quad[1][0], quad[1][1])),
                mappingCoord(canvas, cieTransformFrom_xyFloats(quad[2][0], quad[2][1])),
                mappingCoord(canvas, cieTransformFrom_xyFloats(quad[3][0], quad[3][1])));

        Point pt = mappingCoord(canvas, cieTransformFrom_xyFloats(center[0], center[1]));
        paint.setColor(colorC78_377_C);
        paint.setStyle(Paint.Style.FILL);
        //定義文字
        canvas.drawText(label, pt.x, pt.y, paint);
    }

    /**
     * Plots the stored A, B, C, D65 and E illuminant points as separate dots.
     */
    protected void drawLightSource(Canvas canvas){
        drawRoundPoint(canvas, colorLightSource, mappingCoord(canvas, cieTransformFrom_xyFloats(CIEUtil.illuminant_A[0], CIEUtil.illuminant_A[1])));
        drawRoundPoint(canvas, colorLightSource, mappingCoord(canvas, cieTransformFrom_xyFloats(CIEUtil.illuminant_B[0], CIEUtil.illuminant_B[1])));
        drawRoundPoint(canvas, colorLightSource, mappingCoord(canvas, cieTransformFrom_xyFloats(CIEUtil.illuminant_C[0], CIEUtil.illuminant_C[1])));

        drawRoundPoint(canvas, colorLightSource, mappingCoord(canvas, cieTransformFrom_xyFloats(CIEUtil.illuminant_D65[0], CIEUtil.illuminant_D65[1])));
        drawRoundPoint(canvas, colorLightSource, mappingCoord(canvas, cieTransformFrom_xyFloats(CIEUtil.illuminant_E[0], CIEUtil.illuminant_E[1])));
    }

    protected void drawHorseshoe(Canvas canvas){
        paint.setAntiAlias(true);
        paint.setColor(colorHorseshoe);
        // Each table row is XYZ, and XYZ2xyz yields chromaticity, of which only the first two
        // entries are used. Each node gets a dot, each later node gets a segment back to its
        // predecessor, and the first pass draws a segment from the first to the last node, so n
        // rows give n edges forming a closed loop.
        for (int i = 0; i < CIEUtil.cie1931ChromaticityXYZ.length; i++) {
            float[] xyz = CIEUtil.XYZ2xyz(CIEUtil.cie1931ChromaticityXYZ[i]);
            drawRoundPoint(canvas, colorHorseshoeNode, mappingCoord(canvas, cieTransformFrom_xy(new PointF(xyz[0], xyz[1]))));
            if(i>0) {
                xyz = CIEUtil.XYZ2xyz(CIEUtil.cie1931ChromaticityXYZ[i]);
                Point p1 = mappingCoord(canvas, cieTransformFrom_xy(new PointF(xyz[0], xyz[1])));
                xyz = CIEUtil.XYZ2xyz(CIEUtil.cie1931ChromaticityXYZ[i-1]);
                Point p2 = mappingCoord(canvas, cieTransformFrom_xy(new PointF(xyz[0], xyz[1])));

                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
            }else{
                // close the horseshoe: first node to last node
                xyz = CIEUtil.XYZ2xyz(CIEUtil.cie1931ChromaticityXYZ[0]);
                Point p1 = mappingCoord(canvas, cieTransformFrom_xy(new PointF(xyz[0], xyz[1])));
                xyz = CIEUtil.XYZ2xyz(CIEUtil.cie1931ChromaticityXYZ[CIEUtil.cie1931ChromaticityXYZ.length-1]);
                Point p2 = mappingCoord(canvas, cieTransformFrom_xy(new PointF(xyz[0], xyz[1])));
                canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);

        //plankian Locus
        if (drawFlag_Plankian)
            drawPlanckianLocus(canvas);

        //draw line at horse shoe
        if (drawFlag_Horseshoe)
            drawHorseshoe(canvas);
        //DrawBin ANSI bin /target zone

        if (drawFlag_Bin)
            drawBin(canvas);

        if (drawFlag_LightSource)
            drawLightSource(canvas);
    }
}
