package root_menu.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * One tab of the main tab bar (a child of its RadioGroup), with its icon as the top drawable.
 */
public class DrawableRadioButtonView extends RadioButton {

    public DrawableRadioButtonView(Context context) {
        super(context);
    }

    public DrawableRadioButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
