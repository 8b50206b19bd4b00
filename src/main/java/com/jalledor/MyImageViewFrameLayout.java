/*
 * Shows one page image in a matrix-scaled ImageView, fits it to a given area, and lets the user
 * pan, pinch-zoom, rotate and draw over it. A ChangePage supplies the page bitmaps, and
 * setChangePage stores the area size before loading the first page. Zoom and pan results are kept
 * in the trans and scale fields and written to the image matrix, and also to the DrawArea overlay
 * when one exists, so strokes stay over the same pixels. onTouchEvent routes each gesture by the
 * public action mode and then reports it to a TouchEvent listener. getDrawingCacheBitmap decodes
 * the source file again, applies crops and rotation, draws the overlay on top and writes a JPEG.
 */
package com.jalledor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalledor.tools.DrawArea;
import com.jalledor.tools.MyChopInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import velbetor.lib.Velbetor_UI;

public class MyImageViewFrameLayout extends FrameLayout {

	enum ACTION {
		ACT_ZOOM, ACT_FINGER, ACT_PAINT_PEN, ACT_PAINT_ERASE, ACT_PAINT_LIGHTER, ACT_NONE
	};

	/**
	 * Listener told about each gesture after this view has handled it; scale and translate carry
	 * the live image scale and the offset as a fraction of the scaled image size.
	 */
	interface TouchEvent {
		public void down(ACTION action, int x, int y);

		public void up(ACTION action, int x, int y);

		public void move(ACTION action, int x, int y);

		public void down2(ACTION action, int x, int y);

		public void scale(float size);

		public void translate(float dx, float dy);

		public void rotate(float angle);
	}

	interface ChangePage {
		public void inSetPage();

		public void inSetPageAfter();

		public void postSetPage();

		public int next();

		public int back();

		public boolean preSetPage(boolean seek, int num, boolean r_swid);

		public void preSetPage2Fail(int num);

		public int check(int num);

		public String getString(int num);

		public File getData(int num);

		/**
		 * Called by setPageImage to fetch the bitmap for a page number.
		 */
		public Bitmap getPageBitmap(int num);

		public float getServerScaleH();
	}

	private final static String TAG = "MyImageViewFrameLayout";
	private final static boolean isDebug = false;

	private Context context;
	private FrameLayout frameLayout;
	private ImageView imageView;
	private Bitmap bitmap;
	private ChangePage changePage;
	private TouchEvent touchEvent;

	private BitmapFactory.Options options = new BitmapFactory.Options();

	/**
	 * Rotation of the shown image in 90-degree steps, kept in the range (-360, 360) by the modulo
	 * in rotateImage; getDrawingCacheBitmap rotates its output to it.
	 */
	private float real_angle = 0.0f;
	/**
	 * Rotation already applied during export; shared between calls of getDrawingCacheBitmap so
	 * each one rotates only by the difference.
	 */
	private float chop_angle = 0.0f;

	/**
	 * Image size after the fit-to-screen scale; starts as the screen size until an image is
	 * measured.
	 */
	public int bitmapRealWidth;
	public int bitmapRealHeight;

	private int bitmapWidth;
	private int bitmapHeight;

	/**
	 * Size of the display area, set by setChangePage; every fit and clamp is measured against it.
	 */
	private int max_width;
	private int max_height;

	private int imageViewCurrent = 0;
	public ACTION action = ACTION.ACT_ZOOM;
	private DrawArea mDrawArea;

	/**
	 * Live scale, meaning the fit scale times the zoom factor; this is what the matrix and overlay
	 * use.
	 */
	private float scaleX_tmp, scaleY_tmp;
	/**
	 * Fit-to-screen scale with no zoom, from calculateBitmapWidthAndHeight.
	 */
	private float scaleX, scaleY;

	public int bitmapScaleWidth;
	public int bitmapScaleHeight;

	/**
	 * Offset committed when the last gesture ended; a drag adds its distance to this value.
	 */
	private int transX_current;
	private int transY_current;
	/**
	 * Live offset applied to the matrix during a gesture.
	 */
	private int transX_tmp;
	private int transY_tmp;

