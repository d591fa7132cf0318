/*
 * Installs a process-wide uncaught-exception handler that emails a crash report and then passes
 * the crash to the handler that was installed before. When a crash happens with a network
 * available, a new thread appends the stack trace to a log file. It fills the mail fields through
 * setMailContent, with the app name as subject, device details as body and the log as attachment,
 * then calls send and finally the previous handler. With no network, or if gathering the report
 * fails, the previous handler runs at once. setMailContent must come before send, because send
 * reads the fields it stores.
 */
package com.fn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.newfn.R;

import constant.Global;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 *  程序异常收集
 */
public class ExceptionCollectionUtil {
	
	Context context ;
	private String subject;//邮件主题
	private String content;//邮件正文
	private File[] Adjunct;//附件
	Address[] to;//收信人的地址
	Address[] ccRecipients;//抄送人
	Address[] bccRecipients;//暗送人
	
	/**
	 * 构造函数
	 * @param context
	 */
	ExceptionCollectionUtil(Context context){
		this.context = context;
		// Building an instance installs the handler; building a second one wraps the first handler
		// inside the new one.
		initInstantiate();
	}
	
	/**
	 * 执行异常收集
	 */
	public void initInstantiate() {
		//默认处理器
		final Thread.UncaughtExceptionHandler defaultHandler = 
				Thread.getDefaultUncaughtExceptionHandler();
		//通用处理异常
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread,final Throwable ex) {
				try {
					ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
					NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
					// The report goes out on a new thread, and this handler returns at once; the
					// previous handler is called only after send finishes or fails.
					if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
						new Thread(){
							@Override
							public void run() {
								try {
									
									//发送邮件
									setMailContent(context.getResources().getString(R.string.app_name),mobileInformation(), 
											new File[]{exceptionFile(thread, ex)},new Address[]{new InternetAddress("crash-report@mail.example","收件人")
									}, null, null);
									// The system properties "newfn.host" and "newfn.smtpPort"
									// override the server and port; without them the port defaults
									// to 25.
									send(System.getProperty("newfn.host", "smtp.exmail.qq.com"), System.getProperty("newfn.smtpPort", "25"), "syslog@mail.example", "SMTP_PASSWORD");
								} catch (Exception e) {
									Log.e("Z","发送邮件异常：", e);
								}
								//默认处理器
								defaultHandler.uncaughtException(thread, ex);
							}
						}.start();
					}else{
						//默认处理器
						defaultHandler.uncaughtException(thread, ex);
					}
				} catch (Exception e) {
					// Also catches a failure of the network lookup, so the crash still reaches the
					// previous handler.
					Log.e("Z","收集报告异常：", e);
					//默认处理器
					defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
	}

	/**
	 * 设置邮件内容
	 * @param subject------------邮件主题
	 * @param content------------邮件正文
	 * @param Adjunct------------邮件附件，没有则填null
	 * @param to-----------------收件邮箱地址
	 * @param ccRecipients-------抄送邮箱地址
	 * @param bccRecipients------暗送邮箱地址
	 */
	public void setMailContent(String subject,String content,File[] Adjunct,
			Address[] to,Address[] ccRecipients,Address[] bccRecipients){
		// Only stores the references for send to read later; send skips any null recipient array
		// and the null attachment array.
		this.to = to;
		this.ccRecipients = ccRecipients;
		this.bccRecipients = bccRecipients;
		this.subject = subject;
		this.content = content;
		this.Adjunct = Adjunct;
	}
	
