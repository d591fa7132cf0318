/*
 * Side-menu panel that inflates sliding_menu and fills it once, at construction, from
 * Global.userInfo: department, post, job, name and an avatar loaded by URL and cropped round. A
 * switch stores its state under "puch" in the "config" preferences and pauses or resumes push
 * through PushManager. The avatar ImageView is also handed to RootMenuActivity through its static
 * iv field.
 */
package root_menu.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fn.FNApplication;
import com.newfn.R;

import constant.Global;

import push.PushManager;

import root_menu.RootMenuActivity;

public class MeView extends LinearLayout {

	public ImageView iv;
	FNApplication app;

	public boolean mobileIsNull = true;

	public MeView(Context context) {
		super(context);
		initContentView(context);
	}

	public MeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initContentView(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

	}

	public void initContentView(final Context context) {
		app = FNApplication.getContext();
		View.inflate(context, R.layout.sliding_menu, this);
		TextView section = (TextView) findViewById(R.id.section);
		TextView post = (TextView) findViewById(R.id.post);
		TextView job = (TextView) findViewById(R.id.job);
		section.setText(Global.userInfo.getDeptname());
		post.setText(Global.userInfo.getGangwei());
		job.setText(Global.userInfo.getZhiwu());

		final CheckSwitchButton slipSwitch = (CheckSwitchButton) findViewById(R.id.slipSwitch);
		// Private preferences file; a stored "puch" of true means push is paused.
		final SharedPreferences config = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		slipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					PushManager.INSTANSE.pausePush();
					config.edit().putBoolean("puch", true).commit();
				} else {
					PushManager.INSTANSE.resumePush();
					config.edit().putBoolean("puch", false).commit();
				}
			}
		});
		// Runs after the listener is attached, so a restored state that fires the listener also
		// re-applies pause or resume and writes the same value back.
		slipSwitch.setChecked(config.getBoolean("puch", false));
		// The "new" badge shows until something stores isFirstShowTheme as false; INVISIBLE keeps
		// its space in the layout.
		findViewById(R.id.tv_theme_new).setVisibility(config.getBoolean("isFirstShowTheme", true) ? View.VISIBLE : View.INVISIBLE);
		TextView versions = (TextView) findViewById(R.id.versions);
		// A failed package lookup is only logged, and the version label keeps its layout text.
		try {
			versions.setText("版本V"
					+ context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView name = (TextView) findViewById(R.id.name);
		name.setText(Global.userInfo.getName());
		iv = (ImageView) findViewById(R.id.img);
		RootMenuActivity.iv = iv;
		// The avatar reacts to taps only when the upload flag is the string "1"; any other value,
		// null included, turns it off.
		iv.setClickable("1".equals(Global.userInfo.getIsUploadHeadImg()));
		String headImgUrl = Global.userInfo.getuHeadImg();
		if (!TextUtils.isEmpty(headImgUrl)) {
			// The Handler is created here, so the result is handled on the thread running this
			// constructor; a null bitmap leaves the layout's image in place.
			FNApplication.loaderimg.downloadImage(headImgUrl, 0, new Handler() {
				public void handleMessage(Message msg) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null) {
						iv.setImageBitmap(app.getcircleBitmap(bitmap));
					}
				};
			});
		}
	}
}
