/*
 * Pages through the detail records of one bill, one DetailsView per BillBodyBean passed in the
 * "date" extra, and opens at the index in "location" (0 if absent). Scrolling past the last page
 * closes the screen, and so does any click routed to onClick.
 */
package app.backlog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.fn.BarterActivity;
import com.newfn.R;

import java.util.ArrayList;
import java.util.List;

public class Details extends BarterActivity {
	List<BillBodyBean> billBodies;
	List<DetailsView> lists=new ArrayList<DetailsView>();
	ViewPager viewpager;
	DetailsAdapter adapter;
	int location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.particular_main);
		super.onCreate(savedInstanceState);
		viewpager = (ViewPager) findViewById(R.id.viewpager);
		Intent intent=getIntent();
		location=intent.getIntExtra("location",0);
		billBodies=(List<BillBodyBean>)intent.getSerializableExtra("date");
		// Each view gets its 0-based index, which it shows as a 1-based title.
		for (int i = 0; i < billBodies.size(); i++) {
			lists.add(new DetailsView(this,billBodies.get(i),i));
		}
		adapter=new DetailsAdapter(lists);
		viewpager.setAdapter(adapter);
		viewpager.setCurrentItem(location);
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int index) {
				// Position lists.size() lies one page past the last DetailsView; reaching it while
				// scrolling finishes the activity.
				if(position==lists.size()){//到头了
					finish();
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}
	
	public void onClick(View view) {
		finish();
	}
	
}
