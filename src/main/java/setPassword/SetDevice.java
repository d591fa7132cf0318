/*
 * Binds a device to a phone number in two steps. Tapping get_verify checks the typed number,
 * requests an SMS code for it and locks the button in a 60-second countdown. Tapping confirm then
 * posts the typed code to the updateEquip URL, which is built from that number and the "equip"
 * intent extra. Both requests go through app.NetRequest with a Handler whose handleMessage parses
 * msg.obj into a BaseJsonBean with Gson. The TEL field carries the number from the code request to
 * the confirm request, so the code must be requested first, and a reply with code 200 closes the
 * screen.
 */
package setPassword;

import android.graphics.Color;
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
import com.newfn.R;

import constant.Global;

import java.util.HashMap;

//绑定手机界面
public class SetDevice extends BarterActivity {
    EditText tel, verify_code;
    /**
     * Number captured by the last accepted code request; it stays empty until get_verify passes
     * the length check and is reset to empty when that check fails.
     */
    String TEL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.set_device);
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.medi)).setText("手机绑定");
        Button left = (Button) findViewById(R.id.left);
        Drawable img = getResources().getDrawable(R.drawable.selector_back);
        img.setBounds(0, 0, app.dip2px(48), app.dip2px(20));
        left.setCompoundDrawables(img, null, null, null);
        tel = (EditText) findViewById(R.id.tel);
        // Prefills the number from the "tel" extra; the user may still edit it before requesting a
        // code.
        tel.setText(getIntent().getStringExtra("tel"));
        verify_code = (EditText) findViewById(R.id.verify_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isNoBackground is true only between this screen's onResume and onStop.
        isNoBackground = true;
    }

    @Override
    protected void onStop() {
        isNoBackground = false;
        super.onStop();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                finish();
                break;
            case R.id.confirm:
                // The progress shown here is cancelled in the handler's finally block, whatever
                // the reply.
                showProgress(this, "发送绑定请求中..", true);
                HashMap<String, Object> form = new HashMap<>();
                form.put("smscode", verify_code.getText());
                // The URL uses TEL, not the text field, so editing the number after requesting a
                // code changes nothing here; the "equip" extra fills the second placeholder.
                app.NetRequest(String
                                .format(Global.mapUrl.get("updateEquip.do"), TEL,
                                        getIntent().getStringExtra("equip")), 0,
                        new Handler() {
                            public void handleMessage(Message msg) {
                                try {
                                    BaseJsonBean x = new Gson().fromJson(msg.obj + "", BaseJsonBean.class);
                                    // Appending "" lets the check match whether the code parsed as
                                    // the number 200 or the string "200".
                                    if ("200".equals(x.getCode() + "")) {
                                        Toast.makeText(SetDevice.this, "绑定成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        Toast.makeText(SetDevice.this, "绑定失败" + x.getMsg(), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // A reply that fails to parse, or parses to null, lands here
                                    // because getCode then throws.
                                    Toast.makeText(SetDevice.this, "绑定异常", Toast.LENGTH_SHORT).show();
                                    return;
                                } finally {
                                    cancelProgress();
                                }
                            }
                        }, form);
                break;
            case R.id.get_verify:
                TEL = tel.getText().toString();
                // A 10-digit entry, for example, fails and sends no SMS; 11 or more characters
                // pass.
                if (TEL.length() < 11) {
                    Toast.makeText(this, "手机号位数有误，请修正", Toast.LENGTH_SHORT)
                            .show();
                    TEL = "";
                    break;
                }
                if (TEL != null) {
                    app.NetRequest(String.format(Global.mapUrl.get("sendSms.do"), TEL), 0,
                            new Handler() {
                                public void handleMessage(Message msg) {
                                    BaseJsonBean x = new Gson().fromJson(msg.obj + "", BaseJsonBean.class);
                                    if (x != null)
                                        Toast.makeText(SetDevice.this,
                                                x.getMsg(),
                                                Toast.LENGTH_SHORT).show();
                                }
                            }, "String");
                }
                // The countdown starts right after NetRequest is called, whatever its reply.
                timeWait((Button) v);
                break;
        }
    }

    // 60 秒倒计时后才能再次获取验证码
    void timeWait(final Button v) {
        v.setClickable(false);
        v.setBackgroundColor(Color.GRAY);
        // This resource replaces the gray color set on the line above.
        v.setBackgroundResource(R.drawable.bg_gray);
        // A worker thread paces the countdown so the UI thread never sleeps; every view change is
        // posted back with runOnUiThread.
        new Thread() {
            @Override
            public void run() {
                for (int i = 60; i > 0; i--) {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // final values.
                    final int x = i;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows 再次获取 60 down to 再次获取 1, one step per loop.
                                v.setText("再次获取 " + x);
                            }
                        });
                        // Sixty sleeps of 999 ms give about 59.9 s before the button is restored;
                        // an interrupt only cuts the current second short.
                        sleep(999);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restores the idle look and text and makes the button clickable again
                        // once the loop ends.
                        v.setBackgroundResource(R.drawable.bg_set_password1);
                        v.setText("获取验证码");
                        v.setClickable(true);
                    }
                });
            }

            ;
        }.start();
    }

}