	/**
	 * 发送邮件
	 * @param smtp----------SMTP服务器
	 * @param port----------端口
	 * @param userName------发件箱账号
	 * @param passWord------发件箱密码
	 * @return 是否发送成功
	 */
	public boolean send(String smtp,String port,String userName,String passWord){
		// Returns true only when connect and sendMessage both complete; any exception is logged
		// and gives false.
		try {
			Properties props = new Properties();  
			props.put("mail.smtp.host", smtp);  
			props.put("mail.smtp.port", port);  
			props.put("mail.smtp.auth", "true");  
			props.put("mail.smtp.starttls.enable", "true");
			Session session = Session.getInstance(props);  
			//调试输出会包含登录凭据，不开启
			session.setDebug(false);  

			MimeMessage message = new MimeMessage(session);  
			// The sender's display name comes from Global.userInfo, so a null user there turns the
			// whole send into false.
			message.setFrom(new InternetAddress(userName,Global.userInfo.getName()));  
			if(to!=null)
				message.addRecipients(Message.RecipientType.TO, to);  
			if(ccRecipients!=null)
				message.addRecipients(Message.RecipientType.CC, ccRecipients);  
			if(bccRecipients!=null)
				message.addRecipients(Message.RecipientType.BCC, bccRecipients);  
			message.setSubject(subject);  

			// The body is a multipart message: the text part first, then one part for each
			// attachment.
			Multipart multipart = new MimeMultipart();  
			BodyPart contentPart = new MimeBodyPart();  
			contentPart.setText(content);  
			multipart.addBodyPart(contentPart); 
			if(Adjunct!=null){
				for (File ad : Adjunct) { 
					// Null or missing files are skipped instead of failing the mail, for example
					// when exceptionFile could not write.
					if(ad!=null&&ad.exists()){
						BodyPart messageBodyPart = new MimeBodyPart();  
						FileDataSource fileds = new FileDataSource(ad);  
						messageBodyPart.setDataHandler(new DataHandler(fileds));  
						// encodeText keeps a non-ASCII file name, such as the log's Chinese name,
						// valid in MIME headers.
						messageBodyPart.setFileName(MimeUtility.encodeText(ad.getName()));  
						multipart.addBodyPart(messageBodyPart);  
					}
				}
			}

			message.setContent(multipart);  
			message.saveChanges();  
			Transport transport = session.getTransport("smtp");  
			Log.e("Z","异常收集：登录邮箱");
			transport.connect(smtp, userName, passWord);  
			Log.e("Z","异常收集：开始发送邮件");
			// getAllRecipients joins the TO, CC and BCC lists, so one call delivers to all of
			// them.
			transport.sendMessage(message, message.getAllRecipients());  
			transport.close();  
			Log.e("Z","异常收集：邮件发送成功");
			return true;
		} catch (Exception e) {
			Log.e("Z","异常收集异常：" ,e);
		}
		return false;
	}

	/**
	 * Builds a plain-text report of the app name, version code, version name and Build fields, one
	 * "label: value" per line; any failure, such as the package lookup, returns "".
	 */
	public String mobileInformation() {
		try {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("应用信息\n");
			stringBuilder.append("应用名字: ").append(context.getResources().getString(R.string.app_name)).append('\n');
			stringBuilder.append("版本号: ").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode).append('\n');
			stringBuilder.append("版本名: ").append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName).append('\n');
			stringBuilder.append("硬件信息\n");
			stringBuilder.append("主板: ").append(Build.BOARD).append('\n');
			stringBuilder.append("根引导程序: ").append(Build.BOOTLOADER).append('\n');
			stringBuilder.append("品牌: ").append(Build.BRAND).append('\n');
			stringBuilder.append("CPU_ABI: ").append(Build.CPU_ABI).append('\n');
			stringBuilder.append("CPU_ABI2: ").append(Build.CPU_ABI2).append('\n');
			stringBuilder.append("设备: ").append(Build.DEVICE).append('\n');
			stringBuilder.append("晶示器: ").append(Build.DISPLAY).append('\n');
			stringBuilder.append("指纹: ").append(Build.FINGERPRINT).append('\n');
			stringBuilder.append("硬件: ").append(Build.HARDWARE).append('\n');
			stringBuilder.append("主机: ").append(Build.HOST).append('\n');
			stringBuilder.append("ID: ").append(Build.ID).append('\n');
			stringBuilder.append("厂商: ").append(Build.MANUFACTURER).append('\n');
			stringBuilder.append("产品: ").append(Build.PRODUCT).append('\n');
			stringBuilder.append("标签: ").append(Build.TAGS).append('\n');
			stringBuilder.append("类型: ").append(Build.TYPE).append('\n');
			stringBuilder.append("用户: ").append(Build.USER).append('\n');
			return stringBuilder.toString();
		} catch (Exception e) {
			Log.e("Z","写报告异常：",e);
		}
		return "";
	}
	/** 创建日志文件并输出属性*/
	public File exceptionFile(Thread thread,Throwable ex){
		// Lives in the "accessory" folder under the app's external files directory and grows
		// across crashes.
		File logFile = new File(context.getExternalFilesDir("accessory"),"异常日志.txt");
		try{
			// Above 1048576 bytes (1 MiB) the file is deleted, so the append below starts a new
			// one.
			if(logFile.length()>1048576L){//如果日志文件超过1M，清空
				logFile.delete();
			}
			logFile.getParentFile().mkdirs();
			FileWriter fileWriter = new FileWriter(logFile, true);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" 发生时间：yyyy-MM-dd HH:mm\n");
			// Each entry is a header with the thread name and the time to the minute, followed by
			// the full stack trace.
			fileWriter.write("线程属性："+thread.getName()+simpleDateFormat.format(new Date()));
			ex.printStackTrace(new PrintWriter(fileWriter));
			fileWriter.flush();
			fileWriter.close();  
		}catch (Exception e) {
			Log.e("Z","写异常文件异常：",e);
		}
		// Returned even when writing failed; send attaches it only if the file exists.
		return logFile;
	}
}
