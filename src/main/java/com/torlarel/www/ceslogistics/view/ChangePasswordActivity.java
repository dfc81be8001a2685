/*
 * Runs either account activation (from is 1, the default) or a password change (any other from
 * value) against server URLs read from the serverLoginCode properties. Activation masks the stored
 * phone number and fetches an image captcha into a dialog. It then posts the captcha to request an
 * SMS code and starts a 120-second resend countdown, before posting phone, new password and SMS
 * code. The change mode hides those rows and posts the old and new password instead. Network calls
 * run on plain threads that hand results to the handler by message code through the shared
 * bundleErr; the handler re-enables the submit button and then shows a toast, loads the captcha,
 * or clears the saved login and reopens LoginActivity.
 */
package com.torlarel.www.ceslogistics.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Private "loginInfo" preferences; the cookie is read from it at start, and the whole store is
     * cleared whenever the user is sent back to LoginActivity.
     */
    private SharedPreferences loginInfo;
    private String cookie;
    /**
     * Mode from the starting intent: 1 (also the value when the extra is absent) means activation,
     * 2 means password change; it picks the endpoint, the visible inputs and the submit branch.
     */
    private int from;
    /**
     * Endpoints from the properties file: the submit URL for the current mode, the captcha image
     * URL and the SMS-code URL.
     */
    private String strUrlPath,strUrlPathCode,sendCodePath;
    private Button but_change,but_code;
    private EditText codeEdit,passwordEdit;
    /**
     * Captcha bitmap written by the getCode thread; the handler shows it only after message 6
     * arrives, so the UI thread reads it after it is set.
     */
    private Bitmap codeGet;

    private ImageView iv_showCode;
    private TextView phoneNum;
    private View viewCode;
    /**
     * sendPicCode holds the trimmed captcha text typed in the dialog; uin is the number from the
     * application, sent as phone in both activation requests.
     */
    private String sendPicCode,uin;
    private EditText codeFrom;
    private CustomApplication app;
    /**
     * Resend countdown, created only after a successful SMS-code request and cancelled in
     * onDestroy.
     */
    private TimeCount time;

    private LinearLayout l1,l2,l3,lnew;
    private EditText oldpwd1,newped1,newped2;

    /**
     * Form fields for the submit request, rebuilt on the UI thread on each valid click and then
     * read by the worker thread in sendLogin.
     */
    Map<String, String> params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_pass_main);
        //存储
        loginInfo = ChangePasswordActivity.this.getSharedPreferences("loginInfo",MODE_PRIVATE);
        cookie = loginInfo.getString("cookie","");
        //获取传递过来的from
        Intent intent1 = getIntent();
        from = intent1.getIntExtra("from",1);
        //******获取配置文件
        Properties properties = MyProperUtil.getProperties(getApplicationContext(),"serverLoginCode");
        // Only from 1 uses the activation URL; 2 or any other value uses the password-change URL.
        if(from==1) {
            strUrlPath = properties.getProperty("serverLoginCode");
        }else{
            strUrlPath = properties.getProperty("serverPWDChange");
        }
        strUrlPathCode = properties.getProperty("serverCode");
        sendCodePath = properties.getProperty("sendCode");

        CustomApplication.addActivity(this);
        app = (CustomApplication) getApplication();
        uin = app.getUin();

    //返回键
        ImageButton back = (ImageButton)findViewById(R.id.back_left);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving by the title-bar back button drops all saved login data, including the
                // cookie, and opens LoginActivity with noAuto set to 1.
                SharedPreferences.Editor editorLogin = loginInfo.edit();
                editorLogin.clear().commit();

                Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("noAuto", 1);//禁止自动登录
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                CustomApplication.noBack(new LoginActivity());
            }
        });


        TextView main_title = (TextView)findViewById(R.id.main_title_password);
        //激活账户与修改密码显示不同的输入框
        if (from == 1){
            main_title.setText("激活账户");

            // Masks characters 3 to 6 of the number, so 12345678901 becomes 123****8901; uin must
            // hold at least 7 characters or substring throws.
            String phoneHead = uin.substring(0,3);
            String phoneTail = uin.substring(7,uin.length());
            phoneNum = (TextView)findViewById(R.id.phoneNum);
            phoneNum.setText(phoneHead+"****"+phoneTail);


            codeEdit = (EditText)findViewById(R.id.identifying_code);
            passwordEdit = (EditText)findViewById(R.id.password_new);

            but_code = (Button)findViewById(R.id.get_code_but);
            //判断为激活账户才开启图片验证码的输入框
            but_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click builds a new dialog and re-points codeFrom and iv_showCode at its
                    // views, so the captcha thread and the OK handler work on the latest dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                    builder.setIcon(R.mipmap.ces_ico);
                    builder.setTitle("请输入图片验证码");
                    viewCode = LayoutInflater.from(ChangePasswordActivity.this).inflate(R.layout.dialog_code, null);
                    builder.setView(viewCode);
                    codeFrom = (EditText)viewCode.findViewById(R.id.codeText);
                    iv_showCode = (ImageView)viewCode.findViewById(R.id.pic_code);
                    // The image is fetched off the UI thread; message 6 puts it into iv_showCode
                    // once it arrives.
                    new Thread(getCode).start();

                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendPicCode = codeFrom.getText().toString().trim();
                            // An empty captcha just closes the dialog with no request; otherwise
                            // the submit button stays disabled until the handler gets the reply.
                            if(!TextUtils.isEmpty(sendPicCode)){
                                but_change.setEnabled(false);
                                new Thread(sendCodeR).start();
                            }
                        }
                    });
                    builder.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            });
        }else {
            // Password change hides the back button and the activation rows l1 to l3, and shows
            // the old/new password block instead.
            back.setVisibility(View.GONE);
            l1 = (LinearLayout)findViewById(R.id.pwd_l1);
            l2 = (LinearLayout)findViewById(R.id.pwd_l2);
            l3 = (LinearLayout)findViewById(R.id.pwd_l3);
            lnew = (LinearLayout)findViewById(R.id.change_pwd_new);

            l1.setVisibility(View.GONE);
            l2.setVisibility(View.GONE);
            l3.setVisibility(View.GONE);
            lnew.setVisibility(View.VISIBLE);

            //文本框
            oldpwd1 = (EditText)findViewById(R.id.oldpwd);
            newped1 = (EditText)findViewById(R.id.newped);
            newped2 = (EditText)findViewById(R.id.newped2);
        }
        //修改密码提交按钮
        but_change = (Button)findViewById(R.id.button_change_pass);
        but_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(from==1) {
                    String code = codeEdit.getText().toString();
                    String password = passwordEdit.getText().toString();

                    // checkNull has already marked the first bad field when it returns false, so
                    // nothing more is shown here.
                    if (checkNull(code, password)) {
                        params = new HashMap<String, String>();
                        params.clear();

                        params.put("phone", uin);
                        params.put("pwd", password);
                        params.put("code", code);

                        //有channelId时才加上
                        String ChannelId = app.getChannelId();
                        // channelId is left out, not sent empty, when the application has none.
                        if (ChannelId !=null) {
                            params.put("channelId", ChannelId);
                        }
                        //防止快速点击
                        but_change.setEnabled(false);

                        new Thread(sendActivate).start();
                    }
                }else if(from==2) {
                    String oldPassword = oldpwd1.getText().toString();
                    String newPassword = newped1.getText().toString();
                    String newPasswordAgain = newped2.getText().toString();
                    if (checkNullChange(oldPassword, newPassword, newPasswordAgain)) {
                        params = new HashMap<String, String>();
                        params.clear();

                        // Only the old and new password are posted; the repeated entry is checked
                        // locally and never sent.
                        params.put("oldPwd", oldPassword);
                        params.put("pwd", newPassword);
                        //防止快速点击
                        but_change.setEnabled(false);
                        new Thread(sendChange).start();
                    }
                }
            }
        });
    }

    //激活账户的接口
    Runnable sendActivate = new Runnable() {
        @Override
        public void run(){
            // Runs the shared submit logic on a worker thread; strUrlPath was already chosen by
            // mode in onCreate.
            sendLogin();
        }
    };

    /**
     * Posts params with the stored cookie to strUrlPath and turns the reply into a handler
     * message; result[0] carries the transport status, result[1] the body and result[2] the cookie
     * kept on the from 0 path. Replies map as follows: nonzero errno with errMsg gives 1, nonzero
     * errno without it gives 5, zero errno gives 9 unless from is 0, bad JSON gives 2 and a failed
     * exchange gives 3.
     */
    public void sendLogin() {
        String[] result = HttpUtils.loginByPost(strUrlPath, params, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                //解决jsonObject乱码问题
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);

                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                if(errno!=0){
                    Message msg = new Message();
                    // optString yields an empty string for a missing key, so a reply without
                    // errMsg falls to code 5, where errorCode turns the number into text.
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        // bundleErr is one Bundle shared by every message, so earlier keys stay in
                        // it; each handler case reads only its own key.
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what = 5;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {
                    //为0时保存cookie并进入主页
                    if(from==0) {
                        // With from 0 the new cookie from result[2] is stored and the main screen
                        // opens directly, with no handler message.
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.putString("cookie", result[2]);
                        editorLogin.commit();
                        Intent intent = new Intent(ChangePasswordActivity.this, MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                    }else{
                        // Success for both activation and password change ends here; message 9
                        // sends the user back to log in.
                        Message msg = new Message();
                        msg.what = 9;
                        handler.sendMessage(msg);




                    }
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson", e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        } else {
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    //发送验证码的reable
    Runnable sendCodeR = new Runnable() {
        @Override
        public void run(){
            setSendCodeFuntion();
        }
    };

    /**
     * Posts the typed captcha and the phone number to sendCodePath to request an SMS code. Replies
     * are handled as in sendLogin, except that success sends message 0 carrying errno, which
     * starts the resend countdown.
     */
    public void setSendCodeFuntion() {
        Map<String, String> codeParams = new HashMap<String, String>();
        codeParams.put("checkCode", sendPicCode);
        codeParams.put("phone", uin);
        String[] result = HttpUtils.loginByPost(sendCodePath, codeParams, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                //解决jsonObject乱码问题
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);

                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                if(errno!=0){
                    Message msg = new Message();
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what = 5;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }else{
                    Message msg = new Message();
                    // errNo is 0 on this path, so handler case 0 takes its countdown branch.
                    bundleErr.putString("errNo",String.valueOf(errno));
                    msg.setData(bundleErr);
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson", e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        } else {
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    //获取图片验证码的reable
    Runnable getCode = new Runnable() {
        @Override
        public void run(){
            // Message 6 is sent whether or not the download produced a bitmap.
            codeGet = HttpUtils.returnBitMap(strUrlPathCode,cookie);
            Message msg = new Message();
            msg.what = 6;
            handler.sendMessage(msg);
        }
    };

    //发送修改密码的reable
    Runnable sendChange = new Runnable() {
        @Override
        public void run(){
            // Reuses the activation request path; the password-change URL and fields were set in
            // onCreate and in the click handler.
            sendLogin();
        }
    };

    /**
     * Status bundle reused for every worker message; its keys accumulate across requests.
     */
    Bundle bundleErr = new Bundle();
    //动态生成子线程收到的消息，保存消息
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any reply, success or error, re-enables the submit button, including message 6 from
            // the captcha fetch.
            but_change.setEnabled(true);
            switch (msg.what) {
                case 0://图片验证码的验证成功
                    // errNo 1 clears the saved login and returns to LoginActivity; any other
                    // value, such as the 0 sent on success, starts a 120000 ms countdown with 1000
                    // ms ticks.
                    if(Integer.parseInt(msg.getData().getString("errNo"))==1){
                        SharedPreferences.Editor editorLogin  = loginInfo.edit();
                        editorLogin.clear().commit();

                        Intent intent = new Intent(ChangePasswordActivity.this,LoginActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putInt("noAuto",1);//禁止自动登录
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());
                    }else{
                        time = new TimeCount(120000, 1000);
                        time.start();
                    }
                    break;
                case 1:
                    Toast.makeText(ChangePasswordActivity.this,msg.getData().getString("errMsg"),Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(ChangePasswordActivity.this,msg.getData().getString("errJson"),Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(ChangePasswordActivity.this,msg.getData().getString("errIntenet"),Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // Maps the numeric errno carried as text back to an int and then to a message
                    // through errorCode.
                    Toast.makeText(ChangePasswordActivity.this,errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    iv_showCode.setImageBitmap(codeGet);
                    ViewGroup.LayoutParams params = iv_showCode.getLayoutParams();
                    // Sizes the captcha view to 400 by 240 pixels after the bitmap is set.
                    params.height=240;
                    params.width=400;
                    iv_showCode.setLayoutParams(params);
                    break;
                case 8:

                    break;
                case 9:
                    Toast.makeText(ChangePasswordActivity.this,"密码修改成功,账户已激活",Toast.LENGTH_SHORT).show();
                    // Reloads the same preferences, clears them, dropping the cookie, and opens
                    // LoginActivity with noAuto 1 so no automatic sign-in happens.
                    loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
                    //清空cookie
                    SharedPreferences.Editor editorLogin = loginInfo.edit();
                    editorLogin.clear().commit();
                    //重新登录
                    Intent intent = new Intent(ChangePasswordActivity.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("noAuto", 1);//禁止自动登录
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    // Codes with no case of their own, such as 4 or 7, end here.
                    Toast.makeText(ChangePasswordActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //判断验证码
    private boolean checkNull(String code, String password) {
        // Checks in order that the code is present, the password is present and the password has
        // at least 6 characters; only the first failure is marked and focused. For example, a
        // filled code with password "abc12" (5 characters) fails the length check and returns
        // false.
        boolean valid = false;
        //验证码空格检测
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError(getString(R.string.error_code_required));
            codeEdit.requestFocus();
        } else if(TextUtils.isEmpty(password)){
            passwordEdit.setError(getString(R.string.error_field_required_Pw));
            passwordEdit.requestFocus();
        } else if(password.length()<6){
            passwordEdit.setError(getString(R.string.error_ped_long));
            passwordEdit.requestFocus();
        } else{
            valid = true;
        }
        return valid;
    }

    //判断修改密码
    private boolean checkNullChange(String oldPassword, String newPassword, String newPasswordAgain) {
        // Checks the three fields for emptiness first, then each for at least 6 characters, then
        // that both new entries match. Only the first failing field gets its error and focus, and
        // true is returned only when every check passes.
        boolean valid = false;
        if (TextUtils.isEmpty(oldPassword)) {
            oldpwd1.setError(getString(R.string.error_field_required_Pw));
            oldpwd1.requestFocus();
        } else if(TextUtils.isEmpty(newPassword)){
            newped1.setError(getString(R.string.error_field_required_Pw));
            newped1.requestFocus();
        } else if(TextUtils.isEmpty(newPasswordAgain)){
            newped2.setError(getString(R.string.error_field_required_Pw));
            newped2.requestFocus();
        } else if(oldPassword.length()<6){
            oldpwd1.setError(getString(R.string.error_ped_long));
            oldpwd1.requestFocus();
        } else if(newPassword.length()<6){
            newped1.setError(getString(R.string.error_ped_long));
            newped1.requestFocus();
        } else if(newPasswordAgain.length()<6){
            newped2.setError(getString(R.string.error_ped_long));
            newped2.requestFocus();
        } else if(!newPassword.equals(newPasswordAgain)){
            newped2.setError(getString(R.string.error_ped_required));
            newped2.requestFocus();
        } else{
            valid = true;
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        // In activation mode the application's noBack is called before the default back handling
        // runs.
        if(from==1){
            CustomApplication.noBack(this);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The resend countdown ends with the screen.
        if (time != null) {
            // Cancelling stops onTick and onFinish from touching but_code after the activity is
            // gone.
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Countdown that keeps the get-code button unclickable and shows the whole seconds left;
     * onFinish restores its label and makes it clickable again.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            but_code.setText("获取验证码");
            but_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            but_code.setClickable(false);
            // Integer division drops the fraction, so 45300 ms left shows 45秒.
            but_code.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
