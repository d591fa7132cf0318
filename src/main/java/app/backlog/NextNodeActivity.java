/*
 * Lets the user pick the next workflow step from a list of maps passed in the "data" extra, each
 * with a "name" and an optional boolean "select". On entry, the entry whose name matches the
 * "select" extra is marked. Tapping a row moves the mark, returns the index of the first marked
 * entry as the "data" extra with result code 0, and closes the screen. The right button returns
 * the current mark in the same way.
 */
package app.backlog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.jcodecraeer.xrecyclerview.BaseRecyclerAdapter;
import com.jcodecraeer.xrecyclerview.BaseRecyclerHolder;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import java.util.List;
import java.util.Map;

public class NextNodeActivity extends BarterActivity {
	/**
	 * Shared with the adapter, so the "select" flags written here and in the click handler are
	 * what convert draws.
	 */
	List<Map<String,Object>> data;
	/**
	 * Currently marked map and its check image, kept so a later tap can clear them; convert sets
	 * them when it binds a marked row.
	 */
	Map<String,Object> selectItem;
	ImageView selectImage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.next_node_activity);
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		data=(List<Map<String,Object>>)intent.getSerializableExtra("data");

		String name=intent.getStringExtra("select");
		// Only the first name match is marked; if no name matches, no row starts checked.
		for (Map<String,Object> child:data) {
			if(child.get("name").equals(name)){
				child.put("select",true);
				break;
			}
		}

		((TextView) findViewById(R.id.medi)).setText("下一环节");
		Button left = (Button) findViewById(R.id.left);
		Drawable img = getResources().getDrawable(R.drawable.selector_back);
		img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
		left.setCompoundDrawables(img, null, null, null);

		//单选列表
		XRecyclerView list = (XRecyclerView) findViewById(R.id.list_view);
		//创建一个线性布局管理器
		LinearLayoutManager Linear=new LinearLayoutManager(NextNodeActivity.this, LinearLayoutManager.VERTICAL, false);
		//设置固定大小
		list.setHasFixedSize(true);
		//给RecyclerView对象设置布局管理器
		list.setLayoutManager(Linear);
		list.setPullRefreshEnabled(false);
		list.setLoadingMoreEnabled(false);
		list.setAdapter(new BaseRecyclerAdapter<Map<String,Object>>(data,R.layout.zipai_item, new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The previous mark is cleared in both its map and its image before the tapped row
				// is marked.
				if(selectItem!=null) {
					selectItem.put("select", false);
				}
				if (selectImage!=null){
					selectImage.setImageDrawable(null);
				}
				Map<String,Object> data = (Map<String,Object>) view.getTag(R.id.key1);
				ImageView select=(ImageView) view.getTag(R.id.key2);
				select.setImageDrawable(getResources().getDrawable(R.drawable.cyake));
				data.put("select",true);
				selectItem=data;
				selectImage=select;
				int index = 0;
				// Scans for the first map flagged as selected and returns 0 if none is.
				for (int i = 0;i<NextNodeActivity.this.data.size();i++){
					Object x = NextNodeActivity.this.data.get(i).get("select");
					if (x != null && (boolean) x){
						index = i;
						break;
					}
				}
				Intent intent=new Intent();
				intent.putExtra("data",index);
				setResult(0,intent);
				finish();
			}
		},null) {
			@Override
			public void convert(BaseRecyclerHolder holder, Map<String,Object> item) {
				ImageView select=(ImageView) holder.getView(R.id.select);
				TextView name=(TextView) holder.getView(R.id.name);
				name.setText(item.get("name")+"");
				Object isselect=item.get("select");
				// A missing flag counts as unselected.
				if(isselect==null){
					select.setImageDrawable(null);
				}else{
					if((boolean)isselect){
						select.setImageDrawable(getResources().getDrawable(R.drawable.cyake));
						selectItem=item;
						selectImage=select;
					}else{
						select.setImageDrawable(null);
					}
				}
				// The click handler reads the map and its image back from these tags.
				holder.itemView.setTag(R.id.key1,item);
				holder.itemView.setTag(R.id.key2,select);
			}
		});
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.left:    //返回
				finish();
				break;
			case R.id.right:
				//找出选中项的位置
				int index = 0;
				for (int i = 0;i<data.size();i++){
					Object x = data.get(i).get("select");
					if (x != null && (boolean) x){
						index = i;
						break;
					}
				}
				Intent intent=new Intent();
				intent.putExtra("data",index);
				setResult(0,intent);
				finish();
				break;
			default:
				break;
		}
	}

}
