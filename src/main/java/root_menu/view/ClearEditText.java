/*
 * An EditText that shows a clear icon at its right end while it has focus and holds text; tapping
 * the icon empties the field. The icon is the right compound drawable from the layout, or a
 * platform icon when none is set. The text watcher and the focus override both decide visibility
 * with the same rule. The touch handler finds the icon from its place between the total and plain
 * right padding.
 */
package root_menu.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right end. The icon shows while the field has focus and
 * text; a tap on it empties the field. The icon is the layout's drawableRight, or the platform's
 * clear icon when none is set.
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init();
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Index 2 is the right drawable; one set in the layout already has bounds.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            mClearDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
            // setCompoundDrawables does not size drawables, so the fallback needs bounds: 1.5
            // times the text size, e.g. 32 px text gives a 48 px square.
            int size = (int) (getTextSize() * 1.5f);
            mClearDrawable.setBounds(0, 0, size, size);
        }
        // The icon starts hidden until there is text and focus.
        setClearIconVisible(false);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setClearIconVisible(hasFocus() && s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setClearIconVisible(boolean visible) {
        Drawable[] drawables = getCompoundDrawables();
        // The left, top and bottom drawables are passed back unchanged so only the right one
        // changes.
        setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The icon's column lies between the total right padding, which includes the drawable
            // and its padding, and the plain right padding.
            if (event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
                setText("");
                // The touch is consumed here, so the tap does not also move the cursor.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // This is skipped while mClearDrawable is still unset, which is the case before init runs.
        if (mClearDrawable != null) {
            setClearIconVisible(focused && length() > 0);
        }
    }
}
