/*
 * Browses a colleague directory level by level, with a breadcrumb of the current path drawn in
 * nabi. parens holds the path with the current level at index 0 and outer levels after it. mapData
 * maps each level name to its node, a DeptInfo or an OverallBean, so the two must change together.
 * Clicking a department opens LianXiRenActivity with an extended path; clicking an organization
 * node fetches its departments and rebuilds the path and map from that node's ancestors.
 * Breadcrumb taps, the back key, the title-bar back button and returns from the child screen all
 * go through setAdapter, which cuts the path back to a named level and shows that level's node.
 */
package root_menu;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bean.DeptInfo;
import bean.OverallBean;
import bean.WrapDeptInfo;

import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import root_menu.im.LianXiRenActivity;
import root_menu.im.TongShiAdapter;
import root_menu.im.TongShiAdapter1;
import root_menu.view.FlowLayout;

import tools.StringUtil;

public class TongShiChildActivity extends BarterActivity {

    private ListView listView;

    private FlowLayout nabi;
    /**
     * A raw map received in the "Value" extra. Its keys are level names exactly as they appear in
     * parens, and its values are DeptInfo or OverallBean nodes.
     */
    Map mapData;
    /**
     * Example: {"Team", "Sales", "Head office"} means Team is shown, inside Sales, inside Head
     * office.
     */
    private String[]parens;
    // The level on screen, as the breadcrumb last drew it.
    private String shown;
    private TongShiAdapter adapter1;
    private TongShiAdapter1 adapter2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.tong_shi_child_activity);
        super.onCreate(savedInstanceState);

        listView=(ListView)findViewById(R.id.list_view);

        Button left = (Button) findViewById(R.id.left);
        Drawable img_off = getResources().getDrawable(R.drawable.selector_back);
        img_off.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img_off, null, null, null);
        ((TextView)findViewById(R.id.medi)).setText("同事");
        initListView();

    }

    void initListView() {
        final Intent intent=this.getIntent();
        // The extras must carry a non-empty "Paren" array whose first name maps to a DeptInfo in
        // "Value"; the first list is built from that node.
        mapData =(Map)intent.getSerializableExtra("Value");
        nabi =(FlowLayout)findViewById(R.id.nabi);
        parens=intent.getStringArrayExtra("Paren");
        setNaVi();
        DeptInfo di=(DeptInfo)mapData.get(parens[0]);
        adapter1 = new TongShiAdapter(this,di);
        listView.setAdapter(adapter1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, int position, long id) {
                   Object item=parent.getItemAtPosition(position);
                if(item instanceof DeptInfo){
                    final DeptInfo inf=(DeptInfo)item;
                    String pk_dept=inf.getPk_dept();
                    String name = inf.getName();
                    // A department without pk_dept opens nothing.
                    if(pk_dept!=null){
                        Intent intent = new Intent(TongShiChildActivity.this, LianXiRenActivity.class);
                        intent.putExtra("url", String.format(Global.mapUrl.get("getPsnList.do"), pk_dept));
                        // For a leaf, the path gains the parent's name, unless that parent is
                        // already the current level or has no name, so returning lands on the
                        // department that holds the leaf. For example, {"Sales"} and a leaf under
                        // "East" give {"East", "Sales"}, with East mapped to the parent.
                        if (inf.isLeaf()) {
                            final String parentName=inf.getParent().getName();
                            if (!parens[0].equals(parentName) && !StringUtil.isNull(parentName)) {
                                // Shifts the path one slot to the right so the new name can take
                                // slot 0.
                                String[] paren = new String[parens.length + 1];
                                System.arraycopy(parens, 0, paren, 1, parens.length);
                                parens = paren;
                                parens[0] = parentName;
                                mapData.put(parentName, inf.getParent());
                            }

                            intent.putExtra("name",name);
                        } else {
                            // A non-leaf department becomes the current level itself, under the
                            // same two conditions.
                            if(!parens[0].equals(name) && !StringUtil.isNull(name)) {
                                String[] paren = new String[parens.length + 1];
                                System.arraycopy(parens, 0, paren, 1, parens.length);
                                parens = paren;
                                parens[0] =name;
                                mapData.put(name,inf);
                            }
                            intent.putExtra("name",name);

                        }
                            // The child screen gets the extended path, and its result comes back
                            // through onActivityResult.
                            intent.putExtra("Paren", parens);
                        startActivityForResult(intent, 0);
                    }
                }else{
                    // Any row that is not a DeptInfo is treated as an organization node.
                    final OverallBean node = (OverallBean) item;
                    String pk=node.getPk_org();
                    if(!StringUtil.isNull(pk)) {
                        app.NetRequest(String.format(Global.mapUrl.get("getDept.do"),pk),
                                0, new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        try {
                                            WrapDeptInfo wdi=new Gson().fromJson(msg.obj+"",WrapDeptInfo.class);
                                        // The code is turned into text before it is compared with
                                        // "200".
                                        if("200".equals(wdi.getCode()+"")){
                                            List<DeptInfo> deptList=wdi.getData();
                                            // With no departments, a leaf node only gets a toast;
                                            // a non-leaf node has its row's own button clicked in
                                            // code.
                                            if(deptList.size()==0) {
                                                if (node.isLeaf()) {
                                                    Toast.makeText(TongShiChildActivity.this, "当前结点没有人", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    TongShiAdapter1.Overall v = (TongShiAdapter1.Overall) itemView;
                                                    v.btn.performClick();
                                                }
                                            }else{
                                                // The list is wrapped in one root DeptInfo, and
                                                // setParent then links and expands the whole tree.
                                                DeptInfo di=new DeptInfo(deptList);
                                                setParent(di,null);
                                                // The old path is dropped, and getParen refills
                                                // mapData with the node's named ancestors.
                                                mapData.clear();
                                                // For a leaf, the organization itself becomes the
                                                // new current level, keyed by its short name.
                                                if(node.isLeaf()) {
                                                    parens=getParen(node,1,mapData);
                                                    mapData.put(node.getShortname(), di);
                                                    parens[0] = node.getShortname();
                                                }else{
                                                    parens=getParen(node.getChildren().get(0),1,mapData);
                                                    mapData.put(node.getShortname()+"本部", di);
                                                    parens[0] =node.getShortname()+"本部";
                                                }
                                                adapter1 = new TongShiAdapter(TongShiChildActivity.this, di);
                                                listView.setAdapter(adapter1);
                                                setNaVi();
                                            }
                                        }else{
                                            Toast.makeText(TongShiChildActivity.this, "获取单元组织列表失败", Toast.LENGTH_SHORT).show();
                                        }
                                    }catch (Exception e){
                                            Toast.makeText(TongShiChildActivity.this, "同事单元组织数据异常", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, "String");
                    }else{
                        Toast.makeText(TongShiChildActivity.this, "当前结点没有人", Toast.LENGTH_SHORT).show();
                    }

                }
            }

        });
    }
    /**
     * Rebuilds the breadcrumb from the outermost level inward, so the last array entry appears
     * first. Outer levels are underlined, coloured, tagged with their name and clickable; the
     * current level is plain text.
     */
    public void setNaVi(){
        nabi.removeAllViews();
        shown = parens[0];
        for (int i = parens.length - 1; i >= 0; i--) {
            String paren = parens[i];
            TextView v = new TextView(this);
            if (i == 0) {
                v.setTextColor(getResources().getColor(R.color.laterpress));
                v.setText(paren);
            } else {
                SpannableString spannableStr = new SpannableString( paren+ " > ");
                // The underline and colour cover only the name, not the " > " separator.
                spannableStr.setSpan(new UnderlineSpan(),0,paren.length(),0);
                spannableStr.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)),0,paren.length(),0);
                v.setText(spannableStr);
                v.setTag(paren);
                v.setOnClickListener(crumbClick);
            }
            nabi.addView(v);
        }
    }


    /**
     * Back climbs one level by giving crumbClick a throwaway view tagged with the parent's name,
     * and it finishes the activity only at the top level. Back is consumed; every other key
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag=true;
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                    if(parens.length>1){
                        View view=new View(this);
                        view.setTag(parens[1]);
                        crumbClick.onClick(view);
                    }else{
                        finish();
                    }
                break;
            case KeyEvent.KEYCODE_MENU:
                flag=false;
                break;
            default:flag=false;
        }
         return flag;
    }
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.left:
                // Reuses the back-key path; the null event is never read there.
                onKeyDown(KeyEvent.KEYCODE_BACK,null);
                break;

        }
    }
    View.OnClickListener crumbClick =new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each crumb's tag is its level name, which setAdapter looks up in parens and mapData.
            String tag=view.getTag()+"";
            setAdapter(tag);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // Result 200 names the level to jump to in "flag". Any other result returns to the level
        // that was on screen when the child screen opened.
        if(resultCode==200){
            setAdapter(intent.getStringExtra("flag"));
        }else{
            setAdapter(shown);
        }
    }
    /**
     * Walks from the current level outward, removing each deeper level from mapData until it finds
     * key, then slices parens so key sits at slot 0. For example, {"C", "B", "A"} with key "B"
     * removes C and leaves {"B", "A"}.
     */
    public void setAdapter(String key){
        for (int i = 0; i < parens.length; i++) {
            if(parens[i].equals(key)){
                parens = Arrays.copyOfRange(parens,i,parens.length);
                break;
            }else{
                mapData.remove(parens[i]);
            }
        }
        setNaVi();
        Object obj= mapData.get(key);
        // Organization nodes get TongShiAdapter1, with a flag set when the short name equals one
        // fixed name; departments get TongShiAdapter.
        if(obj instanceof OverallBean) {
            adapter2 = new TongShiAdapter1(this,  (OverallBean)obj,"福能集团".equals(((OverallBean) obj).getShortname()));
            listView.setAdapter(adapter2);
        }else{
            adapter1 = new TongShiAdapter(this, (DeptInfo)obj);
            listView.setAdapter(adapter1);
        }
    }

    /**
     * A depth-first pass that gives every node its parent (the root gets null) and marks it
     * expanded; the recursion goes as deep as the tree.
     */
    void setParent(DeptInfo di,DeptInfo parent){
        di.setParent(parent);
        di.setExpanded(true);
        List<DeptInfo> children = di.getChildren();
        for (int i = 0; i < children.size(); i++) {
            setParent(children.get(i), di);
        }
    }

    /**
     * Climbs parents while they exist and have a non-empty name, counting slots in length. The
     * array is allocated at the top with that count. On the way back down, each ancestor's short
     * name is written, nearest parent at slot length, and the ancestor is registered in mapData;
     * slot 0 is left for the caller. For example, node X under B under A: getParen(X,1) recurses
     * to A with length 3, makes a 3-slot array, then sets slot 2 to A and slot 1 to B.
     */
    public String[] getParen(OverallBean node, int length, Map mapData) {
        String[] paren;
        OverallBean pa = node.getParent();
        if (pa!=null && !StringUtil.isNull(pa.getName())) {
            paren = getParen(pa, length + 1, mapData);
            paren[length] = pa.getShortname();
            mapData.put(pa.getShortname(), pa);
        } else {
            paren = new String[length];
        }
        return paren;
    }
}
