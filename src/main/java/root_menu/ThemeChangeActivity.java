/*
 * Shows three theme tiles in a grid and lets the user mark one. The choice is kept in theme as a
 * short code, read from the "theme" preference on start (default "mrzt") and written back on every
 * pause. MapTheme turns a tile's label into that code, getView builds each tile and marks the one
 * whose code matches the saved value, and the shared click listener moves the mark. themeview
 * holds the marked tile's status label, so a click changes exactly two labels.
 */
package root_menu;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.newfn.R;

import java.util.HashMap;

public class ThemeChangeActivity extends BarterActivity {

    public String theme;
    TextView themeview;
    /**
     * These labels must match the labels passed to getView exactly, since both the tile builder
     * and the listener look codes up through this map.
     */
    HashMap<String,String> MapTheme=new HashMap<String,String>(){{
        put("默认主题", "mrzt");
        put("线性之美", "xxzm");
        put("扁平之风", "bpzf");
    }};
    View.OnClickListener listener =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tile's tag is its status label, and that label's own tag is the label string.
            // Clicking the tile that is already marked changes nothing.
            TextView textview=(TextView)view.getTag();
            if(!themeview.equals(textview)){
                theme=MapTheme.get(textview.getTag());
                // The previously marked tile goes back to its unmarked text and box background
                // before the new tile takes the marker.
                themeview.setText("更换");
                themeview.setBackground(getResources().getDrawable(R.drawable.box_btn));
                textview.setText("");
                textview.setBackground(getResources().getDrawable(R.drawable.selecer));
                themeview = textview;
            }

        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {


        setContentView(R.layout.theme_change_activity);
        super.onCreate(savedInstanceState);
        theme = config.getString("theme", "mrzt");
        ((TextView)findViewById(R.id.medi)).setText("主题更改");
        Button left = (Button) findViewById(R.id.left);
        Drawable img_off = getResources().getDrawable(R.drawable.selector_back);
        img_off.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img_off, null, null, null);
        GridLayout gv_pics=(GridLayout) findViewById(R.id.gv_pics);
        View item=getView(R.drawable.fnlogo,R.drawable.box_read,"默认主题");
        gv_pics.addView(item);
        item=getView(R.drawable.cian_xin,R.drawable.box_blue,"线性之美");
        gv_pics.addView(item);
        item=getView(R.drawable.bian_pin,R.drawable.box_yellow,"扁平之风");
        gv_pics.addView(item);
    }
    public View getView(int iconid,int bgid,String label){
        FrameLayout view=(FrameLayout)View.inflate(this,R.layout.theme_item,null);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setBackground(getResources().getDrawable(bgid));
        image.setImageDrawable(getResources().getDrawable(iconid));
        TextView text=(TextView)view.findViewById(R.id.text);
        text.setText(label);
        TextView change=(TextView)view.findViewById(R.id.change);
        // A tile whose code equals the saved theme starts marked and becomes themeview.
        if(MapTheme.get(label).equals(theme)){
            change.setText("");
            change.setBackground(getResources().getDrawable(R.drawable.selecer));
            themeview=change;
        }
        change.setTag(label);
        view.setTag(change);
        view.setOnClickListener(listener);
        // Weight 1 on both the row and column spec lets the tiles share grid space evenly.
        view.setLayoutParams(new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED,1f),GridLayout.spec(GridLayout.UNDEFINED,1f)));
        return view;
    }

    public void onClick(View v) {

        switch (v.getId()){
            case R.id.left:
                finish();
                break;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // commit writes synchronously, so the current pick is saved whenever the screen pauses,
        // with no separate confirm step.
        config.edit().putString("theme",theme).commit();
    }
}