	/**
	 * Most negative allowed offset, i.e. area size minus scaled image size; when the image is
	 * smaller than the area it is positive and half of it centres the image.
	 */
	private int transX;
	private int transY;

	/**
	 * Centring share of the offset, taken out and re-added by zoom_setScaleAndTrans_value so a
	 * zoom change moves the image around the area centre.
	 */
	private int transX_half;
	private int transY_half;

	private int _transY_half;

	/**
	 * Pointer position at ACTION_DOWN, the origin of a pan.
	 */
	private int tmpX;
	private int tmpY;

	private float defaultSize = 1.0f;
	private float currentSize = defaultSize;
	private float tmpSize = currentSize;
	/**
	 * Finger distance when the second pointer went down; -1 means no pinch has started.
	 */
	private int tmpVal = -1;

	private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

	private boolean zoomOrientation = false; // false Y轴补齐 ; true X轴补齐

	private Matrix matrix = new Matrix();

	public MyImageViewFrameLayout(Context context, MyData myData, Velbetor_UI velbetor_UI) {
		super(context);
		this.context = context;
		options.inJustDecodeBounds = true;

		frameLayout = velbetor_UI.createFrameLayout(this, 0, 0, 0, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0);
		velbetor_UI.reSetUiPosition(frameLayout, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_FPW_FPH, Gravity.TOP | Gravity.LEFT, 0, 0, 0, 0);

		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		frameLayout.addView(imageView);

		bitmapRealWidth = velbetor_UI.screenWidth;
		bitmapRealHeight = velbetor_UI.screenHeight;
	}

