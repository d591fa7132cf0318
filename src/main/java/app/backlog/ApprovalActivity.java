/*
 * Shows the approval history of one bill. It reads the bill from the launching Intent, requests
 * that bill's flow history, and once the reply arrives builds one row per history entry on the UI
 * thread. For each entry with a user code, a second request fetches that user's info. After
 * waiting for the matching row to exist, it swaps the row's default avatar for the user's head
 * image, downloaded and cut to a circle. Row i is child i+1 of the layout because a spacer view
 * goes in first.
 */
package app.backlog;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvevan.im.bean.UserInfo;
import com.ralvevan.im.bean.WrapUserInfo;
import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.util.ArrayList;
import java.util.List;

import tools.StringUtil;

public class ApprovalActivity extends BarterActivity {
	
	/**
	 * Bill handed over by the caller under the "billInfoBean" extra; its app system code, bill
	 * type and bill pk fill the history URL.
	 */
	BillInfoBean billInfoBean;
	LinearLayout contentLayout;
	/**
	 * Replaced by the server's list when the history call succeeds; the row builder and the
	 * per-user callbacks both index into it by the same position.
	 */
	List<FlowHisBean> flowHistory = new ArrayList<FlowHisBean>();
	/**
	 * True while the activity lives; onDestroy sets it false so the polling loop in the user-info
	 * callback stops waiting.
	 */
	boolean stopThread = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.approval_activity);
		super.onCreate(savedInstanceState);
		billInfoBean = (BillInfoBean) getIntent().getSerializableExtra("billInfoBean");
		contentLayout = (LinearLayout) findViewById(R.id.tabcontent);
		((TextView)findViewById(R.id.medi)).setText("审批历史");
		Button left = (Button)findViewById(R.id.left);
    	Drawable img = getResources().getDrawable(R.drawable.selector_back);
	    img.setBounds(0,0,app.dip2px(48),app.dip2px(20));
	    left.setCompoundDrawables(img, null, null, null);
	    // The getFlowHis.do template is filled with code, type and pk in that order; the reply
	    // text arrives in msg.obj.
	    app.NetRequest(String.format(Global.mapUrl.get("getFlowHis.do"),billInfoBean.getAsCode(),billInfoBean.getBillType(),billInfoBean.getBillPk()), 0, new Handler(){
	    	public void handleMessage(Message msg) {
	    		WrapFlowHisBean wfhb = new Gson().fromJson(msg.obj+"", WrapFlowHisBean.class);
	    		// The code is compared as its string form, so a code of 200 counts as success
	    		// whether it was parsed as a number or a string.
	    		if(wfhb != null && "200".equals(wfhb.getCode()+"")){
	    			flowHistory = wfhb.getData();
	    			for(int i = 0;i<flowHistory.size();i++){
	    				final String userCode = flowHistory.get(i).getUserCode();
	    				if(StringUtil.isNull(userCode))continue;
	    				// j fixes this entry's index for the callback; its row will be child j+1
	    				// of contentLayout, after the spacer.
	    				final int j = i;
	    				// These requests start before addApprovalViews runs, so a reply can arrive
	    				// before its row exists; that is why the wait below is needed.
	    				app.NetRequest(String.format(Global.mapUrl.get("queryUserInfo.do"), userCode), 0, new Handler(){
	    		    		public void handleMessage(Message msg) {
	    		    			try {
	    			    			WrapUserInfo wui = new Gson().fromJson(msg.obj+"", WrapUserInfo.class);
	    			    			if("200".equals(wui.getCode()+"")){
	    			    				List<UserInfo> uif = wui.getData();
	    			    				// Checks once a second until the layout holds more than
	    			    				// j+1 children, meaning row j is in place, or until
	    			    				// onDestroy clears stopThread.
	    			    				while(stopThread){
	    			    					if(contentLayout.getChildCount() <= j+1)
	    			    						Thread.sleep(1000);
	    			    					else
	    			    						break;
	    			    				}
	    			    				View v = contentLayout.getChildAt(j+1);
	    			    				TextView userName = (TextView) v.findViewById(R.id.userName);
	    		    					// Only the first returned user is used; an empty list
	    		    					// throws and lands in the catch below.
	    		    					setImage(userName, uif.get(0).getuHeadImg());
	    			    			}else{
	    			    				Log.e("Z","审批历史--获取用户信息失败");
	    			    			}
	    		    			}catch(Exception e){
	    		    				Log.e("Z","审批历史--获取用户信息异常");
	    		    			}
	    		    		}
	    				},"String");
	    			}
	    			addApprovalViews();
	    		}else{
	    			Log.e("Z","审批历史获取失败");
	    		}
	    	}
		},"String");
	}

	/**
	 * Returns early when StringUtil.isNull reports the url empty. A null bitmap from the download
	 * leaves the current avatar in place; otherwise the image is made circular and set 40dp square
	 * above the name text.
	 */
	void setImage(final TextView userName,String url){
		if(StringUtil.isNull(url))return;
		FNApplication.loaderimg.downloadImage(url, 0, new Handler(){
			public void handleMessage(Message msg) {
				Bitmap bitmap = (Bitmap) msg.obj;
				if(bitmap != null) {
					Drawable img1 = new BitmapDrawable(app.getcircleBitmap(bitmap));
					img1.setBounds(0,0,app.dip2px(40),app.dip2px(40));
					userName.setCompoundDrawables(null, img1, null, null);
				}
			}
		});
	}
	
	@SuppressLint("NewApi")
	void addApprovalViews(){
		// Posts the work to the UI thread so the views are added there, whichever thread calls
		// this method.
		runOnUiThread(new Runnable(){
			public void run() {
				//顶部留白
				View vv=new View(ApprovalActivity.this);
				// Zero-width, 30px-tall spacer that becomes child 0 and shifts every row to index
				// i+1.
				vv.setLayoutParams(new LinearLayout.LayoutParams(0, 30));
				contentLayout.addView(vv);
				
				for(int i = 0;i<flowHistory.size();i++){
					View v = View.inflate(ApprovalActivity.this, R.layout.approval, null);
					ImageView image = (ImageView) v.findViewById(R.id.image1);
					String s = flowHistory.get(i).getNodeName();
					// The node name picks the status icon: a rejection name, not yet approved
					// (which also hides line2), an approval name, or end. Any other name keeps the
					// layout's default image.
					if(s.equals("不批准") || s.equals("驳回") || s.equals("不同意")){
						image.setImageResource(R.drawable.butongguo);
					}else if(s.equals("未审批")){
						v.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
						image.setImageResource(R.drawable.weishenpi);
					}else if(s.equals("批准") || s.equals("同意")){
						image.setImageResource(R.drawable.tongguo);
					}else if(s.equals("结束")){
						image.setImageResource(R.drawable.complete);
					}
					// The end node shows only its icon, with its text block and line2 hidden and
					// no name, time or note filled in.
					if("结束".equals(s)){
						v.findViewById(R.id.text).setVisibility(View.INVISIBLE);
						v.findViewById(R.id.line2).setVisibility(View.INVISIBLE);
					}else{
						TextView userName = (TextView) v.findViewById(R.id.userName);
						TextView appTime = (TextView) v.findViewById(R.id.appTime);
						TextView nodeName = (TextView) v.findViewById(R.id.nodeName);
						userName.setText(flowHistory.get(i).getUserName());
						// Default 40dp avatar, later replaced by setImage once the user's head
						// image loads.
						Drawable img = getResources().getDrawable(R.drawable.women);
			    		img.setBounds(0,0,app.dip2px(40),app.dip2px(40));
			    		userName.setCompoundDrawables(null, img, null, null);
						appTime.setText(flowHistory.get(i).getAppTime());
						// For example, node "批准" with note "ok" shows "批准:ok".
						nodeName.setText((s)+":"+flowHistory.get(i).getAppNote());
					}
					contentLayout.addView(v);
					
				}
			}
			
		});
	}
	
	/**
	 * Every click routed to this handler closes the screen.
	 */
	public void onClick(View view) {
		finish();
	}
	
	/**
	 * Clearing the flag lets user-info callbacks that are still polling for rows stop waiting.
	 */
	protected void onDestroy() {
		super.onDestroy();
		stopThread = false;
	};
	
}
