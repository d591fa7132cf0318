/*
 * Shows a provider picker with a back button; tapping a provider view opens Addmailboxlogin with
 * that provider's index in the "provide" extra, which the login screen uses to pick its hints,
 * hosts and address suffix.
 */
package app.mail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.newfn.R;

public class Addmailbox extends BarterActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addmailbox);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("添加邮箱");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);

	}

	public void onClick(View v) {
		// Any view id not matched below keeps provide at 0 and still opens the login screen.
		int provide = 0;
		switch (v.getId()) {
		case R.id.left:
			Addmailbox.this.finish();
			return;
		case R.id.mailProvider1:
			provide = 0;
			break;

		
		case R.id.mailProvider8:
			provide = 8;
			break;
		}
		Intent intent =new Intent(Addmailbox.this, Addmailboxlogin.class);
		intent.putExtra("provide", provide);
		startActivity(intent);
	}
}
