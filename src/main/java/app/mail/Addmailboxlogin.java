/*
 * Collects an account name and password for the provider index passed in "provide" and checks them
 * by opening an IMAP store on a background thread. On success it registers the account with the
 * server and adds it to the shared FNApplication.MailInfo list. ID, PW, imap and smtp are set in
 * onClick before the thread starts, and the thread, Uploading and the handler all read them. A
 * failed IMAP login hands the entered values to MailSetActivity for manual settings.
 */
package app.mail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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

public class Addmailboxlogin extends BarterActivity {
	EditText et, pw;
	String ID, PW, imap, smtp;
	int provider;
	Store store = null;
	/**
	 * Receives the server's reply to Uploading on the main thread and closes the progress dialog
	 * first. Only a JSON body with code 200 adds the account; any other code or a parse failure
	 * shows the upload-failed toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cancelProgress();
			try {

				mailBean x = new Gson().fromJson("" + msg.obj, mailBean.class);
				if (x.code == 200) {
					MailInfo mi = new MailInfo();
					mi.setMailaddress(ID);
					mi.setMailpassword(PW);
					mi.setMailpop(imap);
					mi.setMailsmtp(smtp);
					mi.setUsercode(Global.userInfo.getUsercode());
					mi.setUsermailconfigid(x.data);
					mi.setPopPort(System.getProperty("newfn.imapPort", "143"));
					mi.setSmtpPort(System.getProperty("newfn.smtpPort", "25"));
					mi.setPopSSL("N");
					mi.setSmtpSSL("N");
					com.fn.FNApplication.MailInfo.add(mi);
					//排序
					Collections.sort(com.fn.FNApplication.MailInfo, new Comparator<MailInfo>() {
						@Override
						public int compare(MailInfo lhs, MailInfo rhs) {
							int ilhs = (lhs.getMailpop().equals("mail.corp-group.example")) ? 2 : 1;
							int irhs = (rhs.getMailpop().equals("mail.corp-group.example")) ? 2 : 1;
							// Accounts whose IMAP host is the group host rank 2 and others rank 1,
							// and a higher rank returns -1. With lhs on the group host and rhs
							// elsewhere the result is -1, so group accounts sort ahead of the
							// rest.
							return ilhs>irhs?-1:1;
						}
					});
					
					Toast.makeText(Addmailboxlogin.this, "添加成功", Toast.LENGTH_SHORT).show();
					Addmailboxlogin.this.finish();
				} else {
					Toast.makeText(Addmailboxlogin.this, "密码验证通过但上传服务端失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(Addmailboxlogin.this, "密码验证通过但上传服务端失败", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.addmailboxlogin);
		super.onCreate(savedInstanceState);
		// The extras must hold "provide", and its value indexes the nine-entry arrays below, so it
		// must lie between 0 and 8.
		provider = getIntent().getExtras().getInt("provide");
		TextView tnmail = (TextView) findViewById(R.id.fnmail);
		// Only providers 0 and 8 show the domain suffix view, and provider 8 replaces its text
		// with its own domain.
		switch (provider) {
		case 0:
			tnmail.setVisibility(View.VISIBLE);
			break;
		
		case 8:
			tnmail.setVisibility(View.VISIBLE);
			tnmail.setText("@corp-shares.example");
			break;
		}
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		et = (EditText) findViewById(R.id.id);
		pw = (EditText) findViewById(R.id.pw);
		String[] hintString = new String[] { "example", "example@exmail.qq.com", "example@163.com",
				"example@126.com", "example@Outlook.com", "example@qq.com", "example@gmail.com",
				"example@yahoo.com", "example" };
		String[] mediString = new String[] { "星河集团邮箱", "腾讯企业邮箱", "163邮箱", "126邮箱", "Outlook",  "QQ邮箱", "Gmail",
				"其它邮箱" ,"星河股份邮箱"};
		TextView medi = (TextView) findViewById(R.id.medi);
		medi.setText(mediString[provider]);
		et.setHint(hintString[provider]);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			Addmailboxlogin.this.finish();
			break;

		case R.id.login:
			ID = et.getText().toString();
			PW = pw.getText().toString();
			if (TextUtils.isEmpty(ID) || TextUtils.isEmpty(PW)) {
				Toast.makeText(this, "请填写账号和密码", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// For providers 0 and 8 the user types only the local part, so the domain is
				// appended before the duplicate check and the login.
				switch (provider) {
				case 0:
					ID += "@corp-group.example";
					break;
				
				case 8:
					ID += "@corp-shares.example";
					break;
				}

				// An address already in the shared list stops here with a toast, before any
				// network work.
				if (com.fn.FNApplication.MailInfo!=null) {
					for (MailInfo mif : com.fn.FNApplication.MailInfo) {
						if (ID.equals(mif.getMailaddress())) {
							Toast.makeText(this, "当前邮箱已添加", Toast.LENGTH_SHORT).show();
							return;
						}
					}
				}

				String[] imapString = new String[] { System.getProperty("newfn.host", "mail.corp-group.example"), "imap.exmail.qq.com", "imap.163.com",
						"imap.126.com", "imap.yourdomain.com", "imap.qq.com", "imap.gmail.com",
						"imap." + ID.substring(ID.indexOf('@') + 1), System.getProperty("newfn.host", "mail.corp-group.example") };
				String[] smtpString = new String[] { System.getProperty("newfn.host", "mail.corp-group.example"), "smtp.exmail.qq.com", "smtp.163.com",
						"smtp.126.com", "mail.yourdomain.com", "smtp.qq.com", "smtp.gmail.com",
						"smtp." + ID.substring(ID.indexOf('@') + 1), System.getProperty("newfn.host", "mail.corp-group.example") };
				imap = imapString[provider];
				smtp = smtpString[provider];

				showProgress(this, "密码验证中..", true);
				// The IMAP connect blocks on the network, so it runs off the main thread.
				new Thread() {
					@Override
					public void run() {
						try {
							Properties props = new Properties();
							props.setProperty("mail.store.protocol", "imap");
							props.setProperty("mail.imap.host", imap);
							props.setProperty("mail.imap.port", System.getProperty("newfn.imapPort", "143"));
							props.setProperty("mail.imap.starttls.enable", "true");
							Session session = Session.getInstance(props);
							store = session.getStore();

							store.connect(ID, PW);

							Uploading();

						} catch (Exception e) {
							// The failure path is posted to the main thread because it shows a
							// toast and starts an activity. It forwards the entered values with
							// ismainmail "N" so MailSetActivity can prefill them, then closes this
							// screen.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(Addmailboxlogin.this, "验证失败", Toast.LENGTH_SHORT).show();
									MailInfo mi = new MailInfo();
									mi.setMailaddress(ID);
									mi.setMailpassword(PW);
									mi.setMailpop(imap);
									mi.setMailsmtp(smtp);
									mi.setUsercode(Global.userInfo.getUsercode());
									mi.setIsmainmail("N");
									Intent intent = new Intent(Addmailboxlogin.this, MailSetActivity.class);
									intent.putExtra("MailInfo", mi);
									startActivity(intent);
								
									Addmailboxlogin.this.finish();
								}
							});

						}
					}
				}.start();

			}
			break;
		}

	}

	void Uploading() {
		try {
			HashMap<String, Object> form = new HashMap<>();
			// The password goes in the form body after BAdapterPassword.desEncode, and the address
			// is URL-encoded twice before it fills the "save.do" template. The template also takes
			// both hosts, the user code, both ports, and "N" for each SSL flag.
			form.put("mailpassword", BAdapterPassword.desEncode(PW));
			app.NetRequest(
					String.format(Global.mapUrl.get("save.do"), "N", URLEncoder.encode(URLEncoder.encode(ID, "UTF-8"),
							"UTF-8"), imap, smtp, Global.userInfo.getUsercode(), System.getProperty("newfn.imapPort", "143"),
							"N", System.getProperty("newfn.smtpPort", "25"), "N", ""),
					0, handler, form);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gson target for the server reply: code 200 marks success, and data carries the config id
	 * that handleMessage stores.
	 */
	class mailBean {

		int code;
		String data;
		String msg;
		int status;
	}
}
