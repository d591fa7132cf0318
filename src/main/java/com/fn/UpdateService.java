/*
 * Downloads a file through the system DownloadManager and stops the service when a download
 * finishes. onCreate fetches the manager and registers the completion receiver; each start command
 * reads the "url" and "file" extras and enqueues a request; onDestroy unregisters the receiver.
 * Cookies held by the app's OkHttp cookie jar for the URL are copied into the request's Cookie
 * header, so the download carries the same session. The manager and the last enqueued id sit in
 * static fields so that other code can reach them.
 */
package com.fn;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * 调用系统DownloadManager下载资源，
 * 下载完成后停止服务
 */
public class UpdateService extends Service {

    public static DownloadManager downloadManager;
    public static long id;
    /**
     * Any ACTION_DOWNLOAD_COMPLETE broadcast stops the service, because the download id in the
     * broadcast is not compared with id.
     */
    BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                UpdateService.this.stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        registerReceiver(completeReceiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy(){
        unregisterReceiver(completeReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);
        downloadApp(intent.getStringExtra("url"),intent.getStringExtra("file"));
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
        // interrupted start is not retried with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * 具体实现下载功能
     */
    private void downloadApp(String url,String filepath){
        try{
            StringBuilder cookie = new StringBuilder();
            List<Cookie> cks = FNApplication.getContext().mOkHttpClient.cookieJar().loadForRequest(HttpUrl.parse(url));
            for (Cookie ck : cks) {
                // Each cookie is serialized with its attributes, so a cookie "sid" with value "x"
                // and path "/" begins "sid=x;path=/;domain=" and then lists its flags and expiry.
                cookie.append(String.format("%s=%s;path=%s;domain=%s;httpOnly=%b;expiresAt=%d;hostOnly=%b;persistent=%b;",
                        ck.name(), ck.value(), ck.path(), ck.domain(), ck.httpOnly(), ck.expiresAt(), ck.hostOnly(), ck.persistent()));
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", cookie.toString())
                    .setTitle("资源下载")
                    .setDescription("动态资源下载中。。")
                    .setDestinationUri(Uri.fromFile(new File(filepath)))
                    .setVisibleInDownloadsUi(true);
            // The enqueued id replaces the previous value, so only the latest download's id stays
            // reachable.
            id = downloadManager.enqueue(request);
            //将下载任务加入下载队列，否则不会进行下载
        }catch(Exception e){
            Log.e("Z","下载管理异常：",e);
            // With no download queued, no completion broadcast will arrive, so the service stops
            // itself here instead of staying alive.
            stopSelf();
        }
    }

}
