/*
 * Draws a 3x3 grid of dots centred in the view, records the dots a finger crosses in order, and
 * hands the digit string to the listener when the finger lifts. onTouchEvent fills path and the
 * finger position, onDraw reads them to draw dots, joining lines and a trailing line, and clear()
 * lets the red error state show before emptying path.
 */
package root_menu.gesture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 手势图案。点的编号 0-8（按行），图案为经过的点的编号串，如 "0124"
 */
public class GestureView extends View {

	public interface OnPatternListener {
		void onPattern(String pattern);
	}

	OnPatternListener listener;
	List<Integer> path = new ArrayList<>();
	float curX = -1, curY = -1;
	boolean error;
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GestureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/** 清除图案；error 为 true 时先以红色显示当前图案，稍后清除 */
	public void clear(boolean error) {
		this.error = error;
		invalidate();
		// A delay of 0 still empties path on a later pass of the message loop, not at once.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				path.clear();
				GestureView.this.error = false;
				invalidate();
			}
		}, error ? 800 : 0);
	}

	/**
	 * A cell is a third of the shorter side, so the grid stays square; a 300x450 view gets 100px
	 * cells with 75px margins above and below.
	 */
	float cell() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	float cx(int i) {
		return (getWidth() - 3 * cell()) / 2 + (i % 3 + 0.5f) * cell();
	}

	float cy(int i) {
		return (getHeight() - 3 * cell()) / 2 + (i / 3 + 0.5f) * cell();
	}

	int hit(float x, float y) {
		for (int i = 0; i < 9; i++) {
			// A touch within 0.3 of a cell from a dot centre hits that dot, which is 30px for
			// 100px cells.
			if (Math.hypot(x - cx(i), y - cy(i)) < cell() * 0.3f) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.clear();
			error = false;
		// DOWN falls through into MOVE so the first touch can already pick a dot.
		case MotionEvent.ACTION_MOVE:
			int i = hit(event.getX(), event.getY());
			if (i >= 0 && !path.contains(i)) {
				path.add(i);
			}
			curX = event.getX();
			curY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// -1 hides the trailing line in onDraw.
			curX = -1;
			if (!path.isEmpty() && listener != null) {
				StringBuilder sb = new StringBuilder();
				for (int p : path) {
					sb.append(p);
				}
				listener.onPattern(sb.toString());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = error ? 0xffff4444 : 0xff1976d2;
		paint.setStrokeWidth(cell() * 0.04f);
		for (int i = 0; i < 9; i++) {
			boolean on = path.contains(i);
			paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setColor(on ? color : 0xff999999);
			canvas.drawCircle(cx(i), cy(i), cell() * (on ? 0.12f : 0.25f), paint);
		}
		paint.setColor(color);
		for (int i = 1; i < path.size(); i++) {
			canvas.drawLine(cx(path.get(i - 1)), cy(path.get(i - 1)), cx(path.get(i)), cy(path.get(i)), paint);
		}
		if (!path.isEmpty() && curX >= 0) {
			int last = path.get(path.size() - 1);
			canvas.drawLine(cx(last), cy(last), curX, curY, paint);
		}
	}
}
