/*
 * Shows download progress for an update package as a notification and, once the download is done,
 * lets the user open the package. A start command stores the package URL and starts a runnable.
 * Every 500 ms the runnable reads the shared RootMenuActivity.loading_process value and redraws
 * the notification, and at 100 it stops the service. Any other command, or a null intent, cancels
 * the polling and stops the service.
 */
package app.updata;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.newfn.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import root_menu.RootMenuActivity;

public class VersionService extends Service {
	private Handler mHandler = new Handler();
	private NotificationManager notificationManager;

	String apkUrl;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "start".equals(intent.getStringExtra("value"))) {
			apkUrl = intent.getStringExtra("url");
			notifiMsg();
		} else {
			mHandler.removeCallbacksAndMessages(null);
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public void notifiMsg() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Progress is polled rather than pushed, so the notification can lag the download
				// by up to 500 ms.
				displayNotificationMessage(RootMenuActivity.loading_process);
				if (RootMenuActivity.loading_process == 100) {
					stopSelf();
					mHandler.removeCallbacks(this);
				} else {
					mHandler.postDelayed(this, 500);
				}
			}
		});
	}

	/**
	 * 通知消息提醒
	 */
	private void displayNotificationMessage(int count) {

		Intent intent;
		if (RootMenuActivity.loading_process == 100) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// At 100 the notification opens the package file in the app's accessory folder,
				// named by the URL's hashCode plus .apk. The download must be saved under that
				// same name.
				intent.setDataAndType(Uri.fromFile(new File(getExternalFilesDir("accessory"), apkUrl.hashCode() + ".apk")),
						"application/vnd.android.package-archive");
		} else {
			intent = new Intent(this, this.getClass());
		}
		/*标签代表属性，它不会导致创建新的Activity而升级现有的Activity*/
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		Notification notification = new Notification(
				R.drawable.icon, "后台下载中..",
				System.currentTimeMillis());
		if(RootMenuActivity.loading_process == 100){
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// Only a running download stays ongoing; the finished one can be dismissed.
		if (RootMenuActivity.loading_process != 100)
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(),R.layout.content_view);
		contentView.setTextViewText(R.id.hint, "升级包下载");

		contentView.setTextViewText(R.id.time, new SimpleDateFormat("HH:mm").format(new Date()));

		contentView.setTextViewText(R.id.content_view_text1, "当前进度：" + count + "% ");
		contentView.setProgressBar(R.id.content_view_progress,100 , count, false);
		
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		// Every update uses id 0, so each call replaces the same notification instead of adding a
		// new one.
		notificationManager.notify(0, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the polling runnable so it cannot keep posting after the service is gone.
		mHandler.removeCallbacksAndMessages(null);
	}
}
