/*
 * Implements a drawing surface backed by a translucent gray ARGB_4444 bitmap that strokes are
 * drawn into and that onDraw shows shifted by the translate and enlarged by the scale. Callers
 * drive a stroke with lineStart, lineMove and lineStop. At scale 1 segments go straight onto the
 * bitmap in its own coordinates, while when zoomed they collect in a same-sized scratch bitmap in
 * view coordinates that is composited back, shrunk and offset, after each segment. setScale and
 * setTranslate keep the destination rectangles and scaled offsets in step.
 */
package com.jalledor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.view.View;

public class MyPaintView extends View {
	private static final boolean isDebug = false;
	private static final String TAG = "MyPaintView";

	private Bitmap  mBitmap, mScaleBitmap;
	private Canvas  mCanvas, mScaleCanvas;
	private int StrokeWidth = 2;
	private int defaultColor = Color.GRAY;
	private Paint mPaint , rPaint, iPaint, ePaint;
	private float mX, mY;

	private int Width, Height;
	private Rect rectSrc, rectDst, rectScaleDst;
	/**
	 * Paint mode for erasing at scale 1: CLEAR makes the pixels under the stroke transparent.
	 */
	private Xfermode xFermode_erase;
	/**
	 * The scaled pair is the view offset divided by the scale and negated, used when compositing
	 * the scratch bitmap back.
	 */
	private int translateX, translateY, translateScaleX, translateScaleY;
	private float scale = 1;
	private Matrix matrix;

	public MyPaintView(Context activity, int width, int height) { 
		super(activity);

		Width = width;
		Height = height;
		mBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_4444);
		mCanvas = new Canvas(mBitmap);		
		// Alpha 150 gives a partly transparent gray background.
		mCanvas.drawColor(Color.argb(150, 200, 200, 200));

		mScaleBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_4444);
		mScaleCanvas = new Canvas(mScaleBitmap);
		mScaleCanvas.drawColor(Color.TRANSPARENT);

		//erase settings
		ePaint = new Paint();
		ePaint.setColor(Color.BLACK);
		ePaint.setAntiAlias(true);
		// DST_OUT removes target pixels where the scratch stroke is opaque, which is how zoomed
		// erasing cuts strokes out of mBitmap.
		ePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		ePaint.setDither(true);		
		ePaint.setStyle(Paint.Style.STROKE);
		ePaint.setStrokeJoin(Paint.Join.ROUND);
		ePaint.setStrokeCap(Paint.Cap.ROUND);

		//draw line settings
		iPaint = new Paint();
		iPaint.setAntiAlias(true);
		iPaint.setDither(true);		
		iPaint.setStyle(Paint.Style.STROKE);
		iPaint.setStrokeJoin(Paint.Join.ROUND);
		iPaint.setStrokeCap(Paint.Cap.ROUND);

		rPaint = new Paint(); //painting
		rPaint.setStrokeWidth(2);
		rPaint.setColor(Color.BLACK);
		rPaint.setStyle(Paint.Style.STROKE);

		setStrokeWidth(StrokeWidth);
		lineColor(defaultColor);

		rectSrc = new Rect(0, 0, Width, Height);
		rectDst = new Rect(0, 0, Width, Height);
		rectScaleDst = new Rect(0, 0, Width, Height);

		translateX = translateY = 0;
		xFermode_erase = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

		matrix = new Matrix();
	}

	public void setStrokeWidth(int StrokeWidth){
		this.StrokeWidth=StrokeWidth;
		ePaint.setStrokeWidth(this.StrokeWidth * 5);
		iPaint.setStrokeWidth(this.StrokeWidth);
	}

	/**
	 * Color.GRAY is opaque, so DST_OUT clears every pixel, including the initial gray fill,
	 * leaving the bitmap fully transparent.
	 */
	public void eraseAll () {
		mCanvas.drawColor(defaultColor, PorterDuff.Mode.DST_OUT);
		invalidate();
	}

	public void lineColor(int color) {
		iPaint.setColor(color);
	}

	/**
	 * Setting mPaint marks a stroke as started; at scale 1 the point is stored relative to the
	 * bitmap, while zoomed it stays in view coordinates for the scratch bitmap.
	 */
	public void lineStart(float x, float y, boolean eraseFlag) {
		mX = scale == 1f ? x - translateX : x;
		mY = scale == 1f ? y - translateY : y;
		mPaint = iPaint;
	}

	public void lineMove(float x, float y, boolean eraseFlag) {
		// A move without a start begins the stroke at this point.
		if(mPaint == null){
			lineStart(x, y, eraseFlag); //for draw with one finger
		}

		if(scale == 1f){
			x -= translateX;
			y -= translateY;
			mPaint.setXfermode(eraseFlag?xFermode_erase:null);
			mCanvas.drawLine(mX, mY, x, y, mPaint);
		}else{
			// When zoomed, the stroke is drawn in view coordinates into the scratch bitmap, which
			// is then redrawn onto mBitmap, shrunk by the scale and offset. For example, at scale
			// 2 an 800-wide view maps to 400 pixels, and a translate of 100 becomes -50. An erase
			// stroke is drawn plainly into the scratch bitmap, which then cuts it out of mBitmap.
			iPaint.setXfermode(null);
			mScaleCanvas.drawLine(mX, mY, x, y, iPaint);

			mCanvas.translate(translateScaleX, translateScaleY);
			mCanvas.drawBitmap(mScaleBitmap, rectSrc, rectScaleDst, eraseFlag?ePaint:mPaint);
			mCanvas.translate(-translateScaleX, -translateScaleY);
		}
		mX = x;
		mY = y;
	}

	/**
	 * Ends a stroke only if one was started; a point is drawn so a tap without movement still
	 * leaves a dot, and mPaint is reset so the next move starts a new stroke.
	 */
	public void lineStop(float x, float y, boolean eraseFlag) {
		if(null != mPaint){
			if(scale == 1f){
				x -= translateX; 
				y -= translateY;
				mPaint.setXfermode(eraseFlag?xFermode_erase:null);
				
				mCanvas.drawPoint(mX, mY, mPaint);//draw one point
				mCanvas.drawLine(mX, mY, x, y, mPaint);
			}else{
				iPaint.setXfermode(null);

				mScaleCanvas.drawPoint(mX, mY, iPaint);
				mScaleCanvas.drawLine(mX, mY, x, y, iPaint);

				mCanvas.translate(translateScaleX, translateScaleY);
				mCanvas.drawBitmap(mScaleBitmap, rectSrc, rectScaleDst, eraseFlag?ePaint:mPaint);
				mCanvas.translate(-translateScaleX, -translateScaleY);

				// Clears the scratch bitmap, since it holds the whole stroke and is recomposited
				// on every move.
				mScaleCanvas.drawColor(defaultColor, PorterDuff.Mode.DST_OUT);
			}
			mPaint = null;
		}//if(null!=mPaint)
	}

	protected void onDraw(Canvas canvas) {
		canvas.translate(translateX, translateY);
		// rectDst is the bitmap size times scale, so at scale 1.5 a 600-wide bitmap is shown 900
		// wide.
		canvas.drawBitmap(mBitmap, rectSrc, rectDst, null);
		super.onDraw(canvas);
	}

	public void drawBitmap(Bitmap bitmap){
		// Stretches the given bitmap over the whole drawing area on top of existing strokes; no
		// invalidate happens here.
		mCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, Width, Height), null);		
	}

	/**
	 * rectScaleDst is the inverse, so at 1.5 a 600 width maps back to 400. setTranslate derives
	 * its scaled offsets from the current scale, so it should follow this call.
	 */
	public void setScale(float scale){
		this.scale = scale;
		rectDst.right = (int)(Width * this.scale);
		rectDst.bottom = (int)(Height * this.scale);

		rectScaleDst.right = (int)(Width / this.scale);
		rectScaleDst.bottom = (int)(Height / this.scale);
	}

	public void setTranslate(int x, int y){
		this.translateX = x;
		this.translateY = y;
		this.translateScaleX = -((int)(x / this.scale));
		this.translateScaleY = -((int)(y / this.scale));
		invalidate();
	}

	public Bitmap getBitmap(){
		return mBitmap;
	}

	/**
	 * Replaces the bitmap with a copy rotated about (px, py); the copy's size can differ, 90
	 * degrees for example swaps width and height, so the rectangles are rebuilt from the new size
	 * and the canvas rebound.
	 */
	public void setRotate(float rotateAngle, float px, float py){
		matrix.reset();
		matrix.postRotate(rotateAngle, px, py);
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, Width, Height, matrix, true);
		Width = mBitmap.getWidth(); Height = mBitmap.getHeight();
		rectSrc.right = Width; rectSrc.bottom = Height;
		rectDst.right = (int)(scale * Width);
		rectDst.bottom = (int)(scale * Height);

		rectScaleDst.right = (int)(Width / scale);
		rectScaleDst.bottom = (int)(Height / scale);

		mCanvas.setBitmap(mBitmap);
	}
	
	/**
	 * Recycles both bitmaps, after which drawing or stroke calls on this view would use recycled
	 * bitmaps.
	 */
	public void recycle(){
		mBitmap.recycle();
		mScaleBitmap.recycle();
	}
}
