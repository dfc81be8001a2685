/*
 * Shows one leg of a delivery task (pickup, delivery or return), loads its details from the server
 * and reports arrival at the stop. onCreate reads the saved cookie, four request URLs from a
 * properties resource and the intent extras, then derives type from step. It starts a background
 * thread for getTaskFuntion, which stores the JSON details in data and sends message 7 to the
 * handler; the handler fills the views and only then enables navigation. The arrival button runs
 * finishTaskFuntion on another thread, which on success opens PickUpImgActivity with the next
 * step. Every failure from either thread reaches the handler as a message code from 0 to 3 in the
 * shared bundleErr. A non-empty backTask switches both requests to the back-task URLs and the
 * taskId parameter.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.Debug;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPointActivity extends AppCompatActivity{
    private TextView pick_text_show;
    private TextView orderID;
    private TextView titleCount;
    private TextView banshu;
    private TextView time;
    private TextView company;
    private TextView point;
    private TextView people;
    private ImageView img;
    private Button reach;
    private Button point_nav;
    /**
     * Starts empty; together with backTask it decides in onCreate whether details are fetched at
     * all.
     */
    private String taskIndex = "";
    /**
     * Read from the extras with a default of 0. Any value other than 30 or 60, including that
     * default, takes the return branch in onCreate.
     */
    private int step;
    /**
     * Either 10 or 20. It is sent as the "type" request parameter, and it chooses between the
     * loading and unloading fields and the next step numbers.
     */
    private int type;
    private SharedPreferences loginInfo;
    private String cookie;
    private TextView  row;
    private TextView needHand;
    private TextView needHandText;
    private String showPointUrlPath;
    private String arrivePointUrlPath;
    private String showBackPointUrlPath;
    private String arriveBackPointUrlPath;
    /**
     * Written by the background fetch and read by the handler and the click listeners. It stays
     * null until a fetch returns errno 0.
     */
    private JSONObject data;
    /**
     * Starts as the extra, is replaced by the fetched taskId or taskIds in message 7, and is
     * handed to PickUpImgActivity.
     */
    private String taskIdText;
    public ImageButton fab;
    /**
     * Stays empty unless the extra holds text; any non-empty value selects the back-task URLs and
     * parameter names.
     */
    public String backTask = "";
    /**
     * Checked only on Android M and later, before the map screen opens.
     */
    static final String[] PERMISSIONS = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    /**
     * Request code for PermissionsActivity; onActivityResult reacts only to this code.
     */
    final static int requestCodeNum = 3;
    private  String dispatchId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_point_main);
        CustomApplication.addActivity(this);
        // Push is initialized only when it isn't already on, so reopening this screen doesn't
        // initialize it again.
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if (!on) {
            PushManager.getInstance().initialize(getApplicationContext());
        }
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Empty when no login has been saved; it is sent with every request made here.
        cookie = loginInfo.getString("cookie", "");       //设置cookie
        // All four URLs come from the single properties resource loaded here.
        Properties properties = MyProperUtil.getProperties(getApplicationContext(), "showPointUrlPath");
        showPointUrlPath = properties.getProperty("showPointUrlPath");
        arrivePointUrlPath = properties.getProperty("arrivePointUrlPath");
        showBackPointUrlPath = properties.getProperty("showBackPointUrlPath");
        arriveBackPointUrlPath = properties.getProperty("arriveBackPointUrlPath");
        Bundle bundle = this.getIntent().getExtras();
        taskIndex = bundle.getString("index");
        taskIdText = bundle.getString("taskId");
        if(bundle.containsKey("backTask") && !TextUtils.isEmpty(bundle.getString("backTask"))){
            backTask = bundle.getString("backTask");
        }
        // For example, step 95 matches neither 30 nor 60 below, so it is treated as a return trip
        // with type 10.
        step = bundle.getInt("step",0);
        dispatchId = bundle.getString("dispatchId");
        pick_text_show = (TextView)findViewById(R.id.pick_text_show);
        orderID = (TextView)findViewById(R.id.textView37);
        titleCount= (TextView)findViewById(R.id.textView39);   //任务数量
        banshu = (TextView)findViewById(R.id.textView41);   //板数
        time = (TextView)findViewById(R.id.textView43);   //时间
        company= (TextView)findViewById(R.id.textView45);  //公司名称
        point = (TextView)findViewById(R.id.textView47);   //公司地址
        people = (TextView)findViewById(R.id.textView49);   //联系人
        img = (ImageView)findViewById(R.id.pick_img_show);
        TextView main_title = (TextView)findViewById(R.id.main_title_show_point);
        reach = (Button)findViewById(R.id.point_reach);
        point_nav = (Button)findViewById(R.id.point_nav);
        // Stays disabled until message 7 has filled data, because goMap reads the address from it.
        point_nav.setEnabled(false);
        row = (TextView)findViewById(R.id.show_point_row);   //寻然点击
        needHand = (TextView)findViewById(R.id.textView52);
        needHandText = (TextView)findViewById(R.id.textView53);   //需要手动上下货
        // Step 30 gives type 10 and global type 2, and it also records taskIndex globally. Step 60
        // gives type 20 and global type 6. Anything else gives type 10 and global type -2, and it
        // hides the row that leads to PointActivity.
        if(step == 30){
            img.setBackgroundResource(R.mipmap.pick);
            CustomApplication.taskIdIndex =  taskIndex;
            type = 10;
            CustomApplication.type = 2;
            needHand.setText("是否需要装货：");
            main_title.setText("前往提货地点");
        }else if(step == 60){
            img.setBackgroundResource(R.mipmap.take);
            CustomApplication.type = 6;
            type = 20;
            needHand.setText("是否需要卸货：");
            main_title.setText("前往送货地点");
        }else{
            type = 10;
            needHand.setText("是否需要装货：");
            CustomApplication.type = -2;
            main_title.setText("返厂");
            row.setVisibility(View.GONE);
        }
        // With neither an index nor a back task there is nothing to request, so the detail block
        // is hidden, no thread starts and navigation stays disabled.
        if(TextUtils.isEmpty(taskIndex) && TextUtils.isEmpty(backTask)){
            LinearLayout show_point_l = (LinearLayout)findViewById(R.id.show_point_l);
            show_point_l.setVisibility(View.GONE);
        }else{
            // The request runs off the main thread; its outcome returns only through the handler.
            new Thread(getTaskInfo).start();  //获取当前信息
        }
        //点击其他显示信息
        fab = (ImageButton) findViewById(R.id.fab_show_point);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShowPointActivity.this, EventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("come", 2);
                bundle.putInt("step",step);
                bundle.putInt("from", 2);
                bundle.putString("index",taskIndex);
                // backTask is forwarded only when set, so the receiving screen sees no key at all
                // for a normal task.
                if(!TextUtils.isEmpty(backTask)){
                    bundle.putString("backTask",backTask);
                }else{
                    Debug.show("空");
                }
                bundle.putString("dispatchId",dispatchId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        //前往导航
        point_nav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authority();
            }
        });
        reach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A global flag of 1 blocks arrival entirely, and the request is never sent.
                if(CustomApplication.canNot == 1){
                    Toast.makeText(ShowPointActivity.this,"无法继续执行，请等待换车",Toast.LENGTH_LONG).show();
                }else{
                    // The button is disabled before the thread starts so a second tap can't post
                    // again. The handler re-enables it on any error, and on success this screen
                    // finishes.
                    reach.setEnabled(false);
                    new Thread(taskOver).start();   //到达目的地
                }
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //到打开点页面
                // data is null until the details have arrived; the address is then empty.
                String pointTo = data == null ? "" : data.optString("companyaddr");
                Intent intent = new Intent(ShowPointActivity.this, PointActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("index",taskIndex);
                // Type 10 opens the point screen at step 20 and type 20 at step 50. This screen
                // finishes, so the back key doesn't return here.
                int stepPoint ;
                if(type == 10){
                    stepPoint = 20;
                }else{
                    stepPoint = 50;
                }
                bundle.putString("point",pointTo);
                bundle.putInt("step",stepPoint);
                bundle.putString("dispatchId",dispatchId);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Below Android M the permissions were granted at install, so the map opens at once. Otherwise
     * any missing permissions go to PermissionsActivity, and its answer comes back through
     * onActivityResult.
     */
    private void authority(){
        if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.M) {
            PermissionsChecker mPermissionsChecker = new PermissionsChecker(ShowPointActivity.this);
            ArrayList<String> list =  mPermissionsChecker.lacksPermissions(PERMISSIONS);
            if(!list.isEmpty()){
                Intent intent = new Intent(ShowPointActivity.this, PermissionsActivity.class);
                intent.putExtra("lackPermissionList", list);   //缺失的权限
                startActivityForResult(intent, requestCodeNum);  //返回请求码
            }else{
                goMap();
            }
        }else{
            goMap();
        }
    }

    /**
     * Reads the address from data, so it relies on message 7 having run first. From the button
     * that is guaranteed, since point_nav is enabled only there.
     */
    private void goMap(){
        String pointTo = data.optString("companyaddr");
        Intent intent = new Intent(ShowPointActivity.this, AmapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("point",pointTo);
        bundle.putInt("step",step);
        if(!TextUtils.isEmpty(backTask)){
            bundle.putString("backTask",backTask);
        }
        bundle.putString("dispatchId",dispatchId);
        bundle.putString("index",taskIndex);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    //完成任务post

    Runnable taskOver = new Runnable() {
        @Override
        public void run() {
            finishTaskFuntion();
        }
    };

    /**
     * Wraps the detail fetch for the thread started in onCreate.
     */
    Runnable getTaskInfo = new Runnable() {
        @Override
        public void run() {
            getTaskFuntion();
        }
    };

    /**
     * Posts the arrival for either a back task (taskId to arriveBackPointUrlPath) or a normal task
     * (taskIndex to arrivePointUrlPath). On errno 0 it moves straight to the photo screen; every
     * other outcome goes to the handler.
     */
    private void finishTaskFuntion(){

        int errno;
        //设置post参数
        Map<String,String> params=new HashMap<String ,String>();
        params.put("type",String.valueOf(type));
        // When the dispatchId extra was absent, String.valueOf turns null into the text "null",
        // which is what the server receives.
        params.put("dispatchId",String.valueOf(dispatchId));
        String[] result;
        if(!TextUtils.isEmpty(backTask)){
            params.put("taskId",backTask);
            result = HttpUtils.loginByPost(arriveBackPointUrlPath, params, "UTF-8", cookie);
        }else{
            params.put("taskIndex",taskIndex);
            result = HttpUtils.loginByPost(arrivePointUrlPath, params, "UTF-8", cookie);
        }
        // result[0] is the transport outcome and result[1] the body. Anything but the success
        // marker is reported as a network failure with code 3.
        if(  result[0] == "success"){
            try {
                // The body is passed through JsonTools.noBOM before parsing.
                result[1]= JsonTools.noBOM(result[1]);
                result[1]= JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                // getInt throws when errno is missing or not a number, which lands in the catch
                // with code 2.
                errno = jsonObject.getInt("errno");
                if(errno != 0){
                    Message msg = new Message();
                    // A non-empty server message is shown as is with code 1. Otherwise the numeric
                    // errno goes out with code 0 so the handler can map it.
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg",errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what = 0;   //向handler传值错误参数
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);  //返回错误
                    }
                }else{
                    //完成
                    Intent intent = new Intent(ShowPointActivity.this,PickUpImgActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("index",taskIndex);   //任务id
                    int newStep ;
                    // Type 10 moves to step 35 and type 20 to step 65.
                    if(type == 10){
                        newStep = 35;
                    }else{
                        newStep = 65;
                    }
                    // Steps 90 and 95 always continue at 95. For example, a return trip at step 90
                    // has type 10 and first gets 35, which is then replaced by 95.
                    if(step == 95 || step == 90){
                        newStep = 95;
                    }
                    if(!TextUtils.isEmpty(backTask)){
                        bundle.putString("backTask",backTask);
                    }
                    // data is the object stored by the earlier fetch, or null when it failed or never
                    // ran. The address here is the same companyaddr that goMap navigates to.
                    String pointTo = data == null ? "" : data.optString("companyaddr");       //显示目标地址
                    // Only the two addresses listed here set "two" to 1; every other address,
                    // including the empty one used when data is null, sets 0.
                    if(pointTo.equals("大浪仓库") || pointTo.equals("落马洲仓")){
                        bundle.putInt("two",1);    //判断两次任务
                    }else{
                        bundle.putInt("two",0);
                    }
                    bundle.putString("taskIdText",taskIdText);    //传送任务单号，上传使用
                    bundle.putInt("step",newStep);    //下一次步骤
                    bundle.putString("dispatchId",dispatchId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;  //向handler传值json错误参数
                // The shown text joins the exception message and the raw body.
                bundleErr.putString("errJson",e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);  //返回错误
            }
        }else{
            Message msg = new Message();
            msg.what = 3;  //向handler传值网络错误参数
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);  //返回错误
        }
    }

    /**
     * Mirrors finishTaskFuntion but uses GET and the show URLs. On success it keeps the "data"
     * object for the handler instead of leaving the screen.
     */
    private void getTaskFuntion(){
        int errno;
        //设置参数
        Map<String,String> params=new HashMap<String ,String>();
        params.put("type",String.valueOf(type));
        params.put("dispatchId",String.valueOf(dispatchId));
        String[] result;
        if(!TextUtils.isEmpty(backTask)){
            params.put("taskId",backTask);
            result = HttpUtils.loginByGet(showBackPointUrlPath,params,"UTF-8",cookie);
        }else{
            params.put("taskIndex",taskIndex);
            result = HttpUtils.loginByGet(showPointUrlPath,params,"UTF-8",cookie);
        }
        if(  result[0] == "success"){
            try {
                result[1]= JsonTools.noBOM(result[1]);
                result[1]= JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                errno = jsonObject.getInt("errno");
                if(errno != 0){  //判断是否有错误信息
                    Message msg = new Message();
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg",errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what = 0;   //向handler传值错误参数
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);  //返回错误
                    }
                }else{
                    // getJSONObject throws when "data" is missing, so the screen shows the JSON
                    // error (code 2) and data stays as it was.
                    data = jsonObject.getJSONObject("data");  //储存信息
                    Message msg = new Message();
                    // Code 7 carries no bundle; the handler reads the field data directly.
                    msg.what = 7;
                    handler.sendMessage(msg);   //返回数据
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;  //向handler传值json错误参数
                bundleErr.putString("errJson",e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);  //返回错误
            }
        }else{
            Message msg = new Message();
            msg.what = 3;  //向handler传值网络错误参数
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);  //返回错误
        }
    }

    /**
     * One Bundle is shared by both worker threads and reused for every error message. Keys put
     * there by earlier messages remain in it.
     */
    Bundle bundleErr = new Bundle();
    /**
     * Created with the no-argument constructor during construction on the main thread, so messages
     * from the worker threads are handled on the main thread, where views may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This handler is the only place that re-enables the arrival button. It runs for every
            // error message, so a failed arrival post lets the driver tap again; the data load
            // leaves it as it is, so an arrival under way can't be posted twice.
            if (msg.what != 7) {
                reach.setEnabled(true);
            }
            switch (msg.what) {
                // errno 1 clears the saved login and opens LoginActivity with noAuto set to 1. The
                // four listed codes show their text and return to MainActivityFirst. Any other
                // code only shows the text from errorCode.errMsg.
                case 0:
                    if(Integer.parseInt(msg.getData().getString("errNo")) == 1){
                        SharedPreferences.Editor editorLogin = loginInfo.edit();   //获取编辑器
                        editorLogin.clear().commit();
                        Intent intent = new Intent(ShowPointActivity.this,LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto",1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        ShowPointActivity.this.finish();
                        CustomApplication.noBack(new LoginActivity());
                    }else if(Integer.parseInt(msg.getData().getString("errNo")) == 100200 || Integer.parseInt(msg.getData().getString("errNo")) == 100201 || Integer.parseInt(msg.getData().getString("errNo")) == 100202||Integer.parseInt(msg.getData().getString("errNo")) == 10021){
                        Toast.makeText(ShowPointActivity.this,errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(ShowPointActivity.this,MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                    }else{
                        Toast.makeText(ShowPointActivity.this,errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    Toast.makeText(ShowPointActivity.this,msg.getData().getString("errMsg"),Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(ShowPointActivity.this,msg.getData().getString("errJson"),Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(ShowPointActivity.this,msg.getData().getString("errIntenet"),Toast.LENGTH_SHORT).show();
                    break;
                // Back tasks and normal tasks use different key names for the same views: shipper,
                // shipperadd, shipLinkman, shipTel, odate, taskId and basecode against company,
                // companyaddr, linkman, linkmantel, time, taskIds and basecodes.
                case 7:
                    //填写数据
                    if(type == 10){
                        needHandText.setText(getNeedText(data.optInt("loading")));
                    }else{
                        needHandText.setText(getNeedText(data.optInt("unloading")));
                    }
                    titleCount.setText(data.optString("qty"));
                    banshu.setText(data.optString("platenum"));
                    if(!TextUtils.isEmpty(backTask)){
                        company.setText(data.optString("shipper"));
                        point.setText(data.optString("shipperadd"));
                        people.setText(data.optString("shipLinkman") +"(" +data.optString("shipTel")+")");
                        // The date is formatted only when optInt reads it as a non-zero number; a
                        // missing, zero or non-numeric value leaves the field blank.
                        if(data.optString("odate") != ""&& data.optInt("odate") != 0 ){
                            time.setText(DateUtil.timet(data.optString("odate")));
                        }else{
                            time.setText("");
                        }
                        pick_text_show.setText(data.optString("taskId"));
                        // Replaces the task number from the extras with the fetched one, which the
                        // arrival step later forwards.
                        taskIdText = data.optString("taskId");
                        orderID.setText(data.optString("basecode"));
                        point_nav.setEnabled(true);
                    }else{
                        company.setText(data.optString("company"));
                        point.setText(data.optString("companyaddr"));
                        people.setText(data.optString("linkman")+"(" +data.optString("linkmantel")+")");
                        if(data.optString("time") != ""&& data.optInt("time") != 0 ){
                            time.setText(DateUtil.timet(data.optString("time")));
                        }else{
                            time.setText("");
                        }
                        pick_text_show.setText(data.optString("taskIds"));
                        taskIdText = data.optString("taskIds");
                        orderID.setText(data.optString("basecodes"));
                        point_nav.setEnabled(true);
                    }
                    try {
                        // changeindex lists the fields whose values changed, and each one turns
                        // its view red. For example, ["qty","sgdate"] with type 20 reddens the
                        // count and the time, while with type 10 only the count turns red. A
                        // missing array throws, is printed and leaves every colour unchanged.
                        JSONArray changeindex = data.getJSONArray("changeindex");
                        if(changeindex.length() > 0){
                            //如果需要改变颜色
                            for(int i = 0 ; i <  changeindex.length() ; i++){
                                String item =  changeindex.getString(i);
                                if(item.equals("platenum")){
                                    banshu.setTextColor(Color.RED);
                                }
                                if(item.equals("qty")){
                                    titleCount.setTextColor(Color.RED);
                                }
                                if(type == 10){
                                    if(item.equals("delivery_time")){
                                        time.setTextColor(Color.RED);
                                    }
                                    if(item.equals("shipperadd")){
                                        point.setTextColor(Color.RED);
                                    }
                                }
                                if(type == 20){
                                    if(item.equals("sgdate")){
                                        time.setTextColor(Color.RED);
                                    }
                                    if(item.equals("shiptoadd")){
                                        point.setTextColor(Color.RED);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
                // Code 8 is accepted without doing anything, so it doesn't fall through to the
                // unknown-error toast.
                case 8:
                    break;
                default:
                    Toast.makeText(ShowPointActivity.this,"未知错误",Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    //判断是否需要装卸货
    private String getNeedText(int i){
        String str = "";
        if( i == 1 && type == 10){
            str = "需要装货";
        }
        if( i == 1 && type == 20){
            str = "需要卸货";
        }
        if( i == 0){
            str = "不需要\n";
        }
        return str;
    }

    // 返回应用的权限回调方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results, and any other request code, are ignored, so the map simply
        // doesn't open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case requestCodeNum:
                    // The default of -3 applies when the extra is absent. Only -2 or 1 opens the
                    // map; every other value shows the location-permission toast.
                    int returnedData = data.getIntExtra("data_return", -3);
                    if(returnedData == -2 || returnedData == 1){
                        goMap();
                    }else{
                        Toast.makeText(this,"没有授予定位权限无法继续。",Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }
}
