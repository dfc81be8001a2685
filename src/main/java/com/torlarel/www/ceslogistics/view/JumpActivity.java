/*
 * Shows a notice dialog that cannot be cancelled, with its text built from the launching intent's
 * extras (from, msgtype, tid, basecode, ContentText). Its confirm button either returns to
 * MainActivityFirst, performs a back action, or starts a worker thread that posts to the
 * order-list URL with the stored login cookie. The worker parses the reply and sends a Message
 * whose what code (0–3 for errors, 7, 8, 9) the main-thread handler turns into a toast and a next
 * screen. That screen is ShowPointActivity or PointActivity, chosen from fields of the first
 * element of the returned data array. The data and bundleErr fields are written on the worker
 * thread before the message is sent, and read later in the handler.
 */
package com.torlarel.www.ceslogistics.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.Debug;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The from extra selects both the message and the confirm action. For from 7 and 9 a refetch
 * decides the next screen, from 8 and 11 open the main screen, and from 10 goes back. For any
 * other value, confirm only shows the progress bar and leaves the activity open.
 */
public class JumpActivity extends AppCompatActivity {

    private String cookie;
    /**
     * Set by getOrderFuntion or goPoint just before they send codes 7, 8 or 9. Handler cases 7 and
     * 9 read element 0, and those codes are only sent when the array is non-null and non-empty.
     */
    private JSONArray data;
    private String strMyOderPath;
    private ProgressBar progressBar;
    private String taskId="";
    private String text="";
    private String basecode="";
    private String ContentText="";
    /**
     * Read by showNoticeDialog, by the confirm listener and by onBackPressed, so it must be set
     * before the dialog is shown.
     */
    private int from;
    /**
     * Codes 20, 30 and 35 add text only when from is 7, while 10, 60, 70 and 130 add text for any
     * from value.
     */
    private int msgtype;
    private int needjump;//0不需要跳转，1需要跳转

