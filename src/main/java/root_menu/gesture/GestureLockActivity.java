/*
 * Keeps the screen up until the drawn pattern equals the one stored in config under the account
 * key; Back only sends the task to the background, and the forget button drops the stored pattern
 * and logs out.
 */
package root_menu.gesture;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.newfn.R;

/**
 * 手势解锁：画对图案后关闭
 */
public class GestureLockActivity extends BarterActivity {
	String key;
	TextView hint;
	GestureView gesture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gesture_lock_activity);
		super.onCreate(savedInstanceState);
		// The account key is the text of the stored ID before its first comma.
		key = config.getString("ID", "").split(",")[0];
		hint = (TextView) findViewById(R.id.hint);
		gesture = (GestureView) findViewById(R.id.gesture);
		gesture.setOnPatternListener(new GestureView.OnPatternListener() {
			@Override
			public void onPattern(String pattern) {
				if (pattern.equals(config.getString(key, null))) {
					finish();
				} else {
					hint.setText("手势密码错误，请重新绘制");
					gesture.clear(true);
				}
			}
		});
	}

	/** 不允许返回绕过解锁 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget:
			// 忘记手势：清除手势并重新登录
			config.edit().remove(key).commit();
			logout();
			break;
		}
	}
}
