/*
 * Shows the colleagues of one unit in a searchable list, loaded as JSON from the "url" extra, and
 * returns to the caller when a breadcrumb or Back is used. onCreate builds the breadcrumb row from
 * the "Paren" extra and wires the search box to filter the loaded list. It then starts the request
 * whose handler creates the adapter. Row icons set up by LianXiRenAdapter carry tags that onClick
 * reads to start a chat, a friend request or a phone call; the call goes through a confirm dialog
 * kept in the dialog field.
 */
package root_menu.im;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import bean.Colleagues;
import bean.WrapColleagues;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import java.util.ArrayList;
import java.util.List;

import root_menu.view.ClearEditText;
import root_menu.view.FlowLayout;

/** 根据单位pk_dept查看单位同事列表 */
public class LianXiRenActivity extends BarterActivity {
	ListView lsComposer;
	LianXiRenAdapter adapter;
	public ClearEditText ced;
	Dialog dialog;//提示框
	List<Colleagues> data;
	/**
	 * Shared by the breadcrumb views and onKeyDown: finishes with result code 200 and puts the
	 * clicked view's tag, as text, in the "flag" extra.
	 */
	View.OnClickListener listen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent();
			i.putExtra("flag", "" + v.getTag());
			setResult(200, i);
			finish();
		}
	};
	
	String[] Paren;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final View activityRootView = View.inflate(this,
				R.layout.lianxiren_activity, null);
		setContentView(activityRootView);
		super.onCreate(savedInstanceState);
		TextView medi = (TextView) findViewById(R.id.medi);
		medi.setText(getIntent().getStringExtra("name"));
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);

		lsComposer = (ListView) findViewById(R.id.lsComposer);
		// The header is added as not selectable, and getItemAtPosition maps through it, so list
		// position 1 is data entry 0.
		lsComposer.addHeaderView(View.inflate(this,
				R.layout.lianxiren_headview, null), null, false);
		Paren = getIntent().getStringArrayExtra("Paren");
		nabi = (FlowLayout) findViewById(R.id.nabi);
		if (Paren == null) {
			nabi.setVisibility(View.GONE);
		} else {
			// Walks the array from last to first, so the last entry is shown leftmost. Each crumb
			// is underlined and coloured up to, but not including, the " > " separator, and is
			// tagged with its own text for listen.
			for (int i = Paren.length - 1; i >= 0; i--) {
				TextView v = new TextView(this);
				String str = Paren[i];
				SpannableString spannableStr = new SpannableString(str + " > ");
				spannableStr.setSpan(new UnderlineSpan(), 0, str.length(), 0);
				spannableStr.setSpan(
						new ForegroundColorSpan(getResources().getColor(
								R.color.main_color)), 0, str.length(),
						0); // 设置颜色
				v.setText(spannableStr);
				v.setTag(str);
				v.setOnClickListener(listen);
				nabi.addView(v);
			}
			TextView v = new TextView(this);
			v.setTextColor(getResources().getColor(R.color.laterpress));
			v.setText(getIntent().getStringExtra("name"));
			nabi.addView(v);
		}
		ced = (ClearEditText) findViewById(R.id.filter_search);

		ced.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filtering always reads the full list in data and hands the adapter a new list,
				// so clearing the box restores everyone. The match is a case-sensitive substring
				// of the name. Typing before the response arrives meets a null data or adapter,
				// which lands in the catch and leaves the list as it is.
				try {// 如果输入内容为空就显示所有人员
					if (TextUtils.isEmpty(s)) {
						adapter.setAll(data);
					} else {
						List<Colleagues> seekdata = new ArrayList<Colleagues>();
						for (Colleagues seek : data) {
							if (seek.getName().contains(s))
								seekdata.add(seek);
						}
						adapter.setAll(seekdata);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		showProgress(this, "加载中..", false);
		String url = getIntent().getStringExtra("url");

		app.NetRequest(url, 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					WrapColleagues wc = new Gson().fromJson("" + msg.obj,
							WrapColleagues.class);
					// The code is compared as text, so a numeric or a string 200 both pass. Any
					// other code or a parse error leaves the list without an adapter, and finally
					// dismisses the progress in every case.
					if ("200".equals("" + wc.getCode())) {
						data = wc.getData();
						adapter = new LianXiRenAdapter(data, LianXiRenActivity.this);
						lsComposer.setAdapter(adapter);
					} else {
						Log.e("Z", "校友列表数据失败");
					}
				} catch (Exception e) {
					Log.e("Z", "校友列表数据异常：" + e);
				} finally {
					cancelProgress();
				}
			}
		}, "String");

		/**
		 * 页面高度变大（软键盘收起）时清除搜索框焦点
		 */
		activityRootView
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						if (oldBottom < bottom) {
							ced.clearFocus();
						}
					}
				});
		lsComposer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(LianXiRenActivity.this, FriendImgActivity.class);
				// The cast relies on getItemAtPosition returning the adapter's Colleagues entry,
				// which holds because the header row cannot be clicked.
				intent.putExtra("Colleagues",  (Colleagues)parent.getItemAtPosition(position));
				startActivityForResult(intent, 0);
			}
		});
	}
	private FlowLayout nabi;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:
			// With breadcrumbs, Back returns the first Paren entry as the flag through listen, the
			// same path a crumb click takes; without them it only finishes. Both cases consume the
			// key, while every other key, Menu included, returns false.
			if (Paren != null && Paren.length > 0) {
				View v = new View(this);
				v.setTag(Paren[0]);
				listen.onClick(v);
			} else
				finish();
			return true;
		}
		return false;
	}

	/**
	 * Clicks from the title bar, the list rows and the call dialog are told apart by view id, and
	 * a dialog still showing after the switch is cancelled.
	 */
	@SuppressLint("NewApi") public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onKeyDown(KeyEvent.KEYCODE_BACK, null);
			break;
		case R.id.message:
			Object tag = v.getTag();
			// The adapter tags the message icon with the Colleagues object for a non-friend and
			// with the usercode string for a friend, so the tag's type picks a friend request or a
			// chat; only the chat path also closes this screen.
			if (tag instanceof Colleagues) {
				Intent intent = new Intent(this, SendFriendRequestActivity.class);
				intent.putExtra("colleague", (Colleagues)tag);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, ChatingActivity.class);
				intent.putExtra("target", "" + v.getTag());
				startActivity(intent);
				finish();
			}
			break;
		case R.id.phone:
			// The phone tag is "name,mobile"; for example "A,123" puts "A" in the prompt and
			// stores "123" on the confirm button, which the delete case dials.
			String[] tel = v.getTag().toString().split(",");

			View friendDialogView = View.inflate(this, R.layout.friend_dialog,
					null); // 对话框
			Button bt = (Button) friendDialogView.findViewById(R.id.delete);
			((TextView) friendDialogView.findViewById(R.id.tito)).setText("友情提示");
			((TextView) friendDialogView.findViewById(R.id.content)).setText("您确定要拨打"+tel[0]+"的电话？");
			bt.setText("确定");
			bt.setTag(tel[1]);
			dialog = new Dialog(this, R.style.root_menu_activity);
			dialog.setContentView(friendDialogView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			// Returns before the trailing check below, which would otherwise cancel the dialog
			// just shown.
			return;
		case R.id.delete:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			// ACTION_CALL places the call directly, using the number that the phone case stored on
			// the button.
			intent.setData(Uri.parse("tel://" + v.getTag()));
			startActivity(intent);
			if (dialog != null && dialog.isShowing())
				dialog.cancel();
			break;
		case R.id.cancel:
			if (dialog != null && dialog.isShowing())
				dialog.cancel();
			break;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
			return;
		}
	}
}
