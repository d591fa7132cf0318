/*
 * First step of a password change: the user requests an SMS code for a number, then passes the
 * number and code on to SetPassword2. get_verify checks the number's length, sends the sendSms
 * request through app.NetRequest, shows the reply message in a toast and starts a 60-second
 * countdown that keeps the button unclickable. next only checks that both fields are filled, then
 * starts SetPassword2 for a result with the "tel", "verify" and "equip" extras. A result code of 8
 * from that screen closes this one too.
 */
package setPassword;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

//修改密码界面1
public class SetPassword1 extends BarterActivity {
    EditText tel,verify_code;
    /**
     * Unlike in the binding screen, next rereads the field, so this holds whatever number was
     * typed when either button was last tapped.
     */
    String TEL="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.set_password_activity1);
        super.onCreate(savedInstanceState);
        tel = (EditText) findViewById(R.id.phone);
        // Prefilled from the "tel" extra and still editable.
        tel.setText(getIntent().getStringExtra("tel"));
        verify_code = (EditText) findViewById(R.id.verify_code);
    }
    @Override
    protected void onResume() {
        super.onResume();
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
            case R.id.next:
                String s = verify_code.getText().toString();
                TEL = tel.getText().toString();
                // Only emptiness is checked here; the length rule applies only to code requests.
                if(TextUtils.isEmpty(s) || TextUtils.isEmpty(TEL)){
                    Toast.makeText(SetPassword1.this, "请输入电话号码和验证码", Toast.LENGTH_SHORT).show();
                    break;
                }
                Intent intent = new Intent(SetPassword1.this,
                        SetPassword2.class);
                intent.putExtra("tel", TEL);
                intent.putExtra("verify", s);
                // The "equip" extra is forwarded unchanged and is null if this screen received
                // none.
                intent.putExtra("equip",getIntent().getStringExtra("equip"));
                // Request code 0 is not checked in onActivityResult; only the result code matters.
                startActivityForResult(intent, 0);
                break;
            case R.id.get_verify:
                TEL = tel.getText().toString();
                // Numbers shorter than 11 characters, such as a 10-digit entry, are refused and
                // TEL is cleared.
                if (TEL.length() < 11) {
                    Toast.makeText(this, "手机号位数有误，请修正", Toast.LENGTH_SHORT)
                            .show();
                    TEL = "";
                    break;
                }
                app.NetRequest(
                        String.format(Global.mapUrl.get("sendSms.do"), TEL),
                        0, new Handler() {
                            public void handleMessage(Message msg) {
                                try {
                                    // A reply that fails to parse or yields null throws into the
                                    // catch, which shows a generic SMS error.
                                    BaseJsonBean x = new Gson().fromJson(msg.obj+"",BaseJsonBean.class);
                                    Toast.makeText(SetPassword1.this,
                                            x.getMsg(),
                                            Toast.LENGTH_SHORT).show();
                                }catch (Exception e){
                                    Toast.makeText(SetPassword1.this,
                                            "发短信异常",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, "String");
                timeWait((Button) v);
                break;
        }
    }
    // 下一步页面改密成功时返回 8，一并关闭本页
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(resultCode==8){
            finish();
        }
    }
    // 60 秒倒计时后才能再次获取验证码
    void timeWait(final Button v){
        v.setClickable(false);
        // Unlike in the binding screen, only the background resource is swapped while counting
        // down.
        v.setBackgroundResource(R.drawable.bg_set_password2);
        new Thread(){
            @Override
            public void run() {
                // Counts from 60 to 1 at about one second per step and posts each label to the UI
                // thread; after the loop the original background, text and clickability return.
                for(int i=60;i>0;i--) {
                    final int  x = i;
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                v.setText("再次获取 " + x);
                            }
                        });
                        sleep(999);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        v.setBackgroundResource(R.drawable.bg_set_password1);
                        v.setText("获取验证码");
                        v.setClickable(true);
                    }
                });
            };
        }.start();
    }
}
