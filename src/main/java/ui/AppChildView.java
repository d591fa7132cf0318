/*
 * Inflates the app_item layout into this LinearLayout and keeps its name, icon and badge_number
 * child views in public fields, so callers can fill them in without looking them up again.
 */
package ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.newfn.R;

public class AppChildView extends LinearLayout {
	public TextView name;
    public ImageView icon;
    public TextView badge_number;

	public AppChildView(Context context) {
		super(context);
		View.inflate(context, R.layout.app_item,this);
        name= (TextView)findViewById(R.id.name);
		icon=(ImageView)findViewById(R.id.icon);
        badge_number= (TextView) findViewById(R.id.badge_number);

	}

}
