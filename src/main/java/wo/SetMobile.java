/*
 * Lets the user change the account's mobile number in two steps. Tapping get_verify stores the
 * typed number in TEL, requests an SMS code for it and locks that button for 60 seconds. Tapping
 * confirm sends the typed code together with the stored TEL to the update endpoint. Both replies
 * come back through Handler callbacks that parse them with Gson and show a toast.
 */
package wo;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newfn.R;

import constant.Global;

import java.util.HashMap;

public class SetMobile extends BarterActivity {
    private EditText tel;
    private EditText verify_code;
    /**
     * Only the get_verify branch sets this, and it is cleared when the number is too short. Both
     * the confirm request and its success handler read it, so confirm uses whatever number the
     * last accepted get_verify stored.
     */
    String TEL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the inherited
        // onCreate runs.
        setContentView(R.layout.set_mobile);
        super.onCreate(savedInstanceState);
        tel = (EditText) findViewById(R.id.tel);
        tel.setText(getIntent().getStringExtra("tel"));
        verify_code = (EditText) findViewById(R.id.verify_code);
        ((TextView)findViewById(R.id.medi)).setText("修改手机号");
        Button left = (Button)findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);
        // setCompoundDrawables draws a drawable only within the bounds already set on it, so the
        // back icon is sized here first, 48 by 20 converted through app.dip2px.
        img.setBounds(0, 0,app.dip2px( 48), app.dip2px( 20));
        left.setCompoundDrawables(img, null,null, null);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.confirm:
                showProgress(this, "发送改密请求中..", true);
                HashMap<String, Object> form = new HashMap<>();
                // Only the SMS code goes in the form; the number and the user's pk_psndoc are
                // formatted into the URL from the updatePersionMobile.do template.
                form.put("smscode", verify_code.getText());
                app.NetRequest(
                        String.format(Global.mapUrl.get("updatePersionMobile.do"),
                                TEL,Global.userInfo.getPk_psndoc()), 0,
                        new Handler() {
                            public void handleMessage(Message msg) {
                                try {
                                    BaseJsonBean x = new Gson().fromJson(
                                            msg.obj + "",
                                            BaseJsonBean.class);
                                    // Appending an empty string compares the code as text, so a
                                    // code of 200 counts as success whether it arrives as a number
                                    // or a string.
                                    if ("200".equals(x.getCode() + "")) {
                                        // On success the cached user record gets the new number,
                                        // the caller receives result code 8, and the screen
                                        // closes.
                                        Global.userInfo.setMobile(TEL);
                                        Toast.makeText(SetMobile.this, "手机号修改成功", Toast.LENGTH_SHORT).show();
                                        setResult(8);
                                        finish();
                                    } else {
                                        Toast.makeText(
                                                SetMobile.this,
                                                "手机号修改失败"
                                                        + x.getMsg(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JsonSyntaxException e) {
                                    Toast.makeText(SetMobile.this, "改手机异常", Toast.LENGTH_SHORT)
                                            .show();
                                } finally {
                                    // The progress dialog opened before the request is dismissed
                                    // whichever way the handler ends, including on a malformed
                                    // reply.
                                    cancelProgress();
                                }
                            }
                        }, form);
                break;
            case R.id.get_verify://获取验证码
                TEL = tel.getText().toString();
                // Only the length is checked: a 10-character entry is rejected and TEL is cleared,
                // while anything of 11 or more characters is sent as typed.
                if(TEL.length()<11){
                    Toast.makeText(this, "手机号位数有误，请修正", Toast.LENGTH_SHORT).show();
                    TEL = "";
                    break;
                }
                app.NetRequest(String.format(
                                Global.mapUrl.get("sendSmsNk.do"),
                                TEL), 0,
                        new Handler() {
                            public void handleMessage(Message msg) {
                                try {
                                    BaseJsonBean x = new Gson().fromJson(
                                            msg.obj + "",
                                            BaseJsonBean.class);
                                    if ("200".equals(x.getCode() + ""))
                                        Toast.makeText(
                                                SetMobile.this,
                                                "验证码已成功发送到新手机",
                                                Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(SetMobile.this, "验证码发送失败", Toast.LENGTH_SHORT)
                                                .show();
                                } catch (Exception e) {
                                    Toast.makeText(SetMobile.this, "发短信异常", Toast.LENGTH_SHORT)
                                            .show();
                                }

                            };
                        }, "String");

                // The cooldown starts right after NetRequest is called, without waiting for the
                // reply, so the button stays locked even if sending fails.
                timeWait((Button) v);
                break;
            default:
                break;
        }
    }
    /**
     * Disables the button and greys it. A background thread then counts from 60 down to 1, posting
     * each label change to the UI thread and sleeping 999 ms between steps, so the lock lasts
     * about a minute.
     */
    void timeWait(final Button v) {
        v.setClickable(false);
        v.setBackgroundResource(R.drawable.bg_gray);

        new Thread() {
            public void run() {
                for (int i = 60; i > 0; i--) {
                    final int x = i;
                    try {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                v.setText("再次获取 " + x);
                            }
                        });

                        sleep(999);
                    } catch (InterruptedException e) {
                        // An interrupt only cuts the current sleep short; the loop keeps counting
                        // down.
                        e.printStackTrace();
                    }
                }
                // The normal background, label and clickability are restored on the UI thread,
                // because views may only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.bg_login_bt1);
                        v.setText("获取验证码");
                        v.setClickable(true);
                    }
                });

            }

        }.start();
    }

}