	public void setTouchEvent(TouchEvent touchEvent) {
		this.touchEvent = touchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Number of pointers; in paint modes each one is forwarded so several fingers can draw at
		// once.
		final int c = event.getPointerCount();

		final int eventAction = event.getAction();

		// With no listener the event is consumed but ignored, so no zoom, pan or drawing happens.
		if (touchEvent == null) {
			return true;
		}

		// Coordinates of the first pointer, passed to the listener for every action.
		int x = (int) event.getX();
		int y = (int) event.getY();
		mVelocityTracker.addMovement(event);

		switch (eventAction) {
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
			mVelocityTracker.clear();
			// 多指抬起后同样按抬起处理
		case MotionEvent.ACTION_UP:
			switch (action) {
			case ACT_ZOOM:
				// A pinch may have shrunk the image below the fit size while fingers were down; on
				// release it snaps back to the fit size.
				if (tmpSize < defaultSize) {
					tmpSize = defaultSize;
					zoom_setScaleAndTrans_local(tmpSize, -1);
				}
				// Commit the live offset and size so the next drag or pinch starts from where this
				// one ended.
				transX_current = transX_tmp;
				transY_current = transY_tmp;
				currentSize = tmpSize;
				break;
			case ACT_PAINT_PEN:
				if (mDrawArea != null) {
					mDrawArea.pointUp((int) event.getX(), (int) event.getY(), event.getPointerId(0));
					mDrawArea.invalidate();
				}
				break;
			case ACT_PAINT_ERASE:
				if (mDrawArea != null) {
					mDrawArea.pointUp((int) event.getX(), (int) event.getY(), event.getPointerId(0));
					mDrawArea.invalidate();
				}
				break;
			case ACT_PAINT_LIGHTER:
				try {
					mDrawArea.pointUp((int) event.getX(), (int) event.getY(), event.getPointerId(0));
					mDrawArea.invalidate();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;
			}
			touchEvent.up(action, x, y);
			break;
		case MotionEvent.ACTION_DOWN:
			if (mDrawArea != null) {
				switch (action) {
				case ACT_ZOOM:
					tmpX = x;
					tmpY = y;
					tmpVal = -1;
					break;
				case ACT_PAINT_PEN:
					mDrawArea.pointDown((int) event.getX(), (int) event.getY(), event.getPointerId(0), false);
					mDrawArea.invalidate();
					break;
				case ACT_PAINT_ERASE:
					mDrawArea.pointDown((int) event.getX(), (int) event.getY(), event.getPointerId(0), true);
					mDrawArea.invalidate();
					break;
				case ACT_PAINT_LIGHTER:
					mDrawArea.pointDown((int) event.getX(), (int) event.getY(), event.getPointerId(0), false);
					mDrawArea.invalidate();
					break;
				}
			}
			touchEvent.down(action, x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			int myX, myY;
			switch (action) {
			case ACT_ZOOM:
				// Pinch zoom, which needs a baseline from ACTION_POINTER_2_DOWN. The finger
				// distance is |dx|+|dy|, and each 200 px of change adds or removes 1.0; e.g.
				// currentSize 1.0, baseline 300 and distance 500 give 2.0, and results are clamped
				// to 1.0..3.0.
				if (tmpVal > 0 && event.getPointerCount() > 1) {
					int val = Math.abs((int) (event.getX(0) - event.getX(1)))
							+ Math.abs((int) (event.getY(0) - event.getY(1)));
					tmpSize = currentSize + (val - tmpVal) / 200f;
					if (tmpSize < 1.0f)
						tmpSize = 1.0f;
					else if (tmpSize > 3.0f)
						tmpSize = 3.0f;
					zoom_setScaleAndTrans_local(tmpSize, -1);
					// While pinching, the pan below is skipped.
					break;
				}
				myX = x - tmpX;
				myY = y - tmpY;
				// When zoomed, the image pans freely; at fit size a drag moves it only while the
				// horizontal distance stays within 70 px, e.g. a drag of dx=50 pans but dx=90 does
				// not.
				if (tmpSize != defaultSize) {
					zoom_setTransValue(myX, myY);
					break;
				} else if (myX < 70 && myX > -70) {
					zoom_setTransValue(myX, myY);
				}
				break;
			case ACT_PAINT_PEN:
				if (mDrawArea != null) {
					for (int i = 0; i < c; ++i) {
						mDrawArea.pointMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					}
					imageView.invalidate();
					mDrawArea.invalidate();
				}
				break;
			case ACT_PAINT_ERASE:
				if (mDrawArea != null) {
					for (int i = 0; i < c; ++i) {
						mDrawArea.pointMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					}
					imageView.invalidate();
					mDrawArea.invalidate();
				}
				break;
			case ACT_PAINT_LIGHTER:
				if (mDrawArea != null) {
					for (int i = 0; i < c; ++i) {
						mDrawArea.pointMove((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					}
					imageView.invalidate();
					mDrawArea.invalidate();
				}
				break;
			}

			touchEvent.move(action, x, y);
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			switch (action) {
			case ACT_ZOOM:
				// Baseline distance for the pinch, measured as |dx|+|dy| between the two pointers.
				tmpVal = Math.abs((int) (event.getX(0) - event.getX(1)))
						+ Math.abs((int) (event.getY(0) - event.getY(1)));
				break;
			}
			touchEvent.down2(action, x, y);
			break;
		default:
			break;
		}

		// All events are consumed so this view keeps the whole gesture.
		return true;
	}

	/**
	 * 清除手写图层
	 */
	public boolean removeDrawArea() {
		// Returns whether a layer existed; its bitmap is recycled so it must not be used again.
		boolean removed = false;
		if (mDrawArea != null) {
			removeView(mDrawArea);
			mDrawArea.recycle();
			mDrawArea = null;
			removed = true;
		}
		return removed;
	}

	/**
	 * 创建图像花图层
	 */
	public void createDrawArea() {
		// Without a decoded image there is nothing to draw on.
		if (mDrawArea == null && bitmap != null) {
			// The layer has the image's pixel size and gets the current scale and offset, so its
			// strokes line up with the image; it is added to this layout above the image frame.
			mDrawArea = new DrawArea(context, bitmapWidth, bitmapHeight);
			mDrawArea.setScale(scaleX_tmp);
			mDrawArea.setTranslate(transX_tmp, transY_tmp);
			addView(mDrawArea);
		}
	}

	/**
	 * 设置单笔线条宽度
	 */
	public void Paint_StrokeWidth(int StrokeWidth) {
		if (mDrawArea != null)
			mDrawArea.setStrokeWidth(StrokeWidth);
	}

	/**
	 * 设置单笔线条颜色
	 */
	public void Paint_LineColor(int color) {
		if (mDrawArea != null)
			mDrawArea.setPaintColor(color);
	}

	/**
	 * 设置涂层绘画范围
	 */
	public void Paint_clipRect(Rect mClipRect) {
		if (mDrawArea != null)
			mDrawArea.setClipRect(mClipRect);
	}

	/**
	 * 移动手势点
	 */
	public void lineMove(int x, int y, boolean arase) {
	}

	/**
	 * 新建单笔线条
	 */
	public void lineStart(int x, int y, boolean arase) {
	}

	/**
	 * 完成单笔线条
	 */
	public void lineStop(int x, int y, boolean arase) {
	}

	/**
	 * 计算 传入Bitmap 缩放值
	 */
	private void calculateBitmapWidthAndHeight(int w, int h) {

		// With no bitmap, the area size is used so the scales below are 1.
		if (bitmap != null) {
			// 图片宽高 原始尺寸
			bitmapWidth = w;
			bitmapHeight = h;
		} else {
			bitmapWidth = max_width;
			bitmapHeight = max_height;
		}
		// 判断当前图片为横版还是竖版 非过大图片
		// 横版图（false） 竖版图（true）
		zoomOrientation = bitmapWidth < bitmapHeight;

		if (zoomOrientation) {
			// 原图竖版 算出竖向缩放值 使之贴满屏幕
			scaleX = scaleY = (float) max_height / bitmapHeight;
			/**
			 * scaleX = scaleY
			 * 
			 * 判断按缩放值 计算缩放后横向的值 当尺寸当前不够填充整个屏幕宽度 将值换成按宽度为基准的值
			 */
			if ((int) (bitmapWidth * scaleX) > max_width) {
				scaleX = scaleY = (float) max_width / bitmapWidth;
				zoomOrientation = false;
			}
		} else {
			// 原图为过大图片 横版 以横向填满屏幕的值为基准
			scaleX = scaleY = (float) max_width / bitmapWidth;
		}
		// 算出 经缩放后 原始图层的实际尺寸
		bitmapRealWidth = (int) (bitmapWidth * scaleX);
		bitmapRealHeight = (int) (bitmapHeight * scaleY);
	}

	/**
	 * 图片自适应全屏
	 */
	private void zoom_scaleToFullScreen(Bitmap bitmap, int ImageViewNum) {
		if (bitmap == null)
			return;
		// 计算原始图层 尺寸
		calculateBitmapWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
		// 配置当前移动、缩放参数值为默认值
		currentSize = tmpSize = defaultSize;
		transY_tmp = 0;
		transX_tmp = 0;
		transY_current = 0;
		transX_current = 0;
		// 根据配置后对应参数 重新设置缩放和移动
		zoom_setScaleAndTrans_local(currentSize, ImageViewNum);
		if (mDrawArea != null) {
			// 手写层进行移动、缩放动作
			mDrawArea.setScale(scaleX_tmp);
			mDrawArea.setTranslate(transX_tmp, transY_tmp);
		} else {
			// Loading a page creates the overlay if none exists.
			createDrawArea();
		}
	}

	/**
	 * 缩放按传参数比例放大现实
	 */
	private int zoom_setScaleAndTrans_value(float size, int ImageViewNum) {
		// Zoom factor beyond fit size; 0 at fit size.
		float _size = size - 1.0f;
		tmpSize = size;
		if (ImageViewNum == -1)
			ImageViewNum = imageViewCurrent;
		// Scale, image size, minimum offset and centring share are recomputed for the new zoom.
		// E.g. a 2000x1000 image at fit 0.54 and size 1.0 on 1080x1920 gives 1080x540, transX 0
		// and transY 1380, and the range check then centres it at y=690.
		scaleX_tmp = scaleX * size;
		scaleY_tmp = scaleY * size;
		bitmapScaleWidth = (int) (bitmapWidth * scaleX_tmp);
		bitmapScaleHeight = (int) (bitmapHeight * scaleY_tmp);
		// Removes the previous centring share before the new one is added below.
		transX_tmp -= transX_half;
		transY_tmp -= transY_half;
		transX = -(bitmapScaleWidth - max_width);
		transY = -(bitmapScaleHeight - max_height);
		transX_half = transX / 2;
		transY_half = transY / 2;
		// Vertical share is based on the area height and the current offset times the zoom factor,
		// replacing the half of transY computed just above.
		_transY_half = (int) -(max_height * _size / 2.0f);
		transY_half = _transY_half + (int) (transY_tmp * _size);
		transX_tmp += transX_half;
		transY_tmp += transY_half;
		return ImageViewNum;
	}

	/**
	 * 缩放放大现实比例 重设imageView尺寸以及移动位置
	 */
	private void zoom_setScaleAndTrans_doit(float size, int ImageViewNum) {
		matrix.reset();
		matrix.setScale(scaleX_tmp, scaleY_tmp);
		matrix.postTranslate(transX_tmp, transY_tmp);
		imageView.setImageMatrix(matrix);
		if (mDrawArea != null) {
			mDrawArea.setScale(scaleX_tmp);
			mDrawArea.setTranslate(transX_tmp, transY_tmp);
		}
		if (touchEvent != null) {
			// Listener gets the live scale and the offset as a fraction of the scaled image size.
			touchEvent.scale(scaleX_tmp);
			touchEvent.translate((float) transX_tmp / bitmapScaleWidth, (float) transY_tmp / bitmapScaleHeight);
		}
	}

	/**
	 * 本地图片 缩放并设置位置
	 */
	private void zoom_setScaleAndTrans_local(float size, int ImageViewNum) {
		// Local images have their offset clamped before display; the remote variant below applies
		// the computed offset as is.
		ImageViewNum = zoom_setScaleAndTrans_value(size, ImageViewNum);
		zoom_checkTransTmpRange();
		zoom_setScaleAndTrans_doit(size, ImageViewNum);
	}

	/**
	 * 远程图片 缩放并设置位置
	 */
	public void zoom_setScaleAndTrans_remote(float size, int ImageViewNum) {
		ImageViewNum = zoom_setScaleAndTrans_value(size, ImageViewNum);
		zoom_setScaleAndTrans_doit(size, ImageViewNum);
	}

	/**
	 * 更改viewimage移动范围
	 */
	private void zoom_setTransValue(int x, int y) {
		// A drag moves from the committed offset by the distance since ACTION_DOWN.
		transX_tmp = transX_current + x;
		transY_tmp = transY_current + y;
		zoom_checkTransTmpRange();
		zoom_setTrans(transX_tmp, transY_tmp);
		if (touchEvent != null) {
			touchEvent.scale(scaleX_tmp);
			touchEvent.translate((float) transX_tmp / bitmapScaleWidth, (float) transY_tmp / bitmapScaleHeight);
		}
	}

	/**
	 * Sets the offset directly with no clamping and keeps the current scale; the overlay is only
	 * translated.
	 */
	public void zoom_setTrans(int x, int y) {
		transX_tmp = x;
		transY_tmp = y;
		matrix.reset();
		matrix.setScale(scaleX_tmp, scaleY_tmp);
		matrix.postTranslate(transX_tmp, transY_tmp);
		imageView.setImageMatrix(matrix);
		if (mDrawArea != null)
			mDrawArea.setTranslate(transX_tmp, transY_tmp);
	}

	private void zoom_checkTransTmpRange() {
		// On the axis the image fits, a smaller image is centred (e.g. 960 wide on 1080 gives
		// transX 120, offset 60); otherwise the offset is held between transX and 0 so no gap
		// shows at an edge.
		if (zoomOrientation && bitmapScaleWidth < max_width) {
			transX_tmp = transX / 2;
		} else if (transX_tmp < transX) {
			transX_tmp = transX;
		} else if (transX_tmp > 0) {
			transX_tmp = 0;
		}
		if (!zoomOrientation && bitmapScaleHeight < max_height) {
			transY_tmp = transY / 2;
		} else if (transY_tmp < transY) {
			transY_tmp = transY;
		} else if (transY_tmp > 0) {
			transY_tmp = 0;
		}
	}

	/**
	 * 将图形进行旋转 并设置旋转参数
	 */
	public Bitmap rotateImage(int ImageViewNum, float angle) {
		if (bitmap == null)
			return null;
		// Any positive angle counts as +90 and any other as -90, whatever its size.
		if (angle > 0)
			real_angle += 90;
		else
			real_angle -= 90;
		real_angle = real_angle % 360;

		matrix.reset();
		matrix.postRotate(angle, max_width / 2, max_height / 2);
		// 生成新图片
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);

		imageView.setImageBitmap(bitmap);

		calculateBitmapWidthAndHeight(bitmap.getWidth(), bitmap.getHeight());
		// Keeps the current zoom level but refits to the rotated size.
		zoom_setScaleAndTrans_value(currentSize, ImageViewNum);

		zoom_checkTransTmpRange();
		// 设置新缩放尺寸
		matrix.reset();
		matrix.postScale(scaleX_tmp, scaleY_tmp);
		matrix.postTranslate(transX_tmp, transY_tmp);
		imageView.setImageMatrix(matrix);
		if (mDrawArea != null) {
			// The overlay gets the same rotation and the new scale and offset.
			mDrawArea.setRotate(angle, max_width / 2, max_height / 2);
			mDrawArea.setScale(scaleX_tmp);
			mDrawArea.setTranslate(transX_tmp, transY_tmp);
		}
		return bitmap;
	}

	public void setPageImage(int page) {
		// Needs changePage set, so setChangePage must run first; the page opens at fit size.
		bitmap = changePage.getPageBitmap(page);
		imageView.setImageBitmap(bitmap);
		zoom_scaleToFullScreen(bitmap, imageViewCurrent);
	}

	/**
	 * 设置显示图片尺寸 组件指针（显示图片） 图片原始尺寸 图片尺寸最大（屏幕长度） 图片尺寸最大（屏幕宽度）
	 */
	public void setChangePage(ChangePage changePage, Bitmap paint, int page, int width, int height) {
		this.changePage = changePage;
		// Area size is stored before loading the page because the fit uses it.
		max_width = width;
		max_height = height;
		setPageImage(page);
	}

	/**
	 * 返回图片显示尺寸 宽度 返回图片显示尺寸 高度 返回图片显示 缩放值 返回图片显示 当前横向偏移 返回图片显示 当前向上偏移
	 */
	public int getImageWidth() {
		// Displayed size including zoom.
		return (int) (bitmapWidth * scaleX_tmp);
	}

	public int getImageHeight() {
		return (int) (bitmapHeight * scaleY_tmp);
	}

	public float getImageScale() {
		return scaleX_tmp;
	}

	public float getImageTransLatationX() {
		return transX_tmp;
	}

	public float getImageTransLatationY() {
		return transY_tmp;
	}

	public int getImageAngle() {
		return (int) real_angle;
	}

	public void scaleToFitCenter() {
		zoom_scaleToFullScreen(bitmap, imageViewCurrent);
	}

	public android.graphics.Rect getImageViewRect() {
		android.graphics.Rect rect = new android.graphics.Rect();

		imageView.getDrawingRect(rect);
		return rect;
	}

	/*** 混合的 *****/

	public void getDrawingCacheBitmap(String strOrig, String strTo, List<MyChopInfo> chopList) {
		BitmapFactory.Options opts;
		Bitmap bm = null, b = null, mBitmap = null;
		File file;
		// Downscale factor for very wide sources; chop rectangles are divided by the same factor.
		int mScale = 4;
		boolean isHighDpi = false;
		opts = new BitmapFactory.Options();
		file = new File(strOrig);
		Canvas c = new Canvas();
		MyChopInfo info;
		Matrix m = new Matrix();
		if (mDrawArea != null) {
			// Overlay strokes are copied before the source is decoded.
			mBitmap = mDrawArea.getBitmap().copy(Bitmap.Config.ARGB_4444, true);
		}

		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), opts);

		// Sources wider than 5120 px are decoded at a quarter size.
		if (opts.outWidth > 5120) {
			opts.inSampleSize = mScale;
			isHighDpi = true;
		}
		opts.inMutable = true;

		opts.inDither = false; // 图片不会自动调色
		opts.inPurgeable = false;
		opts.inInputShareable = true;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_4444; // 请求加载的bitmap的性质

		try {
			// Set through reflection; if the field is absent or inaccessible the error is ignored
			// and decoding goes on.
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opts, true);
		} catch (IllegalArgumentException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
		}

		Rect chopRect = null;
		int w, h;
		int retryCount = 3;
		// Up to three decode attempts; an OutOfMemoryError skips the rest of the body, and the
		// loop sleeps 100 ms before trying again. If bm was decoded before the error, the loop
		// stops instead of retrying, so b may hold a partial result. A file that does not decode
		// stops it with b null.
		while (retryCount-- > 0) {
			try {
				bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				if (bm == null)
					break;
				// Half sizes, used as the rotation pivot.
				h = bm.getHeight() / 2;
				w = bm.getWidth() / 2;
				b = bm;

				if (chopList != null && chopList.size() > 0) {
					for (int i = 0; i < chopList.size(); i++) {
						info = chopList.get(i);
						chopRect = info.getRect();
						if (isHighDpi) {
							chopRect.set(chopRect.left / mScale, chopRect.top / mScale, chopRect.right / mScale, chopRect.bottom
									/ mScale);
						}
						// Before cropping, the image is rotated from the angle already applied to
						// this chop's angle.
						if (chop_angle != info.getAngle()) {
							// 需要旋转
							m.reset();
							float mAngle = info.getAngle() - chop_angle;
							m.postRotate(mAngle, w, h);
							if (i == 0)
								b = bm;
							b = Bitmap.createBitmap(b, 0, 0, w * 2, h * 2, m, true);
							chop_angle = info.getAngle();
						}
						// Each chop crops the result of the previous one.
						b = Bitmap.createBitmap(b, chopRect.left, chopRect.top, chopRect.right, chopRect.bottom);
						w = b.getWidth() / 2;
						h = b.getHeight() / 2;
						// After the last chop the result is turned to the current view rotation,
						// and the chop's rectangle and angle are updated to match it.
						if (i == chopList.size() - 1 && info.getAngle() != real_angle) {
							float mAngle = real_angle - chop_angle;
							m.reset();
							m.postRotate(mAngle, w, h);
							b = Bitmap.createBitmap(b, 0, 0, w * 2, h * 2, m, true);
							w = b.getWidth() / 2;
							h = b.getHeight() / 2;
							info.setRect(MyData.rotateRect(info.getRect(), real_angle));
							info.setAngle(real_angle);
							chop_angle = real_angle;
						}
					}
				} else {
					// With no chops the whole image is just rotated to the view rotation.
					float mAngle = real_angle - chop_angle;
					m.reset();
					m.postRotate(mAngle, w, h);
					b = Bitmap.createBitmap(bm, 0, 0, w * 2, h * 2, m, true);
					chop_angle = real_angle;
				}

				c.setBitmap(b);
				if (mBitmap != null) {
					// The overlay is stretched to the output size and drawn on top of it.
					float mscaleW = (float) b.getWidth() / (float) mBitmap.getWidth();
					float mscaleH = (float) b.getHeight() / (float) mBitmap.getHeight();
					m.reset();
					m.postScale(mscaleW, mscaleH);
					mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), m, true);
					c.save();
					c.drawBitmap(mBitmap, 0, 0, null);
					c.restore();
				}
				break;
			} catch (OutOfMemoryError e) {
				/* 此处为最终保护手段防止OOM */
				e.printStackTrace();
			}
			if (bm != null)
				break;

			SystemClock.sleep(100);
		}

		// b is still null if the file did not decode or every attempt ran out of memory; strTo is
		// then left as it was.
		if (b == null)
			return;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(strTo));
			// Written as JPEG at quality 95; a write error is printed and the stream is still
			// closed.
			b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
			fos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
