/*
 * Shows a folder's children as an expandable tree list. The intent's "data" list is wrapped in a
 * root PersonnelBean; setParent links each node to its parent and opens every folder, so the whole
 * tree shows at first. A tap records the open on the server, then either toggles the folder or
 * opens the leaf's url in one of two browsers, chosen by screenStatus.
 */
package secondary.menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fn.BarterActivity;
import com.newfn.R;

import constant.Global;

import java.util.List;

import web.Browser.WebBrowserY;
import web.Browser.X5Browser;

public class personnelActivity extends BarterActivity implements AdapterView.OnItemClickListener {
    ListView code_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.finance);
        super.onCreate(savedInstanceState);

        TextView medi = (TextView) findViewById(R.id.medi);
        medi.setText(getIntent().getStringExtra("medi"));
        Button left = (Button) findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);
        // The back icon is sized 48 by 20 dp through app.dip2px.
        img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img, null, null, null);
        code_list = (ListView) findViewById(R.id.code_list);
        code_list.setOnItemClickListener(this);
        PersonnelBean root = new PersonnelBean((List) getIntent().getSerializableExtra("data"));
        // Must run before the adapter is built, since its constructor leaves out the node whose
        // parent is null, here the root.
        setParent(root, null);
        PersonnelAdapter adapter = new PersonnelAdapter(this, root);
        code_list.setAdapter(adapter);
    }

    public void onClick(View v) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns the row from the adapter's visible list, so position matches toggleFolder's
        // index.
        PersonnelBean data = (PersonnelBean) parent.getItemAtPosition(position);
        // The open is recorded for folders as well as leaves.
        app.NetRequest(String.format(Global.mapUrl.get("saveAppRecord.do"), data.getId()), 0, null, "String");
        if (data.isFolder()) {
            ((PersonnelAdapter) parent.getAdapter()).toggleFolder(position);
        } else {
            // screenStatus "1" opens WebBrowserY; anything else, missing included, opens
            // X5Browser.
            if ("1".equals(data.getScreenStatus())) {
                Intent intent = new Intent(this, WebBrowserY.class);
                intent.putExtra("medi", data.getText());
                intent.putExtra("weburl", data.getUrl());
                intent.putExtra("NativeHead", data.getNativeHead());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, X5Browser.class);
                intent.putExtra("medi", data.getText());
                intent.putExtra("weburl", data.getUrl());
                intent.putExtra("NativeHead", data.getNativeHead());
                startActivity(intent);
            }
        }
    }

    /**
     * Walks the tree depth-first, setting each node's parent and opening it.
     */
    void setParent(PersonnelBean node, PersonnelBean parent) {
        node.setParent(parent);
        node.setExpanded(true);
        List<PersonnelBean> children = node.getChildren();
        // Null children are allowed, so leaves end the recursion.
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                setParent(children.get(i), node);
            }
        }
    }


}
