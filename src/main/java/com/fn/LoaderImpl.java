/*
 * Caches images at two levels under one key, the decimal string of url.hashCode(): a map of soft
 * references in memory and PNG files in the app's external "ImageCache" directory. downloadImage
 * checks both levels, and on a hit it sends the bitmap to the handler as message obj with the
 * caller's what code; on a miss it hands the URL to the application's NetRequest with type
 * "Bitmap". addBitmap fills both levels.
 */
package com.fn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 从http拉下图片转换成Bitmap后保存到临时文件目录下 以避免多次拉取.
 * <p/>
 * 注: 暂不处理内存溢出异常.
 */
public class LoaderImpl {

    /**
     * 用来保存从http上拉下来的图片.
     */
    private Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

    /**
     * 缓存目录. 在应用程序卸载时, 缓存目录会随之删除.
     */
    private String cachedDir;

    public LoaderImpl(Context context) {
        cachedDir = context.getExternalFilesDir("ImageCache").getAbsolutePath();
    }

    /**
     * 取图片.
     *
     * @param url     图片路径
     * @param what    下载成功完成后返回的消息标识
     * @param handler 下载完成后要发送的消息的handler
     */
    public void downloadImage(String url, int what, Handler handler) {
        // A hit at either level is posted at once; a null handler makes the hit a silent no-op.
        Bitmap bitmap = getBitmapFromMemory(url);
        if (bitmap != null) {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.obj = bitmap;
                message.what = what;
                handler.sendMessage(message);
            }
        } else {
            FNApplication.getContext().NetRequest(url, what, handler, "Bitmap");
        }
    }

    public Bitmap getBitmapFromMemory(String url) {
        Bitmap bitmap;
        // Two URLs with equal hashCode share one key and therefore one memory entry and one file;
        // for example, every URL hashing to 12345 maps to "12345".
        String key = url.hashCode() + "";
        SoftReference<Bitmap> ref = imageCache.get(key);
        if (ref != null) {
            if ((bitmap = ref.get()) != null) {
                return bitmap;
            } else { //软引用已被回收
                imageCache.remove(key); //清除key值
            }
        }
        // On a memory miss the file is decoded; decodeFile yields null when no file exists, and a
        // disk hit is put back into memory so the next lookup skips decoding.
        bitmap = BitmapFactory.decodeFile(cachedDir + "/" + key);
        if (bitmap != null) {
            imageCache.put(key, new SoftReference<>(bitmap));
        }
        return bitmap;
    }

    public void addBitmap(String url, Bitmap bitmap) {
        try {
            String key = url.hashCode() + "";
            // Memory is updated before the file is written, so a failed write still leaves the
            // bitmap cached for this instance.
            imageCache.put(key, new SoftReference<Bitmap>(bitmap));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(cachedDir + "/" + key));
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws; the
                // outer catch then logs the error.
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
