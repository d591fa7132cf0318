/*
 * Draws a vertical strip of index letters and reports the letter under the finger while it is
 * pressed or dragged. setData sets the letters and the row height, which onMeasure, onDraw and the
 * touch handler all use. It must be called before the strip can be sized or touched usefully. The
 * chosen row shows a highlight circle until the finger lifts.
 */
package app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.newfn.R;

/********************
 * 自定义字母索引列表类，自定义控件之MyLetterListView
 */
public class MyLetterListView extends View {
	// 字母数组
	String[] letters = { " " };
	int width;
	int height;
	/**
	 * Row height in pixels: twice the text height of the first letter, and 0 until setData is
	 * called with letters.
	 */
	int singleHeight;
	/**
	 * Index of the highlighted row, or -1 when no row is highlighted.
	 */
	int choose = -1;
	Paint paint = new Paint();
	OnTouchingLetterChangedListener ChangedListener;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(getResources().getDimension(
				R.dimen.text_size_sixteen_sp));
	}
	
	public void setData(String[] letter){
		letters=letter;
		if(letters.length>0){
			Rect r=new Rect();
			// Only the first character of the first letter is measured, so that letter must not be
			// empty, and every row shares its height.
			paint.getTextBounds(letters[0], 0, 1, r);
			singleHeight = r.height()*2;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		for (int i = 0; i < letters.length; i++) {
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// With 40 px rows, row 2 has its baseline at 107.2 and its circle centred at 100 with
			// radius 20, so the text sits inside the circle.
			float yPos = (float) (singleHeight * (i+0.68));
			if (i == choose) {
				paint.setColor(0x55eb8a67);
				canvas.drawCircle(width / 2, (int) (singleHeight * (i+0.5)),
						singleHeight / 2, paint);
			}
			paint.setColor(0xff000000);
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		if (widthMode == MeasureSpec.AT_MOST) {
			width = (int) getResources().getDimension(
					R.dimen.text_size_thirty_dip);
		} else {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if(heightMode == MeasureSpec.AT_MOST){
        	// Under an at-most constraint the strip asks for one row per letter: 27 letters of 40
        	// px give 1080 px.
        	height = letters.length * singleHeight;
        }else{
        	height=MeasureSpec.getSize(heightMeasureSpec);
        }
		setMeasuredDimension(width, height);
	}

	/**
	 * 在dispatchTouchEvent中处理触摸，根据Y坐标计算当前选中的字母。
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final float y = event.getY();
		// The touch position maps to the row drawn there. For example, y=150 with 40 px rows gives
		// index 3. Values outside the range are rejected below.
		final int c = (int) (y / singleHeight);
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Only a change of row reaches the listener, so dragging within one row reports it
			// once. Without a listener, choose is never set and no row is highlighted.
			if (ChangedListener != null && choose!=c) {
				if (c >= 0 && c < letters.length) {
					ChangedListener.onTouchingLetterChanged(letters[c]);
					choose=c;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (ChangedListener != null && choose!=c) {
				if (c >= 0 && c < letters.length) {
					//调用自定义方法，并传递参数事件集合的索引
					ChangedListener.onTouchingLetterChanged(letters[c]);
					choose=c;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			choose = -1;
			invalidate();
			break;
		default:
			break;
		}
		// Returning true keeps the whole gesture in this view, so move and up events keep
		// arriving.
		return true;
	}
	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener Listener) {
		this.ChangedListener = Listener;
	}

	/**
	 * 回调接口：1. 定义回调接口方法 2. 定义回调方法 3. 定义一个变量 4. 绑定回调方法
	 * */

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

}
