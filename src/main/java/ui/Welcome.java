/*
 * Splash screen that shows a downloaded startup animation, a downloaded start image or a bundled
 * drawable, then opens Login. It reads the remote config held by the application object, resolves
 * resource keys through runJsCode, and finds the matching file under the ConfigFile external
 * directory, named by the hash of the resource url. An animation can be limited to a number of
 * showings per calendar day, counted in a small persisted map. While it plays, a countdown label
 * lets the user skip it. Each path that shows content ends in onClick, which clears pending
 * callbacks, starts Login with the incoming push extra and finishes.
 */
package ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.fn.FNApplication;
import com.fn.RW;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.newfn.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import push.PushManager;

public class Welcome extends Activity {
    ImageView gif_image;
    Handler handler = new Handler();
    TextView close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch into a task that already has activities closes this one at once, without
        // showing anything or opening Login.
        if (!isTaskRoot()) {
            finish();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            FNApplication app = FNApplication.getContext();
            setContentView(R.layout.play_gif);
            gif_image = (ImageView) findViewById(R.id.gif_image);
            boolean setImg = true;
            // Without a loaded web config, only the bundled start drawable is shown.
            if (app.webConfig != null) {
                LinkedTreeMap<String, Object> config = (LinkedTreeMap) app.webConfig.get("config");
                LinkedTreeMap<String, Object> resources = (LinkedTreeMap) app.webConfig.get("resources");

                // The configured keys go through runJsCode before the lookup in resources.
                // Concatenating with "" turns a missing key into the text null instead of failing
                // here.
                LinkedTreeMap<String, Object> gif = (LinkedTreeMap) resources.get(FNApplication.runJsCode(config.get("topicGif") + "", ""));
                LinkedTreeMap<String, Object> banner = (LinkedTreeMap) resources.get(FNApplication.runJsCode(config.get("startImage") + "", ""));
                //启动动画
                if (gif != null) {
                    // The cached file is looked up under ConfigFile by the decimal hashCode of its
                    // url. A missing url entry throws here.
                    File file = new File(getExternalFilesDir("ConfigFile"), gif.get("url").hashCode() + "");
                    // topicGifTime is the daily limit of showings and arrives as a Double. Null or
                    // 0 means no limit, which the else-if branch below handles.
                    Double gifTime = (Double) config.get("topicGifTime");
                    if (gifTime != null && gifTime !=0) {
                        LinkedTreeMap<String, Integer> map = RW.readCurrencyBean(this, "gif_cont", new TypeToken<LinkedTreeMap<String, Integer>>() {
                        }.getType());
                        int count = 0;
                        if (map != null) {
                            // Counts are keyed by today's yyyy-MM-dd string. Entries for other
                            // days stay in the map but are never read.
                            Integer todayCount = map.get(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                            if (todayCount != null)
                                count = todayCount;
                        } else {
                            map = new LinkedTreeMap<>();
                        }
                        // Example: with limit 3 and a stored count of 2, the animation plays and
                        // the count becomes 3. The next launch that day fails 3 > 3 and falls
                        // through to the bundled drawable.
                        if (file.exists() && gifTime > count) {
                            map.put(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ++count);
                            RW.writeCurrencyBean(this, map, "gif_cont");
                            showImage(file);
                            close = (TextView) findViewById(R.id.close);
                            close.setVisibility(View.VISIBLE);
                            // The countdown shows the skip label immediately and then every second
                            // from secondsLeft (6) down to 0. When the value drops below 0 it
                            // calls onClick, so seven labels appear and Login opens after about
                            // seven seconds.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (secondsLeft >= 0) {
                                        close.setText("跳过" + secondsLeft-- + "s");
                                        handler.postDelayed(this, 1000);
                                    } else {
                                        onClick(null);
                                        handler.removeCallbacks(this);
                                    }
                                }
                            });
                            close.setOnClickListener(closeListener);
                            // Returning skips the bundled image and the one-second hand-off below,
                            // so only the countdown or a tap on the label leaves this screen.
                            return;
                        }

                    } else if (file.exists()) {
                        showImage(file);
                        close = (TextView) findViewById(R.id.close);
                        close.setVisibility(View.VISIBLE);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (secondsLeft >= 0) {
                                    close.setText("跳过" + secondsLeft-- + "s");
                                    handler.postDelayed(this, 1000);
                                } else {
                                    onClick(null);
                                    handler.removeCallbacks(this);
                                }
                            }
                        });
                        close.setOnClickListener(closeListener);
                        return;
                    }


                } else if(banner!=null){//显示启动画面
                    File file = new File(getExternalFilesDir("ConfigFile"), banner.get("url").hashCode() + "");
                    if (file.exists()) {
                        // setImg is cleared only when the image file exists, so a missing file
                        // falls back to the bundled drawable.
                        setImg = false;
                        showImage(file);
                    }
                }
            }
            if (setImg) {
                gif_image.setImageResource(R.drawable.start);
            }

            // Static images stay for one second before onClick opens Login.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClick(null);
                    handler.removeCallbacks(this);
                }
            }, 1000);
        }

    }

    /**
     * The countdown runnable decrements this field. It starts at 6 for each new instance of the
     * screen.
     */
    int secondsLeft = 6;
    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Welcome.this.onClick(view);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        PushManager.INSTANSE.resumePush();
    }


    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dropping queued runnables stops a countdown tick or the delayed hand-off from opening
        // Login after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * This exit is shared by the skip label, the end of the countdown and the delayed hand-off.
     * Clearing callbacks first keeps another queued runnable from starting Login a second time.
     */
    public void onClick(View v) {
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, Login.class);
        intent.putExtra("jpush", getIntent().getStringExtra("jpush"));
        startActivity(intent);
        finish();
    }

    /**
     * 加载图片
     */
    public void showImage(File giffile) {
        // The file is loaded with both memory and disk caching off, so the file currently in
        // ConfigFile is read each time. The target's argument 1 limits the animation to one loop.
        Glide.with(this).load(giffile).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(new GlideDrawableImageViewTarget(gif_image, 1));
        Glide.with(this).onStart();
    }
}
