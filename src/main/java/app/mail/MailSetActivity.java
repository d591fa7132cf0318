/*
 * Lets the user edit a mailbox's address, password, IMAP and SMTP hosts and ports, and SSL
 * switches, prefilled from the MailInfo extra. Saving first logs in to the IMAP store with the
 * edited values on a background thread, then sends them to the server. The handler turns the
 * server reply into an entry in the shared FNApplication.MailInfo list. It shows a toast instead
 * for a failed login (what 1) or a failed request build (what 2).
 */
package app.mail;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevan.comm.adapter.BAdapterPassword;
import com.ralvevan.im.bean.MailInfo;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Store;

import root_menu.view.CheckSwitchButton;

public class MailSetActivity extends BarterActivity {
	/**
	 * et holds the six fields in the order of set: 0 address, 1 password, 2 IMAP host, 3 IMAP
	 * port, 4 SMTP host, 5 SMTP port. The thread, Uploading and the handler all read them by these
	 * indices.
	 */
	EditText[] et = new EditText[6];
	MailInfo mi;
	int[] set = { R.id.mailaddress, R.id.mailpassword, R.id.mailpop, R.id.popPort, R.id.mailsmtp, R.id.smtpPort };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mail_set);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("邮箱设置");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		popSSL = (CheckSwitchButton) findViewById(R.id.popSSL);
		smtpSSL = (CheckSwitchButton) findViewById(R.id.smtpSSL);
		// Everywhere below, a checked switch is read as SSL off ("N") and an unchecked one as SSL
		// on ("Y").
		popSSL.toggle();
		smtpSSL.toggle();
		// The extra must be present; a null MailInfo fails on the first getter in the loop.
		mi = (MailInfo) getIntent().getSerializableExtra("MailInfo");
		for (int i = 0; i < set.length; i++) {
			String s = "";
			switch (i) {
			case 0:
				s = mi.getMailaddress();
				break;
			case 1:
				s = mi.getMailpassword();
				break;
			case 2:
				s = mi.getMailpop();
				break;
			case 3:
				s = mi.getPopPort();
				break;
			case 4:
				s = mi.getMailsmtp();
				break;
			case 5:
				s = mi.getSmtpPort();
				break;
			}
			et[i] = (EditText) findViewById(set[i]);
			et[i].setText(s);
		}
	}

	@SuppressLint("ShowToast")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			MailSetActivity.this.finish();
			break;
		case R.id.save:
			// notVerifying is false while a verification thread runs, so a second tap only shows a
			// wait toast.
			if (!notVerifying) {
				Toast.makeText(this, "请稍等。。。\n邮箱密码验证中", Toast.LENGTH_SHORT).show();
				return;
			}
			notVerifying = false;

			showProgress(this, "邮箱密码验证中..", true);
			new Thread() {
				@Override
				public void run() {

					try {
						Properties props = new Properties();
						// With SSL on, the store uses an SSL socket factory with fallback off.
						// With SSL off, the connection is plain and STARTTLS is requested. Both
						// use the host and port typed in fields 2 and 3.
						String issl = (popSSL.isChecked()) ? "N" : "Y";
						if ("Y".equals(issl)) {
							props.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
							props.setProperty("mail.imap.socketFactory.fallback", "false");
							props.setProperty("mail.imap.disabletop", "true");
							props.setProperty("mail.imap.ssl.enable", "true");
							props.setProperty("mail.imap.useStartTLS", "true");
							props.setProperty("mail.store.protocol", "imap");
							props.setProperty("mail.imap.host", "" + et[2].getText());
							props.setProperty("mail.imap.port", "" + et[3].getText());
						} else {
							props.setProperty("mail.store.protocol", "imap");
							props.setProperty("mail.imap.host", "" + et[2].getText());
							props.setProperty("mail.imap.port", "" + et[3].getText());
							props.setProperty("mail.imap.starttls.enable", "true");

						}
						Session session = Session.getInstance(props);
						Store store = session.getStore();
						store.connect("" + et[0].getText(), "" + et[1].getText());

						// Reached only after a successful login; a connect failure sends what 1
						// instead.
						Uploading();

					} catch (Exception e) {
						handler.sendEmptyMessage(1);
					} finally {
						// Reset in finally so saving works again after either outcome, which can
						// happen before the server reply arrives.
						notVerifying = true;
					}

				}
			}.start();
			break;
		}
	}

	private CheckSwitchButton popSSL;
	private CheckSwitchButton smtpSSL;

	boolean notVerifying = true;

	void Uploading() {
		try {
			HashMap<String, Object> form = new HashMap<>();
			form.put("mailpassword", BAdapterPassword.desEncode("" + et[1].getText()));
			// Sends the same "save.do" request as the login screen, but with the edited hosts,
			// ports and SSL flags. The address is URL-encoded twice, and the password goes in the
			// form through BAdapterPassword.desEncode.
			app.NetRequest(String.format(Global.mapUrl.get("save.do"), "N",
					URLEncoder.encode(URLEncoder.encode("" + et[0].getText(), "UTF-8"), "UTF-8"),
					et[2].getText(), et[4].getText(),
					Global.userInfo.getUsercode(), et[3].getText(), (popSSL.isChecked()) ? "N" : "Y", et[5].getText(),
					(smtpSSL.isChecked()) ? "N" : "Y", ""), 0, handler, form);

		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {

					// Parsed with Addmailboxlogin's reply type; code 200, with data as the config
					// id, is the only success case.
					Addmailboxlogin.mailBean x = new Gson().fromJson("" + msg.obj, Addmailboxlogin.mailBean.class);
					if (x.code == 200) {

						MailInfo mi = new MailInfo();
						mi.setMailaddress("" + et[0].getText());
						mi.setMailpassword("" + et[1].getText());
						mi.setMailpop("" + et[2].getText());
						mi.setMailsmtp("" + et[4].getText());
						mi.setUsercode(Global.userInfo.getUsercode());
						mi.setUsermailconfigid(x.data);
						mi.setPopPort("" + et[3].getText());
						mi.setSmtpPort("" + et[5].getText());
						mi.setPopSSL((popSSL.isChecked()) ? "N" : "Y");
						mi.setSmtpSSL((smtpSSL.isChecked()) ? "N" : "Y");
						com.fn.FNApplication.MailInfo.add(mi);
						//排序
						Collections.sort(com.fn.FNApplication.MailInfo, new Comparator<MailInfo>() {
							@Override
							public int compare(MailInfo o1, MailInfo o2) {
								// Uses the same ordering as the login screen: entries on the group
								// IMAP host sort before all others.
								int ilhs = (o1.getMailpop().equals("mail.corp-group.example")) ? 2 : 1;
								int irhs = (o2.getMailpop().equals("mail.corp-group.example")) ? 2 : 1;
								return ilhs>irhs?-1:1;
							}
						});

						Toast.makeText(MailSetActivity.this, "添加成功", Toast.LENGTH_SHORT).show();

						finish();

					} else {
						Toast.makeText(MailSetActivity.this, "密码验证通过但上传服务端失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MailSetActivity.this, "密码验证通过但上传服务端失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				Toast.makeText(MailSetActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(MailSetActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				break;
			}

			// Runs after the switch for every message, so the progress dialog shown on save closes
			// whatever the outcome.
			cancelProgress();
		}
	};

}
