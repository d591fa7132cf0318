/*
 * Lets the logged-in user set or clear a gesture pattern and choose a lock delay. Both are stored
 * in BarterActivity's config preferences. The pattern is saved under the account part of "ID" only
 * after two equal drawings of at least four characters; first holds the unconfirmed drawing
 * between the two attempts. The radio group maps its four buttons onto delays in milliseconds
 * under "GestureTime". A clear button removes the pattern.
 */
package root_menu.gesture;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fn.BarterActivity;
import com.newfn.R;

/**
 * 设置/清除手势密码及锁定时间。图案存于 config 的 "ID" 第一段(账号)键下，时间存于 "GestureTime"(毫秒)
 */
public class GestureActivity extends BarterActivity {
	/**
	 * Preference key for the pattern: the text before the first comma of "ID".
	 */
	String key;
	/**
	 * The first drawing awaiting confirmation. It is null when no confirmation is pending.
	 */
	String first;
	TextView hint;
	GestureView gesture;
	static final int[] TIME_IDS = { R.id.time0, R.id.time1, R.id.time2, R.id.time3 };
	/**
	 * Delays in milliseconds, matched by index to TIME_IDS: none, 30 s, 1 min and 5 min.
	 */
	static final int[] TIMES = { 0, 30000, 60000, 300000 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gesture_activity);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("手势密码");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		findViewById(R.id.right).setVisibility(View.INVISIBLE);

		String id = config.getString("ID", null);
		if (id == null) {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// An "ID" without a comma is used whole as the key.
		key = id.split(",")[0];
		hint = (TextView) findViewById(R.id.hint);
		showState();

		gesture = (GestureView) findViewById(R.id.gesture);
		gesture.setOnPatternListener(new GestureView.OnPatternListener() {
			@Override
			public void onPattern(String pattern) {
				if (pattern.length() < 4) {
					hint.setText("至少连接4个点，请重新绘制");
					// first is kept, so a too-short second drawing still leaves the first one
					// waiting for confirmation.
					gesture.clear(true);
				} else if (first == null) {
					first = pattern;
					hint.setText("请再次绘制以确认");
					gesture.clear(false);
				} else if (first.equals(pattern)) {
					first = null;
					// Only a matching second drawing reaches storage. commit writes synchronously.
					config.edit().putString(key, pattern).commit();
					Toast.makeText(GestureActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
					showState();
					gesture.clear(false);
				} else {
					// A mismatch discards both drawings, so the user starts again from the first.
					first = null;
					hint.setText("两次绘制不一致，请重新绘制");
					gesture.clear(true);
				}
			}
		});

		RadioGroup rg = (RadioGroup) findViewById(R.id.time_group);
		int time = config.getInt("GestureTime", 0);
		// A stored delay that isn't in TIMES leaves no button checked.
		for (int i = 0; i < TIMES.length; i++) {
			if (TIMES[i] == time) {
				rg.check(TIME_IDS[i]);
			}
		}
		// The listener is attached after the initial check, so restoring the saved choice doesn't
		// write it back.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TIME_IDS.length; i++) {
					if (TIME_IDS[i] == checkedId) {
						config.edit().putInt("GestureTime", TIMES[i]).commit();
					}
				}
			}
		});
	}

	void showState() {
		hint.setText(config.getString(key, null) == null ? "请绘制手势密码" : "已设置手势密码，重新绘制两次可修改");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.clear:
			// Only the pattern is removed; the chosen delay under "GestureTime" stays.
			config.edit().remove(key).commit();
			// Also drops a half-finished first drawing, so the next drawing starts a fresh pair.
			first = null;
			Toast.makeText(this, "手势密码已清除", Toast.LENGTH_SHORT).show();
			showState();
			break;
		}
	}
}
