/*
 * Runs the personal centre screen, with drawer navigation, a header showing the user name and uin,
 * and three actions. Change password opens ChangePasswordActivity. Check update first makes sure
 * storage access is granted, going through PermissionsActivity if needed, then runs SoftUpdate.
 * Logout posts to the server on a worker thread, and outFunction reports each outcome to handler
 * on the main thread by its what code. On success the handler clears the saved login, stops the
 * keepPush service and opens LoginActivity with noAuto set to 1.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Service.keepPush;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;
import com.torlarel.www.ceslogistics.Tools.SoftUpdate;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalCenterActivity extends AppCompatActivity {private CustomApplication app;
    /**
     * Read once in onCreate from the loginInfo preferences; an empty string when nothing is
     * stored, and sent with the logout request.
     */
    private String cookie;
    /**
     * The logout address comes from the "serverLoginOut" property loaded through MyProperUtil.
     */
    private String serverLoginOut;
    private LinearLayout but_change;
    private LinearLayout exit;
    private SharedPreferences loginInfo;
    private SharedPreferences.Editor editorLogin;
    /**
     * A single Bundle shared by every error message from outFunction; keys from earlier failures
     * stay in it, and the handler reads only the key that matches the message's what.
     */
    Bundle bundleErr = new Bundle();
    /**
     * Request code used when starting PermissionsActivity, and the same value that activity checks
     * as its own requestCodeNum.
     */
    static final int requestCodeNum=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_center);
        boolean pushTurnedOn = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if(!pushTurnedOn){
            PushManager.getInstance().initialize(getApplicationContext());
        }

        CustomApplication.addActivity(this);
        app = (CustomApplication) this.getApplication();
        loginInfo = this.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        cookie = loginInfo.getString("cookie", "");
        serverLoginOut = MyProperUtil.getProperties(getApplicationContext(), "serverLoginOut").getProperty("serverLoginOut");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarThirdPersonal);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_personal);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.user_header_big);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_personal);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Handle navigation view item clicks here.
                int id = item.getItemId();
                if (id == R.id.nav_camera) {
                    Intent intent = new Intent(PersonalCenterActivity.this, MainActivityFirst.class);
                    startActivity(intent);
                } else if (id == R.id.nav_history_order) {
                    Intent intent = new Intent(PersonalCenterActivity.this, HistoryActivity.class);
                    // The manage item does nothing here, as this screen is its target.
                    startActivity(intent);
                } else if (id == R.id.nav_manage) {

                } else if (id == R.id.message_item) {
                    // The message item opens MassageActivity; no other item leads there from this
                    // screen.
                    Intent intent = new Intent(PersonalCenterActivity.this, MassageActivity.class);
                    startActivity(intent);
                }


                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_personal);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView accountView = (TextView)headerView.findViewById(R.id.user_account_phone);
        TextView real_name = (TextView)headerView.findViewById(R.id.real_name);
        real_name.setText(app.getUserName());
        accountView.setText(app.getUin());

        but_change = (LinearLayout) this.findViewById(R.id.change_password_LinearLayout);
        exit = (LinearLayout) this.findViewById(R.id.exit_LinearLayout);

        // The logout request runs on a new thread for each click, since network calls may not run
        // on the main thread; results return through handler.
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        outFunction();
                    }
                }).start();
            }
        });
        but_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalCenterActivity.this, ChangePasswordActivity.class);
                // "from" set to 2 tells ChangePasswordActivity which screen opened it.
                intent.putExtra("from", 2);
                startActivity(intent);
            }
        });
        LinearLayout checkUpdate = (LinearLayout) this.findViewById(R.id.check_update_LinearLayout);

        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the permission check, which leads to the update check.
                authority();
            }
        });

    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            but_change.setEnabled(true);
            // Codes from outFunction: 1 is a server message, 5 an error number, 2 a JSON failure,
            // 3 a network failure and 7 a logout success; 0 and 6 do nothing, and any other code
            // shows a generic toast.
            switch (msg.what) {
                case 1:
                    String errMsg = msg.getData().getString("errMsg");
                    Toast.makeText(PersonalCenterActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    String errNoMsg = msg.getData().getString("errNo");
                    // The text comes from String.valueOf on an int in outFunction, so it always
                    // parses back.
                    int errNo = Integer.parseInt(errNoMsg);
                    Toast.makeText(PersonalCenterActivity.this, errorCode.errMsg(errNo), Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    break;
                case 2:
                    String errJson = msg.getData().getString("errJson");
                    Toast.makeText(PersonalCenterActivity.this, errJson, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    String errIntenet = msg.getData().getString("errIntenet");
                    Toast.makeText(PersonalCenterActivity.this, errIntenet, Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    break;
                case 7:
                    editorLogin = loginInfo.edit();
                    // commit writes synchronously and clear removes every loginInfo entry,
                    // including the cookie.
                    editorLogin.clear().commit();
                    Intent service = new Intent(PersonalCenterActivity.this, keepPush.class);
                    stopService(service);
                    Intent intent = new Intent(PersonalCenterActivity.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    // noAuto set to 1 is handed to LoginActivity together with the launch.
                    bundle.putInt("noAuto", 1);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // This screen finishes before CustomApplication.noBack is called with the new
                    // LoginActivity instance.
                    finish();
                    CustomApplication.noBack(new LoginActivity());
                    break;
                default:
                    Toast.makeText(PersonalCenterActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Storage write access is the one permission needed before an update can be downloaded.
     */
    static final String[] PERMISSIONS = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE};
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PermissionsActivity always finishes with RESULT_OK, so the real outcome is in the extra.
        if(resultCode == RESULT_OK){
            switch(requestCode){
                case requestCodeNum:
                    SoftUpdate sUpdate;
                    // The extra defaults to -3 when absent; only -2, meaning all granted, starts
                    // the update, and any other value shows the no-storage toast.
                    int returnedData = data.getIntExtra("data_return",-3);
                    if(returnedData == -2){
                        // The static flag is set before each SoftUpdate is built, in all three
                        // places that start an update.
                        SoftUpdate.showText = 1;
                        sUpdate = new SoftUpdate(this);
                        sUpdate.checkUpdate();
                    }else {
                        Toast.makeText(this, "没有SD卡权限无法下载更新。",Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Below API 23 permissions are granted at install, so the update starts at once. From API 23
     * up it starts only if nothing is missing; otherwise PermissionsActivity runs, and the update
     * continues in onActivityResult.
     */
    private void authority(){
        SoftUpdate sUpdate;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker mPermissionsChecker = new PermissionsChecker(this);
            ArrayList<String> LackPermissionList=mPermissionsChecker.lacksPermissions(PERMISSIONS);
            if(!LackPermissionList.isEmpty()){
                Intent intent=new Intent(this,PermissionsActivity.class);
                intent.putExtra("lackPermissionList", LackPermissionList);
                startActivityForResult(intent,requestCodeNum);
            }else{
                SoftUpdate.showText = 1;
                sUpdate = new SoftUpdate(this);
                sUpdate.checkUpdate();
            }
        } else {
            SoftUpdate.showText = 1;
            sUpdate = new SoftUpdate(this);
            sUpdate.checkUpdate();
        }
    }

    /**
     * Runs on a worker thread and posts a=1 with the saved cookie. result[0] holds the status and
     * result[1] the body, and each outcome becomes a handler message.
     */
    public void outFunction() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", "1");
        String[] result = HttpUtils.loginByPost(serverLoginOut, params, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                // The body passes through JsonTools.noBOM before it is parsed.
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);

                // A missing or non-numeric errno throws JSONException, which leads to message 2.
                int errno = jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg = new Message();
                    // optString yields an empty string when errMsg is absent; for example
                    // {"errno":3} becomes message 5 with errNo "3".
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    } else {
                        msg.what = 5;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {

                    Message msg = new Message();
                    // errno 0 means the server accepted the logout, and message 7 finishes it
                    // locally.
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                // The toast text joins the exception text with the raw body.
                bundleErr.putString("errJson", e.toString() + result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        } else {
            Message msg = new Message();
            msg.what = 3;
            // A fixed user-facing text is used, as no server reply is available.
            bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }
}
