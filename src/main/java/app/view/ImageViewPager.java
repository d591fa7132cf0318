/*
 * Builds a headline carousel view that loads its items from the given URL as soon as it is
 * created. The data list of the JSON reply goes to a HeadlineAdapter. Each page change checks the
 * matching indicator button and shows the item's title. With more than one item, a runnable on
 * FNApplication.handler moves to the next page every 4 s.
 */
package app.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fn.FNApplication;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import java.util.List;

public class ImageViewPager extends LinearLayout {
	
	Context context;
	public ViewPager viewpager;
	TextView marquee;//文字跑马灯（轮播新闻的文字）
	public RadioGroup index;
	FNApplication app=FNApplication.getContext();
	
	String url;
	
	boolean setheight=true;
	
	/** The auto-advance runnable on FNApplication.handler; the screen removes it when it closes. */
	public Runnable turn;

	public ImageViewPager(Context context, String url) {
		super(context);
		this.context=context;
		this.url=url;
		View.inflate(context, R.layout.headline, this);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		marquee = (TextView) findViewById(R.id.marquee);
		this.index = (RadioGroup) findViewById(R.id.index);
		getData();
	}
	
	/*禁止父容器拦截触摸事件，避免与外层滑动冲突*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}
	
	public void getData(){
		app.NetRequest(url, 0, new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				try {
					Gson gson = new Gson();
					LinkedTreeMap<String, Object> rpn = gson.fromJson("" + msg.obj, LinkedTreeMap.class);
					final List<LinkedTreeMap<String, Object>> data = (List<LinkedTreeMap<String, Object>>) rpn.get("data");
					if(data==null||data.size()==0)return;//没有下载到图片则不给予处理
					if(data.size()==1){//只有一张图片时不显示控制图片跑马灯
						index.setVisibility(View.INVISIBLE);
						marquee.setVisibility(View.INVISIBLE);
					}
					viewpager.setAdapter(new HeadlineAdapter(data,context));
					// Starting at page 599 of the huge page count leaves room to swipe backwards.
					// The adapter maps this page to item 599 % size.
					viewpager.setCurrentItem(599, false);
					viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@Override
						public void onPageSelected(int position) {
							try {
								((RadioButton) index.getChildAt(position%data.size())).setChecked(true);
								marquee.setText((String) data.get(position%data.size()).get("title"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						@Override
						public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
						@Override
						public void onPageScrollStateChanged(int state) {}
					});
					//图片自动切换
					if (data.size()>1 && !((Activity) context).isFinishing()) {
						// Auto-advance is limited to more than one item because a single item has
						// only one page, and to an open screen, whose onDestroy stops it. The
						// runnable reposts itself every 4 s.
						FNApplication.handler.post(turn = new Runnable() {
							@Override
							public void run() {
						        // Moving forward by one page is enough because the adapter wraps
						        // positions back to the start of the list.
						        viewpager.setCurrentItem(viewpager.getCurrentItem() + 1,true);
						        FNApplication.handler.postDelayed(this, 4000);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "String");
	}
	
}
