/*
 * Pairs a rotation angle with a rectangle for a crop step; both can be replaced after
 * construction.
 */
package com.jalledor.tools;

import android.graphics.Rect;

public class MyChopInfo {
    private float angle;
    private Rect rect;

    /**
     * The int angle is widened to float, so whole degrees only come through here; setAngle takes
     * fractions.
     */
    public MyChopInfo(int angle , Rect rect) {
        this.angle = angle;
        this.rect = rect;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAngle() {
        return angle;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public Rect getRect() {
        return rect;
    }

}
