package secondary.menu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.fn.FNApplication;
import com.google.gson.internal.LinkedTreeMap;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.newfn.R;

import java.util.List;
import java.util.Map;

import root_menu.view.AppView;

public class SecondaryMenu extends BarterActivity {
    /**
     * Shared with SecondaryAdapter, which puts a folder here under its text before starting this
     * activity. onDestroy removes it again once the screen closes.
     */
    public static LinkedTreeMap<String, LinkedTreeMap<String, Object>> mapdata = new LinkedTreeMap<>();
    SecondaryAdapter adapter;
    String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.secondary_menu);
        super.onCreate(savedInstanceState);
        TextView medi = (TextView) findViewById(R.id.medi);
        key = getIntent().getStringExtra("key");
        // The entry must already be in mapdata; its "Children" list fills the grid.
        LinkedTreeMap<String, Object> folder = mapdata.get(key);
        medi.setText(key);
        Button left = (Button) findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);
        img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img, null, null, null);
        XRecyclerView appview = (XRecyclerView) findViewById(R.id.app);
        // Three columns, scrolling vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        appview.setHasFixedSize(true);
        appview.setLayoutManager(layoutManager);
        appview.setLoadingMoreEnabled(false);
        appview.setPullRefreshEnabled(false);
        adapter = new SecondaryAdapter(this, (List<Map<String, Object>>) folder.get("Children"));
        appview.setAdapter(adapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Badge counts are fetched again on return, since opened apps may have changed them.
        AppView.appview.getBadgeNumbers(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This clears every pending callback on the shared application handler, not only those
        // posted here.
        FNApplication.handler.removeCallbacksAndMessages(null);
        // key is the folder text from the intent, the same key SecondaryAdapter used. A screen
        // rebuilt after a turn of the device reads it again, so it stays until the screen closes.
        if (isFinishing())
            mapdata.remove(key);
    }
}
