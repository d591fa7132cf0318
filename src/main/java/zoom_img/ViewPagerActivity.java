/*
 * Shows a swipeable full-screen gallery of the image paths passed in the "picPath" intent extra,
 * opening at the "index" extra. The adapter builds one zoomable PhotoView per page on demand and
 * loads its bitmap asynchronously. A tap on a page closes the screen and a long press saves that
 * page's image. A page listener keeps the "n/total" counter in step.
 */
package zoom_img;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.newfn.R;

public class ViewPagerActivity extends BarterActivity {
    String[] picPath;
    private ViewPager mPager;

    TextView text;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.zoom_pic);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        picPath = intent.getStringArrayExtra("picPath");
         text = (TextView) findViewById(R.id.text);

        mPager = (ViewPager) findViewById(R.id.pic);
       // Assigned before the adapter is attached, so every page built by instantiateItem gets this
       // close-on-tap listener.
       click = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              finish();
            }
        };
        // 15 dp converted to pixels; at density 2.0 the pages are 30 px apart.
        mPager.setPageMargin((int) (getResources().getDisplayMetrics().density * 15));
        mPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {

                return picPath.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {

                // instantiateItem returns the PhotoView itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public View instantiateItem(ViewGroup container, int position) {
                final PhotoView photoView = new PhotoView(container.getContext());
                photoView.enable();
                // The bitmap arrives later through the Handler; a null bitmap leaves the page
                // empty.
                FNApplication.loaderimg.downloadImage(picPath[position], 0,
                        new Handler() {
                    public void handleMessage(Message msg) {
                        Bitmap bitmap = (Bitmap) msg.obj;
                        if (bitmap != null) {
                            photoView.setImageBitmap(bitmap);
                        }
                    }
                });
                container.addView(photoView);
                photoView.setOnClickListener(click);
                photoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Passes the page's path rather than the displayed bitmap to the save
                        // call.
                        app.saveImageToGallery(picPath[position]);
                        return true;
                    }
                });

                return photoView;
            }
            
            
            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                
                // Removes the view added in instantiateItem, so pages scrolled out of range leave
                // the container.
                container.removeView((View) object);
            }
            
        });
        int index = intent.getIntExtra("index", 0);
        // Passing false jumps straight to the page without a scroll animation. The change listener
        // is added only afterwards, so the next line sets the first counter by hand; for example,
        // index 2 with five paths shows "3/5".
        mPager.setCurrentItem(index, false);
        text.setText((index+1)+"/"+picPath.length);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                text.setText((position+1)+"/"+picPath.length);
                
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
                
            }
        });

    }

    View.OnClickListener click;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelProgress();
    }
}
