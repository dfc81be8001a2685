/*
 * Runs the login screen: on Android 6.0 and later it first asks PermissionsActivity for missing
 * permissions, then loginPrepare either logs in automatically with credentials saved in the
 * "loginInfo" preferences or waits for the login button. Each login needs a push client id from
 * PushManager, which is read directly or polled for up to 13 seconds by getCid before sendLoginR
 * runs sendLogin on a background thread. sendLogin posts the credentials to the URL read from
 * properties, saves credentials and cookie, and opens the main or change-password screen; every
 * failure goes through handler to the UI thread, which unlocks the form and shows a toast. The
 * runnables share uStr, pStr, where and whereTag, so these must be set before a thread starts.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Service.keepPush;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;
import com.torlarel.www.ceslogistics.Tools.Util;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Backs the "remember" preferences file holding the checkbox flag and the account and password
     * used to prefill the form; editor writes to it after a successful login.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private EditText accountEdit;
    private EditText passwordEdit;
    private CheckBox rememberPass;
    /**
     * Writes the "loginInfo" file whose accountSP, passwordSP, dateTag and cookie entries drive
     * automatic login.
     */
    private SharedPreferences.Editor editorLogin;
    private SharedPreferences loginInfo;
    /**
     * Set once in loginPrepare; it is both the "now" for the 30-day age check and the dateTag
     * saved after a successful login.
     */
    private long timeTamp;
    /**
     * Text read from the fields at each click; copied into uStr and pStr by the click handler or
     * by getCid when where is 1.
     */
    private String accountN;
    private String passWordN;
    ProgressBar progressBar;
    private String cid;
    /**
     * Start of the 13-second window getCid allows for obtaining a client id.
     */
    private long cidWaitStart;
    /**
     * 1 for a button login, 2 for an automatic one; getCid copies the typed values into uStr and
     * pStr only for 1.
     */
    private int where;
    /**
     * 0 when idle, 1 while a request is in flight; set in sendLogin and reset only in handler.
     */
    private int loginSending = 0;
    private CustomApplication app;
    private Button but_load;
    private TextView forgotassword;
    /**
     * Read from the launching intent's extras; any nonzero value skips automatic login.
     */
    private int noAuto = 0;
    /**
     * Credentials that sendLoginR hands to sendLogin; they are assigned on the UI thread before
     * the login thread starts.
     */
    public String uStr = null;
    public String pStr = null;
    /**
     * -2 is both the initial value and the "permissions granted" result; any other value is a
     * denial reported by PermissionsActivity, with -3 when the extra is missing.
     */
    private int returnedData = -2;
    // True from a permission check in onCreate or its answer in onActivityResult until the
    // onResume that follows, which then does not check or show the exit dialog a second time.
    private boolean checkedNow = false;
    View focusView = null;
    int currentapiVersion = Build.VERSION.SDK_INT;
    // 临时存放错误返回
    Bundle bundleErr = new Bundle();
    private RelativeLayout loadTable;
    static String strUrlPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before anything else so the URL is ready before any login thread can read it.
        strUrlPath = MyProperUtil.getProperties(getApplicationContext(),"serverLoginUrl").getProperty("serverLoginUrl");
        super.onCreate(savedInstanceState);
        CustomApplication.loginStatus = -1;// 代表登陆界面
        if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {// 实现沉侵状态栏
            // Applied before setContentView so the translucent theme affects the inflated layout.
            setTheme(android.R.style.Theme_Holo_Light_NoActionBar_TranslucentDecor);
        }
        setContentView(R.layout.login);
        Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
        startService(serviceIntent);
        CustomApplication.addActivity(this);
        loadTable = (RelativeLayout)findViewById(R.id.TableLayout_load);
        // Either launches the permission screen or calls loginPrepare, which finds the views the
        // rest of the class uses.
        authority();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-initialises the push SDK if push was turned off while the screen was away.
        PushManager push = PushManager.getInstance();
        if (!(push.isPushTurnedOn(this))) {
            PushManager.getInstance().initialize(this);
        }
        if (!(Util.isRunning(LoginActivity.this, "com.torlarel.www.ceslogistics.Service.keepPush"))) {
            Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
            startService(serviceIntent);
        }
        // A stored denial shows the exit dialog again on later resumes, but not on the resume
        // right after onActivityResult, which set checkedNow and already showed it.
        if (returnedData != -2 && !checkedNow) {
            loadTable.setVisibility(View.GONE);
            showPermissionExitDialog();
        }
        // Re-runs the permission check on each ordinary resume, so permissions revoked while
        // paused are caught; with nothing missing this calls loginPrepare again.
        if (permissionRefused == 0 && !checkedNow) {
            authority();
        }
        // Cleared so the next resume performs its own checks.
        checkedNow = false;
    }

    private void authority() {
        // Set first on every path so the onResume that follows onCreate neither re-checks nor
        // repeats the dialog.
        checkedNow = true;
        // Below Android 6.0 permissions are granted at install, so login setup runs directly.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            // android 6.0 以后获取权限问题
            mPermissionsChecker = new PermissionsChecker(this);
            // An empty list means nothing needs requesting; otherwise the list is passed on to
            // PermissionsActivity.
            lacksPermissionsList = mPermissionsChecker.lacksPermissions(PERMISSIONS);
            if (!(lacksPermissionsList.isEmpty())) {
                // 测试权限，没有完全开启
                Intent intent = new Intent(LoginActivity.this, PermissionsActivity.class);
                intent.putExtra("lackPermissionList", lacksPermissionsList);
                // The answer returns to onActivityResult under requestCodeNum.
                startActivityForResult(intent, requestCodeNum);
            } else {
                loginPrepare();
            }
        } else {
            loginPrepare();
        }
    }

    /**
     * Needs the layout from setContentView; it wires the forgot-password link, loads saved
     * preferences, starts an automatic login when allowed, and installs the login button listener.
     */
    private void loginPrepare() {
        forgotassword = (TextView) findViewById(R.id.forgot_password);
        forgotassword.setClickable(true);
        forgotassword.setFocusable(true);
        forgotassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转至忘记密码界面
                Intent intent = new Intent(LoginActivity.this, ForgotPassWordActivity.class);
                startActivity(intent);
            }
        });
        // 直接登陆
        loginInfo = getSharedPreferences("loginInfo", MODE_PRIVATE);
        editorLogin = loginInfo.edit();
        // 记住用户名密码
        pref = getSharedPreferences("remember", MODE_PRIVATE);
        // Assigns rememberPass and the two edit fields, which the automatic branch below and the
        // click handler both use, so it must come first.
        remember();
        editor = pref.edit();
        // Empty defaults stand for "nothing stored".
        final String accountSP = loginInfo.getString("accountSP", "");
        final String passwordSP = loginInfo.getString("passwordSP", "");
        final long dateTag = loginInfo.getLong("dateTag", 0);
        timeTamp = System.currentTimeMillis();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        but_load = (Button) findViewById(R.id.login);
        app = (CustomApplication) getApplication();
        // 识别传递的bundle
        Bundle bundle = getIntent().getExtras();
        // Extras are null when the activity is started without them, leaving noAuto at 0.
        if (bundle != null) {
            noAuto = bundle.getInt("noAuto", 0);
        }
        // 第一个条件用于判断本地有无账号密码
        // 第二个条件是用以识别是不是从起始页跳过来的
        if (!(TextUtils.isEmpty(accountSP)) && noAuto == 0) {
            if (!(TextUtils.isEmpty(passwordSP))) {
                // 登陆密码已经存储超过30天
                if ((((double) timeTamp - dateTag) / 1000) > (3600 * 24 * 30) && checkUser(accountSP, passwordSP)) {
                    editorLogin.clear().commit();
                    Toast.makeText(LoginActivity.this, "请重新登陆", Toast.LENGTH_SHORT).show();
                } else {
                    if (Util.isNetworkAvailable(LoginActivity.this)) {// 网络可用
                        // 同时开启接收推送的服务
                        if (!(Util.isRunning(LoginActivity.this, "com.torlarel.www.ceslogistics.Service.keepPush"))) {
                            Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
                            startService(serviceIntent);
                        }
                        // 锁定界面，不允许用户有其他操作
                        but_load.setEnabled(false);
                        forgotassword.setEnabled(false);
                        rememberPass.setEnabled(false);
                        uStr = accountSP;
                        pStr = passwordSP;
                        // Marks the login as automatic, which makes sendLogin wait 1.5 seconds
                        // while the form is hidden.
                        whereTag = 2;
                        loadTable.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        cidWaitStart = System.currentTimeMillis();
                        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
                        if (!on) {
                            Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
                            startService(serviceIntent);
                        }
                        // A client id already available lets the login start at once; otherwise
                        // getCid polls for it.
                        cid = PushManager.getInstance().getClientid(LoginActivity.this);
                        if (!(TextUtils.isEmpty(cid))) {
                            app.setChannelId(cid);
                            new Thread(sendLoginR).start();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            where = 2;
                            new Thread(getCid).start();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "请检测网络。", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A stored account without a password is useless, so the whole loginInfo file is
                // wiped.
                editorLogin.clear().commit();
            }
        }
        // 登陆按钮设置监听
        but_load.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 获取用户输的用户名和密码
                accountN = accountEdit.getText().toString();
                passWordN = passwordEdit.getText().toString();
                // 检测过渡
                if (checkUserNull(accountN, passWordN)) {
                    if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    // 判断网络是否可用
                    if (Util.isNetworkAvailable(LoginActivity.this)) {// 网络可用
                        // 同时开启接收推送的服务
                        if (!(Util.isRunning(LoginActivity.this, "com.torlarel.www.ceslogistics.Service.keepPush"))) {
                            Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
                            startService(serviceIntent);
                        }
                        // 获取当前的时间戳，用以判断是否连接超时
                        cidWaitStart = System.currentTimeMillis();
                        rememberPass.setEnabled(false);
                        but_load.setEnabled(false);
                        // 获取cid
                        cid = PushManager.getInstance().getClientid(LoginActivity.this);
                        // With an id in hand the typed credentials go straight to the login
                        // thread.
                        if (!(TextUtils.isEmpty(cid))) {// 获取到正确信息
                            app.setChannelId(cid);
                            uStr = accountN;
                            pStr = passWordN;
                            new Thread(sendLoginR).start();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            where = 1;
                            // cid未取到正常值
                            // 启动线程
                            new Thread(getCid).start();
                        }
                    } else {
                        Toast.makeText(LoginActivity.this, "请检测网络!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Links the startActivityForResult call in authority to its case in onActivityResult.
     */
    static final int requestCodeNum = 1;
    // 权限参数
    static final String[] PERMISSIONS = new String[]{

            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // 权限检查类
    private PermissionsChecker mPermissionsChecker;
    // 需要但被拒绝的权限清单
    ArrayList<String> lacksPermissionsList;
    // 用于识别是不是需要打开软件就知道权限问题
    public static int permissionRefused = 0;
    //用来记录是来自登陆还是登陆计时器
    public static int whereTag = 1;
    /**
     * 获取推送cid,做“转子”通知服务器
     */
    Runnable getCid = new Runnable() {
        @Override
        public void run() {
            // 记录是否成功可线程终止的标记
            int tag = 0;
            // 轮动查询CID(13秒没有做出响应,本次不做登陆操作)
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                cid = PushManager.getInstance().getClientid(LoginActivity.this);
                // Another path may already have stored a channel id, which is enough for
                // sendLogin.
                if (!(TextUtils.isEmpty(app.getChannelId()))) {
                    // 信鸽可用时，跳出循环，等下一步发送登陆的操作。
                    break;
                }
                if (!(TextUtils.isEmpty(cid))) {
                    app.setChannelId(cid);
                    break;
                }

                // On timeout the push service is stopped and started again, a what=3 message
                // reports the failure, and tag=1 stops the login from starting.
                if ((System.currentTimeMillis() - cidWaitStart) > 13000) {// 13秒没有获取cid
                    // 发送与服务器通讯失败消息
                    Message msg = new Message();
                    msg.what = 3;
                    bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
                    Intent serviceIntentStop = new Intent(LoginActivity.this, keepPush.class);
                    stopService(serviceIntentStop);
                    Intent serviceIntent = new Intent(LoginActivity.this, keepPush.class);
                    startService(serviceIntent);
                    tag = 1;
                    msg.setData(bundleErr);
                    handler.sendMessage(msg);
                    break;
                }
            }
            // tag stays 0 only when an id was found, so only then does the login run.
            if (tag == 0) {
                // 直接运行登陆程序
                if (where == 1) {
                    uStr = accountN;
                    pStr = passWordN;
                }
                new Thread(sendLoginR).start();
            }
        }
    };

    /**
     * Fields are filled only when both stored strings are non-empty, but the checkbox is ticked
     * whenever the flag is true.
     */
    private void remember() {
        rememberPass = (CheckBox) findViewById(R.id.remember_pass);
        accountEdit = (EditText) findViewById(R.id.account);
        passwordEdit = (EditText) findViewById(R.id.password);
        boolean isRemember = pref.getBoolean("remember_password", false);
        if (isRemember) {
            //将账号和密码设置到文本框当中
            String account = pref.getString("account", "");
            String password = pref.getString("password", "");
            if (!(TextUtils.isEmpty(account)) && !(TextUtils.isEmpty(password))) {
                accountEdit.setText(account);
                passwordEdit.setText(password);
            }
            rememberPass.setChecked(true);
        }
    }

    /**
     * 监查存储的用户名和密码是否不为空
     *
     * @param account
     * @param password
     * @return
     */
    private boolean checkUser(String account, String password) {
        // Returns true only when both strings are non-empty; otherwise it also hides the progress
        // bar.
        boolean state = true;
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            progressBar.setVisibility(View.INVISIBLE);
            state = false;
        }
        return state;
    }

    private boolean checkUserNull(String account, String password) {
        // The first failed check sets an error on its field and moves focus there; true is
        // returned only when all checks pass.
        boolean state = false;
        // 用户名密码不能为空
        if (TextUtils.isEmpty(account)) {
            accountEdit.setError(getString(R.string.error_field_required));
            accountEdit.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            passwordEdit.setError(getString(R.string.error_field_required_Pw));
            passwordEdit.requestFocus();
        } else if (password.length() < 6) {
            passwordEdit.setError(getString(R.string.error_ped_long));
            passwordEdit.requestFocus();
        } else {
            state = true;
        }
        return state;
    }

    /**
     * 运行请求登陆线程
     */
    Runnable sendLoginR = new Runnable() {
        @Override
        public void run() {
            // 发送登陆请求
            sendLogin(uStr, pStr, whereTag);
        }
    };

    /**
     * Synchronized together with the loginSending flag, so a second call while a request is in
     * flight does nothing; the flag is cleared only when handler processes an error. Runs off the
     * UI thread and reports failures through handler.
     */
    public synchronized void sendLogin(final String KUserName, final String KUserPass, final int where) {
        // 去掉未退出，点击的情况
        if (loginSending == 0) {
            loginSending = 1;
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", KUserName);
            params.put("pwd", KUserPass);
            // 这里从Application取channelId
            String ChannelId = app.getChannelId();
            if (ChannelId != null && ChannelId != "") {
                params.put("channelId", ChannelId);
            }
            // As used below, slot 0 holds the status, slot 1 the response body and slot 2 the
            // cookie.
            final String[] result = HttpUtils.loginByPost(strUrlPath, params, "utf-8");
            if (result[0] == "success") {
                try {
                    result[1] = JsonTools.noBOM(result[1]);
                    result[1] = JsonTools.noBOM(result[1]);
                    JSONObject jsonObject = new JSONObject(result[1]);
                    int errno = jsonObject.getInt("errno");
                    // Both codes save credentials and cookie first; the branch at the end picks
                    // the next screen.
                    if (errno == 0 || errno == 45) {// 0代表登陆成功,45代表密码过期
                        app.setUin(KUserName);
                        // 手动登陆时走这里
                        if (where == 1) {
                            // 写入用户名密码，时间戳
                            editorLogin.clear().commit();
                            editorLogin.putString("accountSP", KUserName);
                            editorLogin.putString("passwordSP", KUserPass);
                            editorLogin.putLong("dateTag", timeTamp);
                        } else {
                            // 更新用户名密码，时间戳
                            editorLogin.clear().commit();
                            editorLogin.putString("accountSP", KUserName);
                            editorLogin.putString("passwordSP", KUserPass);
                            editorLogin.putLong("dateTag", timeTamp);
                            // On the automatic path the form was hidden earlier, so the progress
                            // bar stays up a little longer before the next screen opens.
                            if (loadTable.getVisibility() == View.GONE) {
                                try {
                                    // 自动登陆时稍作等待
                                    Thread.sleep(1500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // 记住密码
                        if (rememberPass.isChecked()) {
                            editor.putBoolean("remember_password", true);
                            editor.putString("account", KUserName);
                            editor.putString("password", KUserPass);
                            editor.commit();
                        } else {
                            editor.clear().commit();
                        }
                        // 存储cookie
                        editorLogin.putString("cookie", result[2]);
                        editorLogin.commit();
                        if (errno == 45) {//登陆密码过期
                            Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                            intent.putExtra("from", 1);
                            startActivity(intent);
                            //关闭登陆界面
                            finish();
                        } else {
                            CustomApplication.in = 2;
                            Intent intent = new Intent(LoginActivity.this, MainActivityFirst.class);
                            // The raw response body is handed to the main screen, and CLEAR_TOP
                            // removes activities above it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("serverReStr", result[1]);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // 获取错误信息并刷新界面
                        Message msg = new Message();
                        if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                            String errMsg = jsonObject.getString("errMsg");
                            msg.what = 1;
                            bundleErr.putString("errMsg", errMsg);
                            msg.setData(bundleErr);
                            handler.sendMessage(msg);
                        } else {// 系统异常
                            msg.what = 0;
                            bundleErr.putString("errNo", String.valueOf(errno));
                            msg.setData(bundleErr);
                            handler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    // The toast shows the exception text followed by the raw body.
                    Message msg = new Message();
                    msg.what = 2;
                    bundleErr.putString("errJson", e.toString() + result[1]);
                    msg.setData(bundleErr);
                    handler.sendMessage(msg);
                }
            } else {
                // Any status other than success is reported as a communication failure.
                Message msg = new Message();
                msg.what = 3;
                bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * Created as a field initializer on the main thread, so messages run there; every case
     * restores the controls and clears loginSending before the toast, letting the user try again.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处于错误消息时恢复界面到原来状态，保留错误状态
            loadTable.setVisibility(View.VISIBLE);
            but_load.setEnabled(true);
            rememberPass.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            forgotassword.setEnabled(true);
            loginSending = 0;
            switch (msg.what) {
                case 0:
                    // 异常未网络异常，系统异常，等
                    Toast.makeText(LoginActivity.this,
                            errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 1:
//					用户密码错误
                    Toast.makeText(LoginActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // 获取JSON解析异常
                    Toast.makeText(LoginActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    //网络异常
                    Toast.makeText(LoginActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(LoginActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onBackPressed() {
        // noBack runs before the default back handling.
        CustomApplication.noBack(LoginActivity.this);
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only requestCodeNum with RESULT_OK is handled; any other result leaves the permission
        // state unchanged.
        switch (requestCode) {
            case requestCodeNum:
                if (resultCode == RESULT_OK) {
                    // Stops the onResume that follows from re-checking or showing the dialog a
                    // second time.
                    checkedNow = true;
//                    获取权限是否成功的标志
                    returnedData = data.getIntExtra("data_return", -3);
                    // -2 means every permission was granted; any other value, including the -3
                    // default, counts as a denial.
                    if (returnedData == -2) {
//                        成功之后的处理，继续登陆
                        permissionRefused = 0;
                        loginPrepare();
                    } else {
//                        权限验证失败之后的操作
                        permissionRefused = 1;
                        loadTable.setVisibility(View.GONE);
                        showPermissionExitDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    // 权限不足时退出程序的dialog
    private void showPermissionExitDialog() {

        // The dialog cannot be cancelled, so its only way out is the confirm button, which calls
        // CustomApplication.exit and then ends the process.
        DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:// "确认"按钮退出程序
                        CustomApplication.exit();
                        System.exit(0);
                        break;
                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("无法获取所需权限，程序即将退出，请手动赋予权限");
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ces_ico);
        builder.setPositiveButton("确认", dialogOnclicListener);
        builder.create().show();
    }
}
