/*
 * Feeds a news carousel: each page shows one item's picture and new flag, and a tap opens the
 * item's detail page in the in-app browser. Pages come from a pool of five inflated views, taken
 * in instantiateItem and returned in destroyItem. Positions wrap around the item list, so the
 * carousel can be swiped without end. Each picture is fetched as a file and scaled down before
 * display.
 */
package app.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fn.FNApplication;
import com.google.gson.internal.LinkedTreeMap;
import com.newfn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tools.StringUtil;

import web.Browser.X5Browser;

public class HeadlineAdapter extends PagerAdapter {

	List<View> Images = new ArrayList<View>();
	List<LinkedTreeMap<String, Object>> data;
	Context context;
	FNApplication app;

	public HeadlineAdapter(final List<LinkedTreeMap<String, Object>> data,Context context) {
		this.data = data;
		this.context = context;
		app=FNApplication.getContext();
		for (int i = 0; i < 5; i++) {
			Images.add(View.inflate(context, R.layout.image_page_item, null));
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// A single item gets one page. Otherwise the count is huge and positions map back with
		// position % data.size(): page 599 of 3 items shows item 2. The list must not be empty,
		// which ImageViewPager checks.
		return data.size() != 1 ? Integer.MAX_VALUE : 1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		Images.add((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Throws if the pool is empty, so no more than five pages may be live at once.
		View view = Images.remove(0);
		final ImageView image = (ImageView) view.findViewById(R.id.image);
		final TextView new_flag=(TextView) view.findViewById(R.id.new_flag);
		
		final LinkedTreeMap<String, Object> item = data.get(position % data.size());
		Object flagvalue=item.get("newflag");
		if (flagvalue!=null&&(boolean)item.get("newflag")==true) {
			new_flag.setVisibility(View.VISIBLE);
		} else {
			new_flag.setVisibility(View.GONE);
		}
		image.setImageDrawable(container.getResources().getDrawable(R.drawable.download));
		// The view keeps the item it shows, so a late picture for its earlier item is dropped.
		image.setTag(item);

		//给新闻设置点击事件
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = (String) item.get("detailUrl");
				if(StringUtil.isNull(url)){
				}else{
					// Clearing the flag in the shared map keeps it hidden when this item's page is
					// built again.
					item.put("newflag", false);
					new_flag.setVisibility(View.GONE);
					Intent intent = new Intent(context, X5Browser.class);
					intent.putExtra("weburl", url);
					intent.putExtra("NativeHead", "1");
					intent.putExtra("medi", "新闻");
					context.startActivity(intent);
				}
			}
		});
		
		//获取轮播图片 start
		FNApplication.getContext().NetRequest(""+item.get("picurl"), 0, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.obj!=null&&msg.obj instanceof File&&image.getTag()==item){
					File file=(File)msg.obj;
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					int scalex = opt.outWidth / 540;
					int scaley = opt.outHeight / 960;
					opt.inJustDecodeBounds = false;
					// The sample size is the larger of the width and height ratios to 540×960. A
					// 1080×1920 picture gives 2 and 2, so it decodes at 540×960; a smaller picture
					// gives 0, which the decoder treats as 1.
					opt.inSampleSize = scalex>scaley?scalex:scaley;
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					image.setImageBitmap(bitmap);
				}
			}
		}, "File");
		//获取轮播图片 end
		container.addView(view);
		return view;
	}
}
