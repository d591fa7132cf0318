/*
 * Composes and sends a plain-text mail from the account in the mailBoxName extra. onCreate shows
 * the sender address and prefills the recipients from the Recipients extra. The right button
 * checks that a recipient is given, then runs send on a worker thread and posts the outcome back
 * to the UI thread. send builds an SMTP session from the MailInfo host, port, SSL flag and
 * credentials, and it reports any exception as false instead of throwing.
 */
package app.mail;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevan.im.bean.MailInfo;
import com.fn.BarterActivity;
import com.newfn.R;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 写邮件：用所选邮箱的SMTP设置发送。extras "Recipients"(收件人)、"mailBoxName"(MailInfo)
 */
public class WriteMail extends BarterActivity {
	MailInfo mailInfo;
	EditText recipients, subject, content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.write_mail);
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.medi)).setText("写邮件");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		((Button) findViewById(R.id.right)).setText("发送  ");

		// The MailInfo extra must be present, because its address is read on the next line.
		mailInfo = (MailInfo) getIntent().getSerializableExtra("mailBoxName");
		((TextView) findViewById(R.id.from)).setText("发件人：" + mailInfo.getMailaddress());
		recipients = (EditText) findViewById(R.id.recipients);
		recipients.setText(getIntent().getStringExtra("Recipients"));
		subject = (EditText) findViewById(R.id.subject);
		content = (EditText) findViewById(R.id.content);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			// Only the recipients are trimmed and required, so an empty subject or body is still
			// sent.
			final String to = recipients.getText().toString().trim();
			final String sub = subject.getText().toString();
			final String text = content.getText().toString();
			if (TextUtils.isEmpty(to)) {
				Toast.makeText(this, "收件人不能为空", Toast.LENGTH_SHORT).show();
				break;
			}
			showProgress(this, "邮件发送中..", false);
			// The send runs off the main thread because Android rejects network access on it.
			new Thread() {
				@Override
				public void run() {
					final boolean ok = send(to, sub, text);
					// Toasts and finish have to run on the UI thread, so the result is posted back
					// there.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelProgress();
							if (ok) {
								Toast.makeText(WriteMail.this, "邮件发送成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(WriteMail.this, "邮件发送失败，请检查邮箱设置", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}.start();
			break;
		}
	}

	/** 用 mailInfo 的SMTP设置发送一封纯文本邮件 */
	boolean send(String to, String sub, String text) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", mailInfo.getMailsmtp());
			props.put("mail.smtp.port", mailInfo.getSmtpPort());
			props.put("mail.smtp.auth", "true");
			// SSL is turned on only when the flag is exactly Y. Any other value, null included,
			// sends without it.
			if ("Y".equals(mailInfo.getSmtpSSL())) {
				props.put("mail.smtp.ssl.enable", "true");
			}
			final String user = mailInfo.getMailaddress();
			final String pw = mailInfo.getMailpassword();
			// Gives the mailbox address and password to the session when the server asks, which
			// goes with mail.smtp.auth set to true.
			Session session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pw);
				}
			});
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(user));
			// Semicolons become commas, so two entries separated by ; become two TO recipients.
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to.replace(";", ",")));
			// Subject and body are both set as UTF-8, so non-ASCII text is kept.
			message.setSubject(sub, "UTF-8");
			message.setText(text, "UTF-8");
			Transport.send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