    /**
     * One Bundle is shared by every error message. Each error code stores its text under its own
     * key (errNo, errMsg, errJson, errIntenet), and the handler reads the key that matches
     * msg.what.
     */
    Bundle bundleErr = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.declare_main);
        CustomApplication.addActivity(this);
        ((TextView)findViewById(R.id.main_title_declare)).setText(R.string.action_notice);
        LinearLayout declare_l = (LinearLayout) findViewById(R.id.declare_l);
        LinearLayout pass_l = (LinearLayout) findViewById(R.id.pass_l);
        ImageButton fab_declare = (ImageButton) findViewById(R.id.fab_declare);
        // The declare_main layout is reused here, with its button and both sections hidden so they
        // do not show behind the dialog.
        fab_declare.setVisibility(View.GONE);
        declare_l.setVisibility(View.GONE);
        pass_l.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar2);

        //获取serverMyOrder参数
        Properties properties = MyProperUtil.getProperties(this, "serverMyOrder");
        // The same order-list URL is posted to by both getOrderFuntion and goPoint.
        strMyOderPath = properties.getProperty("serverMyOrder");
        //获取cookie信息
        SharedPreferences sharedCookie = getSharedPreferences("loginInfo",MODE_PRIVATE);
        // An empty string is sent as the cookie when no login has stored one.
        cookie = sharedCookie.getString("cookie","");

        // The launching intent must carry extras, because bundle is dereferenced at once. from,
        // msgtype and needjump default to 0 when absent.
        Bundle bundle = getIntent().getExtras();
        from = bundle.getInt("from", 0);
        taskId = bundle.getString("tid");
        basecode = bundle.getString("basecode");
        msgtype=bundle.getInt("msgtype",0);
        needjump = bundle.getInt("needjump", 0);

        // ContentText keeps its initial "" unless the extra is present and non-empty. It is only
        // shown when from is 11.
        if (bundle.containsKey("ContentText") && !TextUtils.isEmpty(bundle.getString("ContentText"))) {
            ContentText=bundle.getString("ContentText");
        }
        showNoticeDialog();
    }

    /**
     * The order of checks decides the final text, because later steps append to or overwrite
     * earlier ones. For example, from=9, msgtype=60, tid=T1 and basecode=B2 give "任务单T1" +
     * "提货时间或地址被修改，请重新排序" + " (综合单号：B2)". msgtype 130 discards any prefix, from 10 replaces
     * everything built so far, and from 11 replaces even the basecode suffix.
     */
    private void showNoticeDialog() {

        if (from == 8) {
            text = "任务单" + taskId + "被删除";
        }
        if (from == 7){
            text="任务单" + taskId;
            if(msgtype==20){text=text+"被撤单，需要返厂退运";}
            if (msgtype == 30) { text = text + "商品被修改，需要返厂加减货"; }
            if(msgtype==35) { text=text+"漏装，需要返厂补货";}
        }
        if (from == 9){
            text="任务单" + taskId;
        }
        // These four msgtype checks run whatever from is, so they append to the prefix built
        // above, or to the empty initial text if no prefix was set.
        if (msgtype == 10) { text = text + "被撤单，请重新排序"; }
        if (msgtype == 60) { text = text + "提货时间或地址被修改，请重新排序"; }
        if (msgtype == 70) { text = text + "提货时间或地址被修改，请重新排序"; }
        if (msgtype == 130) { text = "派车单有加单，请重新排序"; }
        if (from == 10) {
            text = "任务单" + taskId + "有商品被修改";
        }
        // The basecode suffix is added after all from/msgtype text, so from 10 still gets it, but
        // from 11 loses it when its own text overwrites everything below.
        if (!TextUtils.isEmpty(basecode)){
            text = text +" (综合单号："+basecode+")";
        }

        if (from == 11){
            text= ContentText;
        }
        // Only a positive button is registered, so the default branch runs only for some other
        // which value.
        DialogInterface.OnClickListener dialogOnclicListener=new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case Dialog.BUTTON_POSITIVE:
                        // For from 7 and 9, the handler hides the progress bar again on the first
                        // line of handleMessage.
                        progressBar.setVisibility(View.VISIBLE);
                        if(from == 8){
                            Intent intent=new Intent();
                            intent.setClass(getApplicationContext(), MainActivityFirst.class);
                            startActivity(intent);
                            finish();
                        }
                        // The fetch runs on a new thread, keeping network work off the UI thread.
                        // Its result reaches the UI only through handler messages.
                        if(from == 7){
                            //重新拉取MyOrder的列表数据
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    getOrderFuntion();
                                }
                            }).start();
                        }
                        if (from == 9){
                            //重新拉取列表数据后跳转到Point界面
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    goPoint();
                                }
                            }).start();
                        }
                        if (from == 10){
                            // This calls the overridden onBackPressed, which for from 10 performs
                            // the default back action.
                            onBackPressed();
                        }

                        if (from == 11) {
                            Intent intent = new Intent();
                            intent.setClass(getApplicationContext(), MainActivityFirst.class);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    default:
                        progressBar.setVisibility(View.VISIBLE);
                        Intent intent=new Intent();
                        intent.setClass(getApplicationContext(), MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(text);
        builder.setCancelable(false);//返回键不关闭对话框，只能用回调函数中的按钮
        builder.setIcon(R.mipmap.ces_ico);//图标
        builder.setPositiveButton("确认", dialogOnclicListener);//确认按钮
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    //重新拉取MyOrder的列表数据
    private void getOrderFuntion() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", "a");

        String[] result =HttpUtils.loginByPost(strMyOderPath, params, "utf-8", cookie);
        if (result[0]=="success"){
            try {
                result[1]= JsonTools.noBOM(result[1]);
                result[1]= JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                // getInt throws JSONException when errno is missing or not numeric, which sends
                // the reply to the code 2 branch.
                int errno=jsonObject.getInt("errno");
                if (errno!=0){
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg=jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                    else {
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }
                else {
                    // The array is stored in the field before sending, because the handler reads
                    // it later on the main thread.
                    data=jsonObject.optJSONArray("data");
                    if (data==null||data.length()==0){
                        Message msg = new Message();
                        msg.what = 8;
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                // The toast text carries the exception text followed by the raw reply.
                bundleErr.putString("errJson",e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else{
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    //重新拉取列表数据后跳转到Point界面
    private void goPoint() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("a", "a");

        String[] result =HttpUtils.loginByPost(strMyOderPath, params, "utf-8", cookie);
        if (result[0]=="success"){
            try {
                result[1]= JsonTools.noBOM(result[1]);
                result[1]= JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno=jsonObject.getInt("errno");
                if (errno!=0){
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg=jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                    else {
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }
                else {
                    data=jsonObject.optJSONArray("data");
                    if (data==null||data.length()==0){
                        Message msg = new Message();
                        msg.what = 8;
                        handler.sendMessage(msg);
                    }
                    else {
                        Message msg = new Message();
                        msg.what = 9;
                        handler.sendMessage(msg);
                    }
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson",e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else{
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor during activity construction, so messages run on
     * the main thread's looper. Every code first hides the progress bar. Codes 0–3 and 8 toast and
     * return to MainActivityFirst, while codes 7 and 9 read data element 0.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            progressBar.setVisibility(View.GONE);
            switch (msg.what){
                case 0:
                    Toast.makeText(JumpActivity.this, msg.getData().getString("errNo"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
                    finish();
                    break;
                case 1:
                    Toast.makeText(JumpActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
                    finish();
                    break;
                case 2:
                    Toast.makeText(JumpActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
                    finish();
                    break;
                case 3:
                    Toast.makeText(JumpActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
                    finish();
                    break;
                case 7:
                    // After onBackPressed nothing else is started.
                    if ((data.optJSONObject(0).optInt("servetypes")==70)&&(CustomApplication.type>4)){
                        onBackPressed();
                        finish();
                        break;
                    }
                    String nextbackTask = data.optJSONObject(0).optString("nextbackTask");
                    String dispatchId = data.optJSONObject(0).optString("dispatchId");
                    // Routing by step only happens when type is 1 to 7. Otherwise nothing is
                    // started and the activity stays open with the dialog dismissed.
                    if (CustomApplication.type>0 && CustomApplication.type<=7) {
                        int step=data.optJSONObject(0).optInt("step");
                        // Steps 20, 30, 35, 40, 50, 60 and 65 are forwarded unchanged, so step 40
                        // becomes intentFunction(40, ...). Any step not listed starts nothing.
                        switch (step){
                            case 20:
                                intentFunction(20,nextbackTask,dispatchId);
                                break;
                            case 30:
                                intentFunction(30,nextbackTask,dispatchId);
                                break;
                            case 35:
                                intentFunction(35,nextbackTask,dispatchId);
                                break;
                            case 40:
                                intentFunction(40,nextbackTask,dispatchId);
                                break;
                            case 50:
                                intentFunction(50,nextbackTask,dispatchId);
                                break;
                            case 60:
                                intentFunction(60,nextbackTask,dispatchId);
                                break;
                            case 65:
                                intentFunction(65,nextbackTask,dispatchId);
                                break;
                            case 90:
                                // Steps 90 and 95 call setBack(1) even when needjump is 0, in
                                // which case no screen is started and this activity remains.
                                CustomApplication.setBack(1);
                                if (needjump==1) {
                                    intentFunction(90, nextbackTask, dispatchId);
                                }
                                else {
                                    Debug.show("55555555555555555");
                                }
                                break;
                            case 95:
                                CustomApplication.setBack(1);
                                if (needjump == 1) {
                                    intentFunction(95, nextbackTask, dispatchId);
                                }
                                break;
                        }
                    }
                    break;
                case 8:
                    // Code 8 means the reply had no order data. The toast tells the user the
                    // dispatch is finished and the app returns to the main screen.
                    Toast.makeText(JumpActivity.this,"派车单已经完成",Toast.LENGTH_LONG).show();
                    startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
                    finish();
                    break;
                case 9:
                    // Uses the same servetypes 70 / type check as code 7. For from 9 this leads to
                    // MainActivityFirst.
                    if ((data.optJSONObject(0).optInt("servetypes")==70)&&(CustomApplication.type>4)){
                        onBackPressed();
                        finish();
                        break;
                    }
                    // optInt gives 0 when taskcount is missing, so a missing count is treated as a
                    // terminated dispatch and the app returns to the main screen.
                    int taskcount = data.optJSONObject(0).optInt("taskcount");
                    if(taskcount==0){
                        Intent intent=new Intent();
                        intent.setClass(getApplicationContext(), MainActivityFirst.class);
                        startActivity(intent);
                        Toast.makeText(JumpActivity.this,"派车单被终止",Toast.LENGTH_SHORT).show();
                        MainActivityFirst mainActivity=new MainActivityFirst();
                        CustomApplication.noBack(mainActivity);
                        finish();
                    }
                    else{
                        Intent intent=new Intent();
                        intent.setClass(getApplicationContext(), PointActivity.class);

                        Bundle bundle=new Bundle();
                        bundle.putString("dispatchId", data.optJSONObject(0).optString("dispatchId"));
                        // The step passed on is reduced to two values: anything above 45 becomes
                        // 50 and the rest becomes 20. For example, 46 gives 50, 45 gives 20, and a
                        // missing step (0) gives 20.
                        if(data.optJSONObject(0).optInt("step")>45) {
                            bundle.putInt("step", 50);
                        }
                        else{
                            bundle.putInt("step", 20);
                        }
                        intent.putExtras(bundle);
                        startActivity(intent);
                        PointActivity pointActivity=new PointActivity();
                        MainActivityFirst mainActivity=new MainActivityFirst();
                        CustomApplication.noBack(mainActivity,pointActivity);
                        finish();
                    }
                    break;
                default:
                    // Unknown codes only toast. The activity is neither finished nor redirected.
                    Toast.makeText(JumpActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens ShowPointActivity with come=2, the given step and the dispatchId, then finishes this
     * activity. optString yields "" for a missing nextbackTask, so in that case the backTask key
     * is left out of the extras.
     */
    private void intentFunction(int step,String nextbackTask,String dispatchId) {
        Intent intent = new Intent(this, ShowPointActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("come", 2);
        bundle.putInt("step", step);
        if (!TextUtils.isEmpty(nextbackTask)) {
            bundle.putString("backTask", nextbackTask);
        }
        bundle.putString("dispatchId", dispatchId);
        intent.putExtras(bundle);
        startActivity(intent);
        ShowPointActivity showPointActivity = new ShowPointActivity();
        MainActivityFirst mainActivity = new MainActivityFirst();
        CustomApplication.noBack(showPointActivity, mainActivity);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (from==10){
            super.onBackPressed();
        }
        else{
            startActivity(new Intent(JumpActivity.this, MainActivityFirst.class));
            finish();
        }
    }
}
