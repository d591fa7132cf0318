/*
 * Second step of a password change. It takes the number and SMS code from the intent extras and
 * checks that both password fields match. It then sends the new password and the code to the
 * changePwd URL, which is built from the number and the phone's device ID. On a 200 reply it
 * rewrites the saved "ID" preference with the new password, sets result 8 so the calling screen
 * also closes, and finishes. Any other reply shows the server message or a network hint and clears
 * both fields; a mismatch clears them without sending any request.
 */
package setPassword;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvevan.comm.bean.BaseJsonBean;
import com.fn.BarterActivity;
import com.google.gson.Gson;
import com.newfn.R;

import constant.Global;

import java.util.HashMap;

//修改密码界面2
public class SetPassword2 extends BarterActivity {
    /**
     * Both come from the previous screen's extras and stay fixed for the life of this screen.
     */
    String tel,verify_code;
    private EditText pw1,pw2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.set_password_activity2);
        super.onCreate(savedInstanceState);
        verify_code=getIntent().getStringExtra("verify");
        tel=getIntent().getStringExtra("tel");
        pw1 = (EditText) findViewById(R.id.pw1);
        pw2 = (EditText) findViewById(R.id.pw2);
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
            case R.id.finish:
                // Appending "" turns the Editable into a String so equals compares text, not
                // objects.
                final String pw = pw1.getText()+"";
                // Two empty fields also count as a match.
                if(pw.equals(pw2.getText()+"")){
                    showProgress(this, "发送改密请求中..", true);

                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = tm.getDeviceId();
                    // The device ID fills the second placeholder of the changePwd URL, after the
                    // number.
                    final String Url=String.format(Global.mapUrl.get("changePwd.do"),tel,deviceId);
                    HashMap<String, Object> form = new HashMap<>();
                    form.put("password", pw);
                    form.put("smscode", verify_code);
                    app.NetRequest(Url,
                            0, new Handler() {
                                public void handleMessage(Message msg) {
                                    try {
                                        BaseJsonBean x = new Gson().fromJson(msg.obj+"",BaseJsonBean.class);
                                        // x is checked for null first because Gson returns null
                                        // for an empty reply; the code test matches 200 as either
                                        // a number or a string.
                                        if(x!=null&&"200".equals(x.getCode()+"")){
                                            // 保存的登录信息格式为 "电话,密码,第三项"
                                            String savedId = config.getString("ID", "OK");
                                            String[] idParts = null;
                                            // The default "OK" marks that no login was saved; the
                                            // limit of -1 keeps empty trailing fields, so
                                            // "13800000000,old," still yields three parts.
                                            if(!"OK".equals(savedId)){
                                                idParts=savedId.split(",", -1);
                                            }else{
                                                config.edit().putString("ID",tel+","+pw+",null").commit();
                                            }
                                            if(idParts!=null){
                                                // Keeps the saved number and third part and swaps
                                                // only the password, so "13800000000,old,abc"
                                                // becomes "13800000000,new,abc".
                                                config.edit().putString("ID",idParts[0]+","+pw+","+idParts[2]).commit();
                                            }else{
                                                // Here the third part is the literal text null.
                                                config.edit().putString("ID",tel+","+pw+",null").commit();
                                            }

                                            // Result 8 is what SetPassword1 waits for before
                                            // closing itself, so both steps leave together.
                                            setResult(8);
                                            finish();
                                            Toast.makeText(SetPassword2.this,
                                                    "密码修改成功", Toast.LENGTH_SHORT).show();
                                        }else{
                                            if(x!=null){
                                                Toast.makeText(SetPassword2.this,x.getMsg(), Toast.LENGTH_SHORT).show();
                                            }else{
                                                Toast.makeText(SetPassword2.this,"改密失败,请检查网络是否连接正常", Toast.LENGTH_SHORT).show();
                                            }
                                            // Clearing both fields forces a fresh entry before the
                                            // next attempt.
                                            pw1.setText("");
                                            pw2.setText("");
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(SetPassword2.this,
                                                "改密异常", Toast.LENGTH_SHORT).show();
                                        // Logs the URL template, not the filled-in URL.
                                        Log.e("Z","异常URL:"+Global.mapUrl.get("changePwd.do"));
                                        return;
                                    } finally {
                                        // Runs after success, after failure and after the catch's
                                        // return, so the progress shown above is dismissed on
                                        // every path.
                                        cancelProgress();
                                    }
                                }
                            }, form);
                }else{
                    // The fields are cleared and no request is sent.
                    Toast.makeText(this, "两次密码不一至", Toast.LENGTH_SHORT).show();
                    pw1.setText("");
                    pw2.setText("");
                }
                break;
        }
    }
}
