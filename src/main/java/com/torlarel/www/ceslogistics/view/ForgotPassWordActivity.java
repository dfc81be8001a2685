/*
 * Resets a forgotten password in three server calls: fetch a picture code, ask for a code sent to
 * the phone, then submit the phone, new password and that code. Each network call runs as a
 * Runnable on a new thread and reports back through handler with a Message whose what value picks
 * the UI reaction, error text riding in the shared bundleErr. The picture fetch must come first,
 * because it captures the cookie that the later two requests send. Both submit paths disable
 * but_change, and handler re-enables it on every reply.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.Debug;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassWordActivity extends AppCompatActivity {

    private CustomApplication app;
    private EditText phoneNum,codeEdit,passwordEdit;
    private Button but_code,but_change;
    /**
     * Form data for the password change, rebuilt on the UI thread before each sendChange run and
     * read by that worker thread.
     */
    Map<String,String> params;
    /**
     * The change, picture-code and send-code URLs, all read in onCreate from the "forgotPath"
     * properties.
     */
    private String strUrlPath,strUrlPathCode,sendCodePath;
    /**
     * Null until the first successful send-code reply, so onDestroy checks it before cancelling.
     */
    private TimeCount time;
    private int from;
    private LinearLayout l1,l2,l3;
    private LinearLayout lnew;
    private EditText oldpwd1,newped1,newped2;
    /**
     * Picture-code image written by the getCode thread and shown by handler case 6.
     */
    private Bitmap codeGet;
    private String uin;
    /**
     * Picture code typed in the dialog, read by setSendCodeFuntion on its worker thread.
     */
    private String sendPicCode;
    /**
     * Copied from HttpUtils.firstCookie after the picture fetch; stays null until then, which
     * makes setSendCodeFuntion report a connection failure.
     */
    private String cookie;
    private EditText codeFrom;
    private ImageView iv_showCode;
    private View viewCode;
    private SharedPreferences loginInfo;
    private SharedPreferences.Editor editorLogin;

    /**
     * Posts the password change off the UI thread; the reply arrives as what 1, 2, 3, 5 or 7.
     */
    Runnable sendChange=new Runnable(){
        @Override
        public void run() {
            sendChangePw();
        }
    };
    /**
     * Runs the send-code request off the UI thread, started only from the dialog's confirm button.
     */
    Runnable sendCodeR=new Runnable(){
        @Override
        public void run() {
            setSendCodeFuntion();
        }
    };
    /**
     * Downloads the picture code and then reads the cookie, so the cookie matches the image the
     * user is shown.
     */
    Runnable getCode=new Runnable(){
        @Override
        public void run() {
            codeGet=HttpUtils.returnBitMap(strUrlPathCode);
            cookie=HttpUtils.firstCookie;
            Debug.show(cookie);
            // The worker cannot touch views, so what 6 tells handler on the UI thread to display
            // the bitmap.
            Message msg=new Message();
            msg.what=6;
            handler.sendMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pw_main);
        // Login details that are wiped once the password changes.
        loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
        editorLogin = loginInfo.edit();
        Properties forgotPwProp = MyProperUtil.getProperties(getApplicationContext(), "forgotPath");
        strUrlPath = forgotPwProp.getProperty("forgotPath");
        strUrlPathCode=forgotPwProp.getProperty("serverCode");
        sendCodePath=forgotPwProp.getProperty("sendCode");
        CustomApplication.addActivity(this);//将当前Activity添加到集合中
        TextView activity_title = (TextView) findViewById(R.id.main_title_password_f);
        activity_title.setText("忘记密码");

        phoneNum=(EditText)findViewById(R.id.phoneNum_f);
        codeEdit=(EditText)findViewById(R.id.identifying_code_f);
        passwordEdit=(EditText)findViewById(R.id.password_new_f);
        but_code=(Button)findViewById(R.id.get_code_but_f);
        // Needs a phone number before it opens the picture-code dialog.
        but_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(phoneNum.getText().toString())){
                    phoneNum.setError(getString(R.string.error_field_required_phone));
                    phoneNum.requestFocus();
                }else {
                    AlertDialog.Builder builder=new AlertDialog.Builder(ForgotPassWordActivity.this);
                    builder.setIcon(R.mipmap.ces_ico);
                    builder.setTitle("请输入图片验证码");
                    // The dialog's view and fields are kept in fields so the getCode reply can
                    // fill iv_showCode later.
                    viewCode= LayoutInflater.from(ForgotPassWordActivity.this).inflate(R.layout.dialog_code,null);
                    builder.setView(viewCode);
                    codeFrom=(EditText)viewCode.findViewById(R.id.codeText);
                    iv_showCode=(ImageView)viewCode.findViewById(R.id.pic_code);
                    // The image loads while the dialog is being shown and appears when message 6
                    // arrives.
                    new Thread(getCode).start();
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The phone field is locked before the code check, so it stays locked
                            // even when the code is empty and nothing is sent.
                            phoneNum.setEnabled(false);
                            sendPicCode=codeFrom.getText().toString().trim();
                            if(!TextUtils.isEmpty(sendPicCode)) {
                                but_change.setEnabled(false);
                                new Thread(sendCodeR).start();
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            }
        });
            but_change=(Button)findViewById(R.id.button_change_pass_f);
            // Checks the fields, fills params, and disables the button until handler answers.
            but_change.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code=codeEdit.getText().toString();
                    String password=passwordEdit.getText().toString();
                    String phoneNum_edit=phoneNum.getText().toString();
                    if(checkNull(code,password,phoneNum_edit)){
                        params=new HashMap<String,String>();
                        params.clear();
                        params.put("phone",phoneNum.getText().toString());
                        params.put("pwd",password);
                        params.put("code",code);
                        but_change.setEnabled(false);
                        new Thread(sendChange).start();
                    }
                }
            });
    }

    public void sendChangePw(){

        // Sends params with the cookie from the picture fetch; result[0] holds the status and
        // result[1] the body.
        String[] result=HttpUtils.loginByPost(strUrlPath,params,"utf-8",cookie);//result[0]为请求状态，result[1]为返回的JSON
        if(result[0]=="success"){//请求成功
            try {
                result[1]= JsonTools.noBOM(result[1]);
                result[1]=JsonTools.noBOM(result[1]);//去掉两个BOM
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                // A non-zero errno is an error: with a server errMsg it goes out as what 1,
                // otherwise the number goes as what 5 for errorCode to map.
                if(errno!=0){
                    Message msg=new Message();
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg=jsonObject.getString("errMsg");
                        msg.what=1;
                        bundleErr.putString("errMsg",errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else {
                        msg.what=5;
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }else{
                    // errno 0 means the password was changed; what 7 clears the login data and
                    // returns to login.
                    Message msg=new Message();
                    msg.what=7;//修改成功
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg=new Message();
                msg.what=2;
                bundleErr.putString("errJson",e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }else {
            Message msg=new Message();
            msg.what=3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }
    /**
     * Asks the server to send a code to the phone, proving the picture code with checkCode and the
     * cookie; it replies with the same what values as sendChangePw except that success is 0.
     */
    public void setSendCodeFuntion(){
        Map<String,String> codeParams=new HashMap<String,String>();
        codeParams.put("checkCode",sendPicCode);
        codeParams.put("phone",phoneNum.getText().toString());
        // Without a cookie from the picture-code fetch, no request is sent and the handler
        // is told the server could not be reached.
        if(cookie!=null){
            String[] result=HttpUtils.loginByPost(sendCodePath,codeParams,"utf-8",cookie);//result[0]为请求状态，result[1]为返回的JSON
            if(result[0]=="success"){//请求成功
                try {
                    result[1]= JsonTools.noBOM(result[1]);
                    result[1]=JsonTools.noBOM(result[1]);//去掉两个BOM
                    JSONObject jsonObject = new JSONObject(result[1]);
                    int errno = jsonObject.getInt("errno");
                    if(errno!=0){
                        Message msg=new Message();
                        if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                            String errMsg=jsonObject.getString("errMsg");
                            msg.what=1;
                            bundleErr.putString("errMsg",errMsg);
                            msg.setData(bundleErr);
                            handler.sendMessage(msg);
                        }else {
                            msg.what=5;
                            bundleErr.putString("errNo",String.valueOf(errno));
                            msg.setData(bundleErr);
                            handler.sendMessage(msg);
                        }
                    }else{
                        Message msg=new Message();
                        msg.what=0;
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    Message msg=new Message();
                    msg.what=2;
                    bundleErr.putString("errJson",e.toString()+result[1]);
                    msg.setData(bundleErr);
                    handler.sendMessage(msg);
                }
            }else {
                Message msg=new Message();
                msg.what=3;
                bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }else {
            Message msg=new Message();
            msg.what=3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }


    /**
     * Only the first failing check marks its field and takes focus. Example: code "1234", password
     * "abc", phone filled; the first three checks pass, length 3 is under 6, so passwordEdit gets
     * error_ped_long and false is returned.
     */
    private boolean checkNull(String code,String password,String phone){
        boolean result=false;
        //检查验证码
        if (TextUtils.isEmpty(code)) {
            codeEdit.setError(getString(R.string.error_code_required));
            codeEdit.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            //密码输入框中没有任何内容,设置错误信息并获取焦点
            passwordEdit.setError(getString(R.string.error_field_required_Pw));
            passwordEdit.requestFocus();
        } else if(TextUtils.isEmpty(phone)){
            phoneNum.setError(getString(R.string.error_field_required_phone));
            phoneNum.requestFocus();
        }else if(password.length()<6){
            passwordEdit.setError(getString(R.string.error_ped_long));
            passwordEdit.requestFocus();
        }else{
            result=true;
        }
        return result;
    }

    /**
     * Same first-failure rule over old, new and repeated password: emptiness first, then each
     * length of at least 6, then the two new passwords must match. Example: "abcdef", "123456",
     * "123457" pass every length check and fail on the match, marking newped2.
     */
    private boolean checkNullChange(String code,String password,String pednew){
        boolean result=false;
        //检查旧密码
        if (TextUtils.isEmpty(code)) {
            oldpwd1.setError(getString(R.string.error_field_required_Pw));
            oldpwd1.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            //密码输入框中没有任何内容,设置错误信息并获取焦点
            newped1.setError(getString(R.string.error_field_required_Pw));
            newped1.requestFocus();
        } else if(TextUtils.isEmpty(pednew)){
            newped2.setError(getString(R.string.error_field_required_Pw));
            newped2.requestFocus();
        }else if(code.length()<6)
        {
            oldpwd1.setError(getString(R.string.error_ped_long));
            oldpwd1.requestFocus();
        }else if(password.length()<6){
            newped1.setError(getString(R.string.error_ped_long));
            newped1.requestFocus();
        }else if(pednew.length()<6){
            newped2.setError(getString(R.string.error_ped_long));
            newped2.requestFocus();
        }else if(!password.equals(pednew)){
            newped2.setError(getString(R.string.error_ped_required));
            newped2.requestFocus();
        }
        else{
            result=true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The resend countdown ends with the screen.
        if (time != null) {
            time.cancel();
        }
        super.onDestroy();
    }

    /**
     * Locks but_code during the resend wait and shows the seconds left.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {//计时完毕时触发
            but_code.setText("获取验证码");
            but_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {//计时过程显示
            but_code.setClickable(false);
            but_code.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * One Bundle reused by every worker message; each handler case reads only the key its sender
     * wrote.
     */
    Bundle bundleErr=new Bundle();
    /**
     * Created on the UI thread while the activity is built, so its messages are handled there and
     * can touch views.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs before the switch, so any reply, even the picture image, re-enables the change
            // button.
            but_change.setEnabled(true);
            switch (msg.what) {
                case 0:
                    // errNo 1 clears the stored login and opens LoginActivity with noAuto set; any
                    // other value starts the wait. setSendCodeFuntion only posts "0" here, so its
                    // replies start the timer.
                    if (Integer.parseInt(msg.getData().getString("errNo")) == 1) {
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent intent = new Intent(ForgotPassWordActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());
                    } else {
                        // 120000 ms total with 1000 ms ticks gives a 120-second wait before
                        // but_code is clickable again.
                        time = new TimeCount(120000, 1000);
                        time.start();
                    }
                    break;
                case 1://errMsg
                    Toast.makeText(ForgotPassWordActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:  //errJson
                    Toast.makeText(ForgotPassWordActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    //errIntenet
                    Toast.makeText(ForgotPassWordActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // what 5 carries only the number; errorCode.errMsg turns it into the text
                    // shown.
                    Toast.makeText(ForgotPassWordActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                    break;
                case 6:  ///CodeBitmap
                   iv_showCode.setImageBitmap(codeGet);
                    // Forces the picture to 400 by 240 pixels once the bitmap is set.
                    ViewGroup.LayoutParams params = iv_showCode.getLayoutParams();
                    params.height = 240;
                    params.width = 400;
                    iv_showCode.setLayoutParams(params);
                    break;
                // Password changed: stored login details are cleared before LoginActivity opens,
                // and this screen finishes.
                case 7:
                    Toast.makeText(ForgotPassWordActivity.this, "密码设置成功,请重新登陆", Toast.LENGTH_SHORT).show();
                    loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
                    SharedPreferences.Editor editorLogin = loginInfo.edit();
                    editorLogin.clear().commit();
                    Intent intent = new Intent(ForgotPassWordActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    // Any what value not handled above shows a generic error toast.
                    Toast.makeText(ForgotPassWordActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
