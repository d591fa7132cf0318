package jobs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.newfn.R;

import org.junit.Test;

import constant.Global;
import root_menu.RootMenuActivity;
import root_menu.im.ChatingActivity;
import root_menu.zone_view.ZoneListView;

public class ContactsScratchTest extends AppTest {
    @Test
    public void acceptRequestInChat() {
        RootMenuActivity main = login("13800000001", "123456");
        click(main, R.id.address);
        ZoneListView zl = find(main.getWindow().getDecorView(), ZoneListView.class);
        server.sendAs("zhouba", 206, "zhangsan", "我是周八#@bl;周八#@bl;2#@bl;张三#@bl;1");
        settle(500);
        ChatingActivity chat = ContactsTest.open(ChatingActivity.class, new Intent(main, ChatingActivity.class).putExtra("target", "zhouba"));
        waitFor("accept", () -> chat.findViewById(R.id.accept).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.accept).performClick();
        waitFor("friends", () -> server.friends("zhouba").contains("zhangsan") && ContactsTest.friendNames(zl).contains("周八"));
        assertEquals("zhouba", ContactsTest.last(207).get("target"));
        assertEquals("zhangsan", ContactsTest.last(207).get("from"));
    }
}
