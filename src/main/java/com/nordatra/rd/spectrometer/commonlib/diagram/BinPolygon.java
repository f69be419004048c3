package com.nordatra.rd.spectrometer.commonlib.diagram;

import android.graphics.Rect;

/**
 * One bin quadrangle (or any polygon) in CIE 1931 xy. The centre is the mean of the corners.
 */
public class BinPolygon {

    public String name;
    /** {x, y} */
    public float[] center;
    private float[][] coords;

    /**
     * @param coords corners {x, y} in drawing order
     */
    public BinPolygon(String name, float[][] coords) {
        this.name = name;
        this.coords = coords;
        float cx = 0, cy = 0;
        for (float[] p : coords) {
            cx += p[0];
            cy += p[1];
        }
        center = new float[]{cx / coords.length, cy / coords.length};
    }

    public float[][] getCoords() {
        return coords;
    }

    /**
     * A new box in 1/10000 xy units with y up: top is the largest y, bottom the smallest.
     */
    public Rect getBounds() {
        float minX = coords[0][0], maxX = minX, minY = coords[0][1], maxY = minY;
        for (float[] p : coords) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        return new Rect(Math.round(minX * 10000), Math.round(maxY * 10000),
                Math.round(maxX * 10000), Math.round(minY * 10000));
    }

    /** Even-odd ray test. */
    public boolean contains(float x, float y) {
        boolean in = false;
        for (int i = 0, j = coords.length - 1; i < coords.length; j = i++) {
            float xi = coords[i][0], yi = coords[i][1];
            float xj = coords[j][0], yj = coords[j][1];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
                in = !in;
        }
        return in;
    }
}
