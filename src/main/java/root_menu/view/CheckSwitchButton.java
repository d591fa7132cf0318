/*
 * Draws a checkbox as a switch: a rounded track with a white round thumb, sized 50 by 28 dp unless
 * the layout fixes the size.
 */
package root_menu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.newfn.R;

/**
 * An on/off switch: a CheckBox drawn as a rounded track with a round thumb, the thumb on the
 * right and the track in the main colour when checked.
 */
public class CheckSwitchButton extends CheckBox {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public CheckSwitchButton(Context context) {
        super(context);
        // Removing the standard check image leaves only what onDraw paints.
        setButtonDrawable(null);
    }

    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize lets an exact or smaller parent size win over the default, e.g. density 2
        // asks for 100 by 56 px.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // A radius of half the height gives the track round ends and puts the thumb centre flush
        // with either end.
        float radius = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(isChecked() ? getResources().getColor(R.color.main_color) : Color.LTGRAY);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(Color.WHITE);
        float cx = isChecked() ? w - radius : radius;
        // The thumb is 2 dp smaller than the track radius so a ring of track shows around it; with
        // h 56 and density 2 it is 28 minus 4, so 24 px.
        canvas.drawCircle(cx, radius, radius - 2 * getResources().getDisplayMetrics().density, paint);
    }
}
