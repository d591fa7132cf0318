package app.backlog;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over the DetailsViews plus one blank page after the last: Details closes the screen
 * when that page scrolls in.
 */
public class DetailsAdapter extends PagerAdapter {
	List<DetailsView> lists;

	public DetailsAdapter(List<DetailsView> lists) {
		this.lists = lists;
	}

	@Override
	public int getCount() {
		return lists.size() + 1;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = position < lists.size() ? lists.get(position) : new View(container.getContext());
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
