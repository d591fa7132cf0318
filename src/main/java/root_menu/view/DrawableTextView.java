package root_menu.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose compound drawables need no bounds from the caller. The top drawable is sized
 * to mTopWith x mTopHeight once both are set; any other drawable passed without bounds gets its
 * intrinsic size.
 */
public class DrawableTextView extends TextView {
    private int mTopHeight;
    private int mTopWith;

    public DrawableTextView(Context context) {
        super(context);
    }

    public DrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmTopHeight(int mTopHeight) {
        this.mTopHeight = mTopHeight;
        resetDrawables();
    }

    public void setmTopWith(int mTopWith) {
        this.mTopWith = mTopWith;
        resetDrawables();
    }

    private void resetDrawables() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (top != null && mTopWith > 0 && mTopHeight > 0) {
            top.setBounds(0, 0, mTopWith, mTopHeight);
        }
        bound(left);
        bound(top);
        bound(right);
        bound(bottom);
        super.setCompoundDrawables(left, top, right, bottom);
    }

    private void bound(Drawable drawable) {
        if (drawable != null && drawable.getBounds().isEmpty()) {
            drawable.setBounds(0, 0, Math.max(drawable.getIntrinsicWidth(), 0), Math.max(drawable.getIntrinsicHeight(), 0));
        }
    }
}
