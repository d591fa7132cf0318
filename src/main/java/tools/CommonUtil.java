package tools;

import android.util.Log;

import com.fn.FNApplication;
import com.google.gson.GsonBuilder;

import constant.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonUtil {
    /**
     * Sends one IM frame from the signed-in user over the socket:
     * {"status":N,"from":usercode,"time":"yyyy-MM-dd HH:mm:ss:SSS","target":..,"msg":..}.
     * Nothing is sent while the socket is closed.
     */
    public static void SendMsg(int status, String target, String msg) {
        Map<String, Object> frame = new LinkedHashMap<String, Object>();
        frame.put("status", status);
        frame.put("from", Global.userInfo.getUsercode());
        frame.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date()));
        frame.put("target", target);
        frame.put("msg", msg);
        try {
            Global.cc.send(new GsonBuilder().disableHtmlEscaping().create().toJson(frame));
        } catch (Exception e) {
            Log.e("Z", "消息发送异常(" + status + "):" + e);
        }
    }

    /**
     * Writes received voice bytes to a new file under the app's "voice" folder and returns its
     * absolute path, or null when it cannot be written.
     */
    public static String SaveFile(byte[] data) {
        FNApplication app = FNApplication.getContext();
        File dir = app.getExternalFilesDir("voice");
        if (dir == null) {
            dir = new File(app.getFilesDir(), "voice");
        }
        dir.mkdirs();
        long name = System.currentTimeMillis();
        File file = new File(dir, name + "");
        while (file.exists()) {
            file = new File(dir, ++name + "");
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e("Z", "语音保存异常:" + e);
            return null;
        }
    }
}
