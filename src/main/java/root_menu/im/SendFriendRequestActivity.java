package root_menu.im;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bean.Colleagues;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.text.SimpleDateFormat;
import java.util.Date;

import root_menu.view.ClearEditText;

import tools.StringUtil;

public class SendFriendRequestActivity extends BarterActivity {
	private ClearEditText msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.send_friend_request_activity);
		super.onCreate(savedInstanceState);
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		((Button)findViewById(R.id.right)).setText("发送  ");
		TextView medi = (TextView) findViewById(R.id.medi);
		medi.setText("验证信息");
		
		msg = (ClearEditText) findViewById(R.id.msg);
		msg.setText("我是" + Global.userInfo.getName());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// 发送好友申请
			String s = msg.getText().toString();
			if (StringUtil.isNull(s)) {
				Toast.makeText(this, "验证信息不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				// LianXiRenActivity sets this extra only for rows that are not yet friends.
				Colleagues colleague = (Colleagues) getIntent()
						.getSerializableExtra("colleague");
				// This is a status 206 request. msg packs the text, sender name, sender sex,
				// target name and target sex, joined by "#@bl;". Sex is 1 for "M" and 2 for
				// anything else, including null. time has milliseconds after a colon. Gson
				// escapes msg, so quotes and line breaks keep the JSON whole.
				Global.cc.send("{\"status\":206,\"from\":\""
						+ Global.userInfo.getUsercode()
						+ "\",\"time\":\""
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
								.format(new Date()) + "\",\"target\":\""
						+ colleague.getUsercode() + "\",\"msg\":" + new Gson().toJson(s
						+ "#@bl;" + Global.userInfo.getName()
						+ "#@bl;"
						+ ("M".equals(Global.userInfo.getSex()) ? 1 : 2)
						+ "#@bl;" + colleague.getName() + "#@bl;"
						+ ("M".equals(colleague.getSex()) ? 1 : 2)) + "}");
				// Success is reported whenever send returns without throwing.
				finish();
				Toast.makeText(this, "好友申请发送成功", Toast.LENGTH_SHORT)
						.show();
			} catch (Exception e) {
				Log.e("Z", "验证信息发送异常:" + e);
				Toast.makeText(this, "验证信息发送异常:", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}
}
