/*
 * A chart view that plots two closed outlines, a black one for reference points and a red one for
 * test points, over an optional background bitmap. It also draws a white 6 by 6 grid, two axes and
 * two index values in the top right corner. setDiagramRange must run before the first onDraw,
 * because start and end stay null until then. Each onDraw resets the working range, fits a
 * centered plot box, and draws its layers in order, mapping data to pixels with mappingCoord. As a
 * telnet state handler, commandDone dismisses the progress dialog, shows an alert, then posts a
 * parse of the result file and a redraw; the parsed point lists are static and shared by every
 * instance.
 */
package com.nordatra.rd.spectrometer.commonlib.diagram.singleXY;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.customer.FontHelper;
import com.nordatra.rd.spectrometer.commonlib.diagram.BaseDiagram;
import com.nordatra.rd.spectrometer.commonlib.net.UprTelnetClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class TM30MappingDiagram  extends BaseDiagram implements UprTelnetClient.TelnetStateHandle {

    public boolean drawFlag_DataText = true;
    public boolean drawBackgroundFlag = true;
    public boolean zoomInOutEnableFlag = true;
    /**
     * Both are set by parseLog from the first two lines of the result file and printed by
     * drawDataText after labelX and labelY.
     */
    float fidelityIndex = 0;
    float gamutIndex = 0;

    /**
     * The data-range corners that the background image covers; only the four-argument
     * setDiagramRange sets them, and drawBackground reads them whenever bgImgID is nonzero.
     */
    private PointF bgStart;
    private PointF bgEnd;

    private Context ctx;

    /**
     * The range as the caller set it; start and end are working copies that onDraw resets from
     * these on every frame and that mappingCoord reads.
     */
    private PointF start_o = new PointF(0f, 0f);
    private PointF end_o = new PointF(1f, 1f);
    private PointF start;
    private PointF end;
    protected String labelX;
    protected String labelY;
    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    /**
     * Static, so every instance draws the same lists; null until the first parse, then cleared and
     * refilled in place by each later parse.
     */
    static ArrayList<PointF> tm30_reference_array;
    static ArrayList<PointF> tm30_test_array;

    public TM30MappingDiagram(Context context) {
        super(context);
        initYourStuff(context);
    }

    public TM30MappingDiagram(Context context, AttributeSet attrs) {
        super(context, attrs);
        initYourStuff(context);
    }

    public TM30MappingDiagram(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initYourStuff(context);
    }

    public void setDiagramRange(PointF _start, PointF _end, PointF _bgStart,
                                PointF _bgEnd) {
        // The new PointF objects copy the caller's values, so later changes to the arguments do
        // not move the range.
        setDiagramRange(_start, _end);
        Log.v("Bingo", "setDiagramRange!!!!");
        this.bgStart = new PointF(_bgStart.x, _bgStart.y);
        this.bgEnd = new PointF(_bgEnd.x, _bgEnd.y);
    }

    public void setDiagramRange(PointF _start, PointF _end) {
        // Original and working points are separate objects, so onDraw writing into start and end
        // never changes start_o and end_o.
        start_o = new PointF(_start.x, _start.y);
        end_o = new PointF(_end.x, _end.y);
        this.start = new PointF(_start.x, _start.y);
        this.end = new PointF(_end.x, _end.y);
    }

    public PointF getStartPoint() {
        // Returns the live working point, not a copy; onDraw overwrites its fields on every frame.
        return start;
    }

    public PointF getEndPoint() {
        return end;
    }

    private void initYourStuff(Context context) {
        title = "TM30MappingDiagram";
        ctx = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The working range is restored before any drawing, so every layer maps through the range
        // last set by setDiagramRange.
        start.x = start_o.x;
        start.y = start_o.y;
        end.x = end_o.x;
        end.y = end_o.y;

        float[] values = new float[9];
        matrix.getValues(values);
        // never zoom out below the original size
        if (values[Matrix.MSCALE_X] < 1) {
            values[Matrix.MSCALE_X] = values[Matrix.MSCALE_Y] = 1;
        }
        matrix.setValues(values);

        // Reserves two label font heights on each side before the plot box is fitted.
        float padding = LABEL_FONT_SIZE * 2;
        float a, b;

        a = (end.x - start.x);
        b = (end.y - start.y);
        float ymax = h - 2 * padding;
        float xmax = w - 2 * padding;

        // keep the aspect ratio of the diagram range
        if (ymax / xmax > b / a) {
            ymax = xmax * b / a;
        } else {
            xmax = ymax * a / b;
        }
        TOP = BOTTOM = (int) ((h - ymax) / 2);
        LEFT = RIGHT = (int) ((w - xmax) / 2);

        // Later calls paint over earlier ones, so the background comes first and the outlines and
        // title lie on top.
        if (drawBackgroundFlag)
            drawBackground(canvas);
        drawAxis(canvas);
        drawDataText(canvas, fidelityIndex, gamutIndex, 0, 0);
        drawGrid(canvas);

        drawTM30circle(canvas);
        if (shouldDrawTitle)
            drawTitle(canvas);
    }

    void drawBackground(Canvas canvas) {
        // The bitmap is decoded once and cached in img; later frames reuse it.
        if (bgImgID != 0) {
            if (img == null)
                img = BitmapFactory.decodeResource(getResources(), bgImgID);
            Point ns = mappingCoord(canvas, start);
            Point ne = mappingCoord(canvas, end);
            Point nbs = mappingCoord(canvas, bgStart);
            Point nbe = mappingCoord(canvas, bgEnd);
            // ns is the bottom-left pixel and ne the top-right; each edge moves inward to the
            // image edge wherever the image range ends inside the view range, so the bitmap fills
            // only the overlap.
            if (bgEnd.y < end.y)
                ne.y = nbe.y;
            if (bgEnd.x < end.x)
                ne.x = nbe.x;
            if (bgStart.y > start.y)
                ns.y = nbs.y;
            if (bgStart.x > start.x)
                ns.x = nbs.x;

            // Source edges are the same inner box as a fraction of the image range; with
            // bgStart.x=0, bgEnd.x=1, start.x=0.25 and an 800 px image, left is 200. Rows count
            // from bgEnd.y because bitmap row 0 is the top.
            srcRect.left = (int) (img.getWidth() * (Math.max(start.x, bgStart.x) - bgStart.x) / (bgEnd.x - bgStart.x));
            srcRect.top = (int) (img.getHeight() * (bgEnd.y - Math.min(end.y, bgEnd.y)) / (bgEnd.y - bgStart.y));
            srcRect.right = (int) (img.getWidth() * (Math.min(end.x, bgEnd.x) - bgStart.x) / (bgEnd.x - bgStart.x));
            srcRect.bottom = (int) (img.getHeight() * (bgEnd.y - Math.max(start.y, bgStart.y)) / (bgEnd.y - bgStart.y));
            dstRect.left = ns.x;
            dstRect.top = ne.y;
            dstRect.right = ne.x;
            dstRect.bottom = ns.y;
            canvas.drawBitmap(img, srcRect, dstRect, paint);
        }
    }

    protected void drawGrid(Canvas canvas) {
        // Integer division can leave the last line short of the edge: a 560 px box gives steps of
        // 93, so the seventh line lands at LEFT+558.
        int xDividLength = (w - RIGHT - LEFT) / 6;
        int yDividLength = (h - BOTTOM - TOP) / 6;

        paint.setAntiAlias(false);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        for (int i = 0; i <= 6; i++) {
            canvas.drawLine(LEFT, h - BOTTOM - yDividLength * i, w - RIGHT, h - BOTTOM - yDividLength * i, paint);
            canvas.drawLine(LEFT + xDividLength * i, h - BOTTOM, LEFT + xDividLength * i, TOP, paint);
        }
    }

    void drawTM30circle(Canvas canvas) {
        Point start;
        Point end;
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Each outline is closed by joining its last point back to the first; an empty list draws
        // nothing, and the test outline is drawn only when the reference list exists.
        if (tm30_reference_array != null) {
            int length = tm30_reference_array.size();
            for (int i = 0; i < length; i++) {
                start = mappingCoord(canvas, tm30_reference_array.get(i));
                if ((i + 1) == length)
                    end = mappingCoord(canvas, tm30_reference_array.get(0));
                else
                    end = mappingCoord(canvas, tm30_reference_array.get(i + 1));
                canvas.drawLine(start.x, start.y, end.x, end.y, paint);
            }
            paint.setColor(Color.RED);

            if (tm30_test_array != null) {
                length = tm30_test_array.size();
                for (int i = 0; i < length; i++) {
                    start = mappingCoord(canvas, tm30_test_array.get(i));
                    if ((i + 1) == length)
                        end = mappingCoord(canvas, tm30_test_array.get(0));
                    else
                        end = mappingCoord(canvas, tm30_test_array.get(i + 1));
                    canvas.drawLine(start.x, start.y, end.x, end.y, paint);
                }
            }
        }
    }

    void drawAxis(Canvas canvas) {
        paint.setAntiAlias(false);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        // Draws the bottom and left edges of the plot box only.
        canvas.drawLine(LEFT, h - BOTTOM, w - RIGHT, h - BOTTOM, paint);
        canvas.drawLine(LEFT, h - BOTTOM, LEFT, TOP, paint);
    }

    void drawDataText(Canvas canvas, float ciex, float ciey, int color, int vShift) {
        if (drawFlag_DataText) {
            // onDraw passes color 0 and vShift 0, so the pair is white and starts just below TOP;
            // each vShift step moves it down two lines.
            int fShift = 2 * vShift * FONT_SIZE;

            paint.setAntiAlias(true);
            paint.setTextSize(FONT_SIZE);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(FontHelper.customerTypeface(ctx));

            DecimalFormat df = new DecimalFormat("0.0000");
            String lx = labelX + " : " + df.format(ciex);
            String ly = labelY + " : " + df.format(ciey);
            Rect tmpRect = new Rect();
            paint.getTextBounds(lx, 0, lx.length(), tmpRect);
            float tw = paint.measureText(lx);
            paint.setShadowLayer(5.0f, 1.0f, 1.0f, Color.argb(128, 128, 128, 128));
            if (color != 0) {
                paint.setColor(color);
            } else {
                paint.setColor(Color.WHITE);
            }
            // Both lines start at the x that right-aligns the first line, so the second line
            // shares its left edge.
            canvas.drawText(lx, w - tw - RIGHT - 1, FONT_SIZE + TOP + fShift - 1, paint);
            canvas.drawText(ly, w - tw - RIGHT - 1, FONT_SIZE + TOP + fShift + FONT_SIZE - 1, paint);
            // The paint is shared with the other draw steps, so the shadow is cleared here to keep
            // it off later strokes.
            paint.setShadowLayer(0, 0, 0, 0);
            paint.setTypeface(FontHelper.customerTypeface(ctx));
        }
    }

    protected Point mappingCoord(Canvas g, double ciex, double ciey) {

        // This is a linear map with y flipped. With start=(0,0), end=(1,1), w=800, h=600,
        // LEFT=RIGHT=120 and TOP=BOTTOM=20, the point (0.5, 0.25) maps to x=120+0.5*560=400 and
        // y=600-(20+0.25*560)=440.
        int x = (int) (LEFT + ((ciex - start.x) * (w - RIGHT - LEFT) / (end.x - start.x)));
        int y = (int) (h - (BOTTOM + (ciey - start.y) * (h - TOP - BOTTOM) / (end.y - start.y)));

        return new Point(x, y);
    }

    protected Point mappingCoord(Canvas g, PointF p) {
        return mappingCoord(g, p.x, p.y);
    }

    ProgressDialog ringProgressDialog;

    void showProgress(Context c) {
        // Shows an indeterminate dialog and stores it so that commandDone can dismiss it.
        ringProgressDialog = ProgressDialog.show(c, "TM30 measure...", "Measure ...", true);
    }

    AlertDialog dlg;

    @Override
    public void commandDone(String status, String resultFile) {
        Log.v("TM30Diagram", "commandDone!!!" + status + "/" + resultFile);
        // A null status is shown as OK; resultFile only goes to the log, and the file parsed is
        // always TM30_GRAPHIC.xls.
        if (status == null)
            status = "OK";
        if (ringProgressDialog != null)
            ringProgressDialog.dismiss();

        showAlert("TM30 commandDone!!!" + status);
        // Parsing and invalidate run on the view's UI thread, where Android requires invalidate
        // and where onDraw reads the static lists.
        this.post(new Runnable() {
            @Override
            public void run() {
                Log.v("TM30Diagram", "get TM30 result!!");
                parseLog("TM30_GRAPHIC.xls");
                TM30MappingDiagram.this.invalidate();
            }
        });
    }

    // The file holds the Rf and Rg lines, then a "Reference" point table and a "Test" point table
    Boolean parseLog(String filename) {
        InputStream input = null;

        try {
            // The file is looked up in UprTelnetClient.getDocumentDir, and its contents are read
            // into a buffer sized by available().
            input = new FileInputStream(new File(UprTelnetClient.getDocumentDir(ctx), filename));
            byte[] by = new byte[input.available()];
            input.read(by);

            String srcText = EncodingUtils.getAsciiString(by);
            if (srcText.contains("Reference") && srcText.contains("Test")) {
                // Carriage returns become spaces so CRLF lines split cleanly on newline;
                // Float.valueOf and Float.parseFloat trim the trailing space left in the last
                // field.
                String CurrentString = srcText.replace("\r", " ");
                String[] separated = CurrentString.split("Reference");
                // The text before "Reference" gives the indexes from the second tab field of its
                // first two lines; for example, "Rf\t85.3" sets fidelityIndex to 85.3.
                String[] tm30s = separated[0].split("\n");

                if (tm30s != null && tm30s.length >= 2) {
                    String[] rfstr = tm30s[0].split("\t");
                    String[] rgstr = tm30s[1].split("\t");
                    if (rfstr != null && rfstr.length >= 2)
                        fidelityIndex = Float.valueOf(rfstr[1]);
                    if (rgstr != null && rgstr.length >= 2)
                        gamutIndex = Float.valueOf(rgstr[1]);
                }
                // points[0] is the reference table and points[1] the test table.
                String[] points = separated[1].split("Test");
                String[] reference = points[0].split("\n");
                String[] reference_points;
                // The lists are cleared rather than replaced, so any view that reads them sees the
                // new points.
                if (tm30_reference_array == null)
                    tm30_reference_array = new ArrayList<>();
                else
                    tm30_reference_array.clear();
                PointF p;
                // Row 0 of each table is skipped as a header; fields 1 and 2 are x and y. Rows
                // with fewer fields, such as blank lines, are skipped.
                for (int i = 1; i < reference.length; i++) {
                    reference_points = reference[i].split("\t");
                    if (reference_points.length < 3)
                        continue;
                    p = new PointF();
                    p.x = Float.parseFloat(reference_points[1]);
                    p.y = Float.parseFloat(reference_points[2]);
                    tm30_reference_array.add(p);
                }

                String[] test = points[1].split("\n");
                String[] test_points;
                if (tm30_test_array == null)
                    tm30_test_array = new ArrayList<>();
                else
                    tm30_test_array.clear();
                for (int i = 1; i < test.length; i++) {
                    test_points = test[i].split("\t");
                    if (test_points.length < 3)
                        continue;
                    p = new PointF();
                    p.x = Float.parseFloat(test_points[1]);
                    p.y = Float.parseFloat(test_points[2]);
                    tm30_test_array.add(p);
                }
            } else {
                // If either section word is missing, both outlines disappear, but the two indexes
                // keep their previous values.
                if (tm30_reference_array != null)
                    tm30_reference_array.clear();

                if (tm30_test_array != null)
                    tm30_test_array.clear();
            }
        } catch (IOException e) {
            // On a read failure only the stack trace is printed; the lists keep their earlier
            // contents, and the method returns true either way.
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;

    }

    void showCommandAlert(String title) {
        AlertDialog.Builder dlgAlert;
        try {
            // The themed builder is tried first, and NoSuchMethodError falls back to the plain
            // constructor.
            dlgAlert = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_DARK);
        } catch (NoSuchMethodError e) {
            dlgAlert = new AlertDialog.Builder(ctx);
        }
        dlgAlert.setMessage(title);
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(ctx.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only this button closes the dialog, since it is not cancelable; dlg
                        // always holds the most recently created dialog.
                        dlg.dismiss();
                    }
                });
        dlg = dlgAlert.create();
        dlg.setCancelable(false);
        dlg.show();
    }

    @Override
    public void showAlert(final String title) {
        // Posting to the view lets callers on any thread ask for the alert, while the dialog is
        // built on the UI thread.
        this.post(new Runnable() {
            @Override
            public void run() {
                showCommandAlert(title);
            }
        });
    }
}
