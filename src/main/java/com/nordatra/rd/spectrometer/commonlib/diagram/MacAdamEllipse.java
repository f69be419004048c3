package com.nordatra.rd.spectrometer.commonlib.diagram;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * One 1-step MacAdam (SDCM) ellipse in CIE 1931 xy: centre, semi-axes a and b, and the angle of
 * the a axis in degrees counter-clockwise from +x.
 */
public class MacAdamEllipse {

    private String name;
    private PointF center;
    private float a, b, angle;

    /**
     * @param name CCT without unit, e.g. "3000"
     */
    public MacAdamEllipse(String name, float cx, float cy, float a, float b, float angle) {
        this.name = name;
        this.center = new PointF(cx, cy);
        this.a = a;
        this.b = b;
        this.angle = angle;
    }

    public String getName() {
        return name;
    }

    public PointF getCenter() {
        return center;
    }

    public float getLengthOfTheXaxis() {
        return a;
    }

    public float getLengthOfTheYaxis() {
        return b;
    }

    public float getAngle() {
        return angle;
    }

    /** Distance from the centre in steps (1 = on the 1-step ellipse). */
    public float getSteps(float x, float y) {
        double t = Math.toRadians(angle);
        double dx = x - center.x, dy = y - center.y;
        double u = dx * Math.cos(t) + dy * Math.sin(t);
        double v = -dx * Math.sin(t) + dy * Math.cos(t);
        return (float) Math.sqrt((u / a) * (u / a) + (v / b) * (v / b));
    }

    /**
     * A new box around the 1-step ellipse in xy with y up: top is the largest y.
     */
    public RectF getBounds() {
        double t = Math.toRadians(angle);
        double c = Math.cos(t), s = Math.sin(t);
        float hw = (float) Math.sqrt(a * a * c * c + b * b * s * s);
        float hh = (float) Math.sqrt(a * a * s * s + b * b * c * c);
        return new RectF(center.x - hw, center.y + hh, center.x + hw, center.y - hh);
    }

    /** True when the point lies inside this (1-step) ellipse. */
    public boolean contains(float x, float y) {
        return getSteps(x, y) <= 1;
    }
}
