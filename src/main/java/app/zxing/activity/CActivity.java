/*
 * Scans QR codes from the camera preview. The SurfaceView callback opens the camera in
 * surfaceCreated and frees it in surfaceDestroyed. Each preview frame goes to decode until one
 * yields text; then handled blocks further frames and the camera is released. onResult sends a
 * four-part comma text ending in BLIM to openPerson and any other text to loginQRCode. Both paths
 * finish this screen once they have opened the person or had an answer.
 */
package app.zxing.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bean.Colleagues;
import bean.WrapColleagues;

import com.ralvevan.im.bean.Friend;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.newfn.R;

import constant.Global;

import java.net.URLEncoder;
import java.util.Hashtable;

import root_menu.im.FriendImgActivity;

/**
 * 扫一扫：相机预览帧中识别二维码。名片 "usercode,name,sex,BLIM" 打开此人，其他码走 loginQRCode.do
 */
public class CActivity extends BarterActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	Camera camera;
	/**
	 * Set once a frame decodes, so frames already queued before the release are ignored and only
	 * one result is handled.
	 */
	boolean handled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.capture_activity);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("扫一扫");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		findViewById(R.id.right).setVisibility(View.INVISIBLE);
		((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure while opening or starting the camera, such as a denied permission, shows
			// a toast and closes the screen.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// Rotates only the on-screen preview. The frame bytes passed to onPreviewFrame stay in
			// sensor orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, "在权限管理中请允许本程序调用摄像头", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	void releaseCamera() {
		if (camera != null) {
			// Clears the callback before stopping, so no frame arrives for a released camera.
			// Setting camera to null makes a second call do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (handled) {
			return;
		}
		// Reads the preview size for each frame, because the byte array does not carry its own
		// size.
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			handled = true;
			releaseCamera();
			onResult(text);
		}
	}

	/** 识别一帧 NV21 预览数据，无二维码时返回 null */
	public String decode(byte[] data, int width, int height) {
		try {
			// Uses the whole frame as the scan area and reads only the luminance plane at the
			// start of the NV21 data.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
			hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
			// TRY_HARDER spends more time per frame to find more codes. A frame without a code
			// throws, and that becomes null.
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (Exception e) {
			return null;
		}
	}

	/** 处理识别结果 */
	public void onResult(String text) {
		// For example, u01,Name,M,BLIM splits into four parts with BLIM last and opens that
		// person. A name that contains a comma gives more than four parts and goes to login
		// instead.
		String[] x = text.split(",");
		if (x.length == 4 && "BLIM".equals(x[3])) {
			openPerson(x[0], x[1], x[2]);
		} else {
			loginQRCode(text);
		}
	}

	void openPerson(String usercode, String name, String sex) {
		// A person already in the cached friend list opens at once, with no network call.
		if (Global.FriendsDataList != null) {
			for (Friend f : Global.FriendsDataList) {
				if (f.getId().equals(usercode)) {
					Intent intent = new Intent(this, FriendImgActivity.class);
					intent.putExtra("Friend", f);
					startActivity(intent);
					finish();
					return;
				}
			}
		}
		// 名片上的信息，服务器上的资料取到后替换
		final Colleagues card = new Colleagues();
		card.setUsercode(usercode);
		card.setName(name);
		card.setSex(sex);
		// imid is set to the user code, following the directory rule that IM ids equal user codes.
		card.setImid(usercode);
		showProgress(this, "获取用户信息中..", true);
		app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do0"), usercode), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cancelProgress();
				// The card data is the fallback. A failed request, a parse error or an empty data
				// list keeps it, and the person screen opens either way.
				Colleagues colleague = card;
				try {
					colleague = new Gson().fromJson("" + msg.obj, WrapColleagues.class).getData().get(0);
				} catch (Exception e) {
				}
				Intent intent = new Intent(CActivity.this, FriendImgActivity.class);
				intent.putExtra("Colleagues", colleague);
				startActivity(intent);
				finish();
			}
		}, "String");
	}

	void loginQRCode(String code) {
		showProgress(this, "扫码登录中..", true);
		// The scanned text is URL-encoded once before it goes into the query.
		app.NetRequest(String.format(Global.mapUrl.get("loginQRCode.do"), URLEncoder.encode(code)), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				cancelProgress();
				try {
					LinkedTreeMap<String, Object> map = new Gson().fromJson("" + msg.obj, LinkedTreeMap.class);
					// Checking the prefix of the code's text accepts a code that Gson parses as
					// 200.0 as well as 200.
					if (("" + map.get("code")).startsWith("200")) {
						Toast.makeText(CActivity.this, "扫码登录成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CActivity.this, map.get("msg") == null ? "扫码登录失败" : "" + map.get("msg"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// A reply that is not JSON carrying a code ends up here.
					Toast.makeText(CActivity.this, "无法识别的二维码", Toast.LENGTH_SHORT).show();
				}
				// The screen closes after any answer, so another scan needs the screen to be
				// opened again.
				finish();
			}
		}, "String");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}
}
