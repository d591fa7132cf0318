/*
 * Builds the read-only view of one bill detail: a numbered title, then for each field group an
 * optional grey header followed by one white row per field. Rows are TextViews added in order to
 * the details container, and each shows "name:  value" with the label grey and the value black.
 */
package app.backlog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fn.FNApplication;
import com.newfn.R;

import java.util.List;

public class DetailsView extends LinearLayout {
	BillBodyBean billBody;
	FNApplication application;
	@SuppressLint("NewApi")
	public DetailsView(Context context,BillBodyBean billBodyBean,int indexPosition) {
		super(context);
		application=FNApplication.getContext();
		billBody=billBodyBean;
		inflate(context, R.layout.details_view, this);
		TextView medi = (TextView) findViewById(R.id.medi);
		// indexPosition is 0-based, so the first page reads 明细1.
		medi.setText("明细"+(indexPosition+1));
		Button left=(Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, application.dip2px(48), application.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);
		LinearLayout ll=(LinearLayout)findViewById(R.id.details);

		List<BillHeadGroupBean> billHeadGroups= billBody.getBillHeadGroups();
		for (int i = 0; i < billHeadGroups.size(); i++) {
			boolean b=billHeadGroups.get(i).getGroupName().isEmpty();
			// A group with an empty name gets no header, and its fields follow directly after the
			// previous group's rows.
			if(!b) {
				TextView v0 = new TextView(context);
				v0.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, application.dip2px(28)));
				v0.setGravity(Gravity.CENTER_VERTICAL);
				v0.setBackgroundColor(0xffeeeeee);
				v0.setText("    "+billHeadGroups.get(i).getGroupName());
				v0.setTextColor(0xff000000);
				ll.addView(v0);
			}

			List<BillHeadBean> billHeads= billHeadGroups.get(i).getBillHeads();
			for (int j = 0; j < billHeads.size(); j++) {
				TextView tv=new TextView(context);
				tv.setBackgroundColor(Color.WHITE);
				tv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,application.dip2px(28)));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				String s="    "+billHeads.get(j).getName()+":  "+billHeads.get(j).getValue();
				// The first colon splits the spans. For "    金额:  100", x is 6, so characters 0–5
				// are grey, the colon keeps the default colour and the rest is black. A colon
				// inside a name would move the split earlier.
				int x=s.indexOf(":");
				SpannableString sp=new SpannableString(s);
				sp.setSpan(new ForegroundColorSpan(0xff999999),0,x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sp.setSpan(new ForegroundColorSpan(0xff000000),x + 1,s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tv.setText(sp);
				ll.addView(tv);
			}
		}
	}
}
