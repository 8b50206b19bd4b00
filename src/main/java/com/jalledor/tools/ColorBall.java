/*
 * Holds one draggable image and its position. The bitmap is decoded once from a resource; width
 * and height are read from it. The position is the Point passed in, which is kept and changed in
 * place rather than copied, and a separate start point can be recorded.
 */
package com.jalledor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class ColorBall {
    private Bitmap bitmap;
    private Point point;
    /**
     * Created at (0,0), so it is independent of the caller's Point. It changes only through the
     * setStart methods.
     */
    private Point start_point;
    private int id;

    public ColorBall(Context context, int id, int resourceId, Point point) {
        this.id = id;
        this.bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        this.point = point;
        this.start_point = new Point(0, 0);
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public int getHeightOfBall() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public int getID() {
        return id;
    }

    public void setX(int x) {
        point.x = x;
    }

    public void setY(int y) {
        point.y = y;
    }

    /**
     * The float overloads truncate toward zero, for example 3.7 gives 3 and -1.5 gives -1.
     */
    public void setX(float x) {
        point.x = (int) x;
    }

    public void setY(float y) {
        point.y = (int) y;
    }

    public int getStartX() {
        return start_point.x;
    }

    public int getStartY() {
        return start_point.y;
    }

    public void setStartX(float x) {
        start_point.x = (int) x;
    }

    public void setStartY(float y) {
        start_point.y = (int) y;
    }

    public void setStartPoint(float x, float y) {
        start_point.x = (int) x;
        start_point.y = (int) y;
    }

    public Point getStartPoint() {
        return start_point;
    }

}
