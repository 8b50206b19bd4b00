/*
 * A drawing surface that keeps finger strokes on an off-screen bitmap and shows that bitmap scaled
 * and then shifted. Touch handling calls pointDown, then any number of pointMove, then pointUp.
 * Each call maps screen coordinates back into bitmap space, so setScale must give a nonzero scale
 * before input or drawing. onDraw builds the matrix from the current scale and translation.
 * setRotate and setClipRect replace the bitmap, and mCanvas is retargeted to it.
 */
package com.jalledor.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.util.Log;
import android.view.View;

public class DrawArea extends View {
    private static final String TAG = "DrawArea";
    private static final boolean isDebug = false;

    Path mPath;
    Paint mPaint;
    private int mSorkeWidth;
    private int mPaintColor;

    private Bitmap mBitmap;
    private Canvas mCanvas;

    private int mWidth, mHeight;

    private float mTranslateX = 0, mTranslateY = 0;
    private float mScale;
    private float mAngle = 0;
    private float mPX = 0, mPY = 0;

    private Xfermode xFermode_erase;

    private Matrix matrix;

    public DrawArea(Context context, int w, int h) {
        super(context);
        if (isDebug) Log.i(TAG, "start DrawArea");

        this.mWidth = w;
        this.mHeight = h;

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Every bitmap this view owns is kept in ARGB_4444; convert brings rotated and clipped
        // copies back to this config.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
        mCanvas = new Canvas(mBitmap);

        // CLEAR mode makes an erase stroke wipe pixels to transparent instead of painting colour.
        xFermode_erase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        matrix = new Matrix();
        mPath = new Path();

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Each frame copies the stroke in progress onto the bitmap, which is what shows it while
        // the finger moves; a see-through one would darken with every frame, so it is drawn over
        // the bitmap until pointUp commits it.
        boolean seeThrough = mPaint != null && mPaint.getXfermode() == null && mPaint.getAlpha() < 255;
        if (mPath != null && mPaint != null && !seeThrough) {
            mCanvas.drawPath(mPath, mPaint);
        }
        // The order gives screen = bitmap × mScale + translate. For scale 2 and translate (10,0),
        // bitmap x=5 lands at screen x=20.
        matrix.reset();
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mTranslateX, mTranslateY);

        canvas.drawBitmap(mBitmap, matrix, null);
        if (seeThrough) {
            canvas.save();
            canvas.concat(matrix);
            canvas.drawPath(mPath, mPaint);
            canvas.restore();
        }

        if (isDebug) Log.i(TAG, "onDraw()");
    }

    /**
     * The stroke width and colour are fixed into a new Paint for this stroke. Later setStrokeWidth
     * and setPaintColor calls only affect the next pointDown.
     */
    public void pointDown(int x, int y, int pointerId, boolean isErase) {
        if (isDebug) Log.i(TAG, "pointDown(" + x + "," + y + ")");

        Paint newPaint = new Paint();
        newPaint.setAntiAlias(true);
        newPaint.setDither(true);
        newPaint.setPathEffect(new CornerPathEffect(10));

        newPaint.setStyle(Paint.Style.STROKE);
        newPaint.setStrokeWidth(mSorkeWidth);
        newPaint.setStrokeJoin(Paint.Join.ROUND);
        newPaint.setStrokeCap(Paint.Cap.ROUND);
        newPaint.setXfermode((isErase ? xFermode_erase : null));

        newPaint.setColor(mPaintColor);

        // This is the inverse of the onDraw matrix. With translate 10 and scale 2, a touch at x=30
        // gives (30-10)/2 = 10 in the bitmap. The compound assignment truncates to int.
        x -= mTranslateX;

        y -= mTranslateY;

        this.mPaint = newPaint;

        mPath.reset();
        mPath.moveTo((int) (x / mScale), (int) (y / mScale));
    }

    public void pointMove(int x, int y, int pointerId) {
        if (isDebug) Log.i(TAG, "pointMove(" + x + "," + y + ")");

        x -= mTranslateX;

        y -= mTranslateY;

        mPath.lineTo((int) (x / mScale), (int) (y / mScale));

    }

    /**
     * The stroke is committed into the bitmap with the paint from pointDown, which must have run
     * first so mPaint is set. The path is then emptied, so onDraw stops redrawing it.
     */
    public void pointUp(int x, int y, int pointerId) {
        if (isDebug) Log.i(TAG, "pointUp(" + x + "," + y + ")");

        x -= mTranslateX;
        y -= mTranslateY;

        mPath.lineTo((int) (x / mScale), (int) (y / mScale));
        mCanvas.drawPath(mPath, mPaint);
        mPath.reset();
    }

    public void setStrokeWidth(int newStrokeWidth) {
        if (isDebug) Log.i(TAG, "newStrokeWidth(" + newStrokeWidth + ")");

        mSorkeWidth = newStrokeWidth;
    }

    public void setPaintColor(int newPaintColor) {
        if (isDebug) Log.i(TAG, "mPaintColor(" + newPaintColor + ")");

        mPaintColor = newPaintColor;
    }

    public void setTranslate(float x, float y) {

        mTranslateX = x;
        mTranslateY = y;
        invalidate();
    }

    public void setScale(float scale) {
        mScale = scale;
        invalidate();
    }

    /**
     * Rotates the whole bitmap content by angle degrees around (px,py). The result takes the
     * rotated bounding box, so a 90° turn of 100×50 gives 50×100, and mWidth and mHeight follow
     * it. The shared matrix is used only as scratch here; onDraw resets it.
     */
    public void setRotate(float angle, float px, float py) {
        mAngle = angle;
        mPX = px;
        mPY = py;

        matrix.reset();
        matrix.postRotate(mAngle, mPX, mPY);

        Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight, matrix, true);

        mBitmap = convert(bitmap, Bitmap.Config.ARGB_4444);

        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();

        mCanvas.setBitmap(mBitmap);

    }

    /**
     * Copies source pixel-for-pixel at the origin into a new blank bitmap of the same size in
     * nextConfig.
     */
    private Bitmap convert(Bitmap source, Bitmap.Config nextConfig) {

        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), nextConfig);

        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(source, 0, 0, null);

        return result;
    }


    /**
     * chopRect.left and top give the origin of the copy. Its right and bottom are passed as the
     * width and height arguments.
     */
    public void setClipRect(Rect chopRect) {
        Bitmap bmp = Bitmap.createBitmap(mBitmap, chopRect.left, chopRect.top, chopRect.right, chopRect.bottom);
        mBitmap = convert(bmp, Bitmap.Config.ARGB_4444);

        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
        mCanvas.setBitmap(mBitmap);
        invalidate();
    }

    /**
     * After this the bitmap can't be drawn, so call it only once the view no longer draws.
     */
    public void recycle() {
        mBitmap.recycle();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Returns the field itself, holding whatever onDraw or setRotate last put in it.
     */
    @Override
    public Matrix getMatrix() {
        return matrix;
    }
}
