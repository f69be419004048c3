package com.nordatra.rd.spectrometer.commonlib.color;

import android.graphics.RectF;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.diagram.BinPolygon;
import com.nordatra.rd.spectrometer.commonlib.diagram.MacAdamEllipse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A bin set read from a bin file: bin quadrangles and SDCM (MacAdam) ellipses in CIE 1931 xy.
 * The file is tab-separated ASCII, one item a line; other lines are ignored:
 * <pre>
 * Title	&lt;text&gt;
 * Bin	&lt;name&gt;	x1	y1	x2	y2	x3	y3	x4	y4
 * SDCM	&lt;cct&gt;	cx	cy	a	b	angleDeg
 * </pre>
 * Bin corners are in drawing order. a and b are the 1-step semi-axes, the angle is that of the
 * a axis, counter-clockwise from +x.
 */
public class CIEBin {

    /** Rings drawn around each ellipse reach this many steps; the bound covers them. */
    static final float BOUND_STEPS = 5;
    /** Bound used when the set is empty: 0.01 to 0.89 on both axes. */
    static final float[][] DEFAULT_BOUND = {{0.01f, 0.89f}, {0.89f, 0.89f}, {0.89f, 0.01f}, {0.01f, 0.01f}};

    /** Index of the one shape drawn; getCount() means all. */
    public int showBinIndex = 0;
    public String binTitle = "";

    /** 0 = bins (polygons), otherwise SDCM (ellipses). */
    private int mode = 0;
    private ArrayList<BinPolygon> bins = new ArrayList<>();
    private ArrayList<MacAdamEllipse> ellipses = new ArrayList<>();
    private BinPolygon bound = new BinPolygon("All", DEFAULT_BOUND);
    private int sdcmIndex = 0;

    public CIEBin() {
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Size of the current mode's list. */
    public int getCount() {
        return (mode == 0) ? bins.size() : ellipses.size();
    }

    public ArrayList<BinPolygon> getBins() {
        return bins;
    }

    public ArrayList<MacAdamEllipse> getEllipses() {
        return ellipses;
    }

    /** A box around all bins and the outer ellipse rings, for "All". */
    public BinPolygon getBound() {
        return bound;
    }

    /**
     * Steps from x,y to the nearest ellipse centre, measured with that ellipse; 0 with no
     * ellipses. The chosen index is kept for getSDCMIndex.
     */
    public float getSDCM(float x, float y) {
        float best = 0;
        sdcmIndex = 0;
        for (int i = 0; i < ellipses.size(); i++) {
            float steps = ellipses.get(i).getSteps(x, y);
            if (i == 0 || steps < best) {
                best = steps;
                sdcmIndex = i;
            }
        }
        return best;
    }

    public int getSDCMIndex() {
        return sdcmIndex;
    }

    /**
     * Appends the bins and ellipses of the file, sets binTitle, rebuilds the bound and selects
     * all shapes for drawing. A missing or unreadable file adds nothing; bad lines are skipped.
     */
    public void readfile(String path) {
        File file = new File(path);
        if (file.exists())
            readLines(file);
        makeBound();
        showBinIndex = getCount();
    }

    private void readLines(File file) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                String[] items = line.trim().split("\t");
                try {
                    if (items[0].equals("Title") && items.length >= 2) {
                        binTitle = items[1];
                    } else if (items[0].equals("Bin") && items.length >= 10) {
                        float[][] coords = new float[4][2];
                        for (int i = 0; i < 4; i++) {
                            coords[i][0] = Float.parseFloat(items[2 + i * 2]);
                            coords[i][1] = Float.parseFloat(items[3 + i * 2]);
                        }
                        bins.add(new BinPolygon(items[1], coords));
                    } else if (items[0].equals("SDCM") && items.length >= 7) {
                        ellipses.add(new MacAdamEllipse(items[1],
                                Float.parseFloat(items[2]), Float.parseFloat(items[3]),
                                Float.parseFloat(items[4]), Float.parseFloat(items[5]),
                                Float.parseFloat(items[6])));
                    }
                } catch (NumberFormatException e) {
                    Log.v("CIEBin", "bad line: " + line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void makeBound() {
        if (bins.isEmpty() && ellipses.isEmpty()) {
            bound = new BinPolygon("All", DEFAULT_BOUND);
            return;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (BinPolygon bp : bins) {
            for (float[] p : bp.getCoords()) {
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        for (MacAdamEllipse me : ellipses) {
            RectF r = me.getBounds();
            float cx = me.getCenter().x, cy = me.getCenter().y;
            minX = Math.min(minX, cx - (cx - r.left) * BOUND_STEPS);
            maxX = Math.max(maxX, cx + (r.right - cx) * BOUND_STEPS);
            minY = Math.min(minY, cy - (cy - r.bottom) * BOUND_STEPS);
            maxY = Math.max(maxY, cy + (r.top - cy) * BOUND_STEPS);
        }
        bound = new BinPolygon("All", new float[][]{{minX, maxY}, {maxX, maxY}, {maxX, minY}, {minX, minY}});
    }
}
