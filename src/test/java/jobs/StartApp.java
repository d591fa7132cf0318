/*
 * Prints the ports where the server and its mail endpoints listen, runs Welcome until it starts
 * its next activity, and builds Login from that intent. The visible text of Login's window is then
 * printed, so running this one JUnit test starts the app and shows its login screen.
 */
package jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ui.Login;
import ui.Welcome;

/**
 * The start command (see README): the server stand-in and the app in its host. Welcome runs until
 * it starts Login, and what Login shows is printed.
 */
public class StartApp extends AppTest {

    @Test
    public void run() {
        System.out.println("Server stand-in at " + server.baseUrl() + ", mail (IMAP " + server.mail().getImap().getPort()
                + ", SMTP " + server.mail().getSmtp().getPort() + ")");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        System.out.println("Welcome shows its splash");
        Intent next = nextStarted(welcome);
        // Built from the intent Welcome started, so Login gets the same extras as when it is
        // opened from the splash.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        System.out.println("Login shows:");
        print(login.getWindow().getDecorView(), "  ");
        System.out.println("Log in with the mobile 13800000001 and the password 123456 (user 张三).");
    }

    /**
     * Walks the view tree depth first and prints each visible TextView with its hint in
     * parentheses when one is set. A view that is not VISIBLE is skipped together with its whole
     * subtree, and the indent is passed on unchanged, so the output is flat.
     */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            System.out.println(indent + v.getClass().getSimpleName() + ": " + t.getText()
                    + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
