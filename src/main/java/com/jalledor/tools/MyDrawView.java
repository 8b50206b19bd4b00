package com.jalledor.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.jalledor.R;

/**
 * Crop frame: four corner balls (0 left top, 1 right top, 2 right bottom, 3 left bottom) at the
 * top left of their bitmaps. Dragging a ball moves its two neighbours' matching edges, so the
 * frame stays a rectangle, drawn from the top left ball to the far edges of the bottom right one.
 */
public class MyDrawView extends View {
	private ColorBall[] balls = new ColorBall[4];
	private int ballID = -1;
	private Paint paint = new Paint();

	public MyDrawView(Context context, float startX, float startY, float endX, float endY) {
		super(context);
		setFocusable(true);
		// The corner order is fixed: x is shared by 0/3 and 1/2, and y by 0/1 and 2/3.
		// onTouchEvent relies on this order.
		float[][] corners = { { startX, startY }, { endX, startY }, { endX, endY }, { startX, endY } };
		for (int i = 0; i < 4; i++) {
			balls[i] = new ColorBall(context, i, R.drawable.left_top, new Point((int) corners[i][0], (int) corners[i][1]));
			balls[i].setStartPoint(corners[i][0], corners[i][1]);
		}
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
	}

	/** The frame as the top left ball's point (left, top) and the bottom right one's (right, bottom). */
	public Rect getRect() {
		// min/max keep the rect ordered when a ball is dragged past the opposite corner.
		return new Rect(Math.min(balls[0].getX(), balls[2].getX()), Math.min(balls[0].getY(), balls[2].getY()),
				Math.max(balls[0].getX(), balls[2].getX()), Math.max(balls[0].getY(), balls[2].getY()));
	}

	/** Puts the balls back on the frame they were created with. */
	public void resetColorBalls() {
		for (ColorBall ball : balls) {
			ball.setX(ball.getStartX());
			ball.setY(ball.getStartY());
		}
		ballID = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect r = getRect();
		// The balls sit at the top left of their bitmaps, so the bottom right ball's size is added
		// to reach its far edges.
		r.right += balls[2].getWidthOfBall();
		r.bottom += balls[2].getHeightOfBall();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(60, 255, 255, 255));
		canvas.drawRect(r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		canvas.drawRect(r, paint);
		for (ColorBall ball : balls) canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX(), y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			ballID = -1;
			for (ColorBall ball : balls) {
				// There is no break, so when bitmaps overlap the last matching ball in array order
				// is taken.
				if (x >= ball.getX() && x <= ball.getX() + ball.getWidthOfBall()
						&& y >= ball.getY() && y <= ball.getY() + ball.getHeightOfBall()) {
					ballID = ball.getID();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (ballID >= 0) {
				// the ball follows the finger by its centre; 0/3 and 1/2 share x, 0/1 and 2/3 share y
				int bx = x - balls[ballID].getWidthOfBall() / 2, by = y - balls[ballID].getHeightOfBall() / 2;
				balls[ballID].setX(bx);
				balls[ballID].setY(by);
				// Example: dragging ball 2 sets ball 1's x (3 - 2) and ball 3's y (2 ^ 1).
				balls[3 - ballID].setX(bx);
				balls[ballID ^ 1].setY(by);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			ballID = -1;
			break;
		}
		// This is always true, even when no ball was hit, so the view keeps getting the move and
		// up events of the gesture.
		return true;
	}
}
