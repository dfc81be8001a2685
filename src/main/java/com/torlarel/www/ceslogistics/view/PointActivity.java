/*
 * Lets the user reorder the pickup or delivery stops of one dispatch by dragging list rows, then
 * submits that order and opens the stop detail screen. onCreate reads dispatchId and step from the
 * intent, chooses pickup mode (type 10) or delivery mode (type 20), and starts a background thread
 * that fetches the stops. That thread fills list, cidText, sealNoText and needNum, then posts
 * what=7 to handler, which binds the adapter, the drag listener and the next button on the UI
 * thread. Pressing next fills taskIdByIndex from the current row order and starts a second thread
 * that posts it; success posts what=8, which opens ShowPointActivity. Failures from either thread
 * arrive as what 0 to 3, with details in the shared bundleErr.
 */
package com.torlarel.www.ceslogistics.view;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.CanDragListView;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyAdspter;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * 定义控件
     */
    private LinearLayout reLinearLayout;
    private CanDragListView listView = null;
    private MyAdspter mAdapter = null;
    private Button next;

    private EditText cid;
    private EditText sealNo;
    private ImageView image;

    private String changePoinUrlPath;
    private String strPoinUrlPath;

    private String cookie;
    private SharedPreferences loginInfo;
    private SharedPreferences.Editor editorLogin;

    private String dispatchId;
    /**
     * 10 selects pickup mode and 20 delivery mode; onCreate overwrites it from the intent's step,
     * it is sent as the type parameter of both requests, and it decides which JSON fields getData
     * reads.
     */
    private int type = 10;
    private int step;
    private String cidText;
    private String sealNoText;
    /**
     * Set to 1 by getPointFuntion only in pickup mode for truck types 150, 160, 170, 180 or 200;
     * then the container and seal fields are shown, must be filled before submitting, and are sent
     * with the order.
     */
    private int needNum = 0;

    /**
     * Sequence number of the first row shown: getData resets it to 1 and adds one for every item
     * it skips, so four items of which two are skipped leave it at 3.
     */
    private int MapIndexInt;
    /**
     * Empty until the next button is pressed; then the string form of MapIndexInt, which is the
     * key of the first row in taskIdByIndex.
     */
    private String MapIndex = "";
    /**
     * Maps a sequence key to a taskId in dragged order; insertion order keeps the keys ascending
     * when Gson serializes it, and pressing next again with the same rows overwrites the same
     * keys.
     */
    private LinkedHashMap<String, String> taskIdByIndex;
    /**
     * Rows built by getData on the fetch thread; after what=7 they are read and reordered only on
     * the UI thread.
     */
    private List<Map<String, Object>> list;
    private List<Map<String, Object>> listRe;
    private List<String> listGo;

    private ListView listViewRe;
    private Gson gson = new Gson();
    private String upName;

    /** 获取地点列表线程*/
    Runnable getPointInfo= new Runnable(){
        @Override
        public void run() {
            // Runs on a plain thread started at the end of onCreate, so its results reach the
            // views only through handler messages.
            getPointFuntion();
        }
    };

    /**
     * 提交地点排序线程
     */
    Runnable changePointInfo= new Runnable(){
        @Override
        public void run() {
            // Started by the next button once the rows are ordered and any required numbers are
            // filled.
            changePointFuntion();
        }
    };

    /**错误消息传递*/
    Bundle bundleErr = new Bundle();
    /**
     * 处理后台线程返回的消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Re-enables next on every reply, because the click handler disables it while a submit
            // is in flight; this also runs after the first fetch, before any click listener is
            // set.
            next.setEnabled(true);
            switch (msg.what) {
                case 0:
                    //物流业务错误
                    if(Integer.parseInt(msg.getData().getString("errNo")) == 1){
                        // errNo 1 clears all of loginInfo, including the saved cookie, and returns
                        // to LoginActivity with noAuto set to 1.
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();

                        Intent intent = new Intent(PointActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();

                        CustomApplication.noBack(new LoginActivity());
                    }
                    else if(Integer.parseInt(msg.getData().getString("errNo")) == 100200 || Integer.parseInt(msg.getData().getString("errNo")) == 100201
                            || Integer.parseInt(msg.getData().getString("errNo")) == 100202 || Integer.parseInt(msg.getData().getString("errNo")) == 10021){
                        // These four codes show their message and then leave for MainActivityFirst
                        // instead of staying on this screen.
                        Toast.makeText(PointActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(PointActivity.this, MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                    }
                    else{
                        // Any other code only shows its mapped message, and the screen stays
                        // usable.
                        Toast.makeText(PointActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    //服务器返回错误
                    Toast.makeText(PointActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    //Json 解析出错
                    Toast.makeText(PointActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    //网络出错，服务器无法访问
                    Toast.makeText(PointActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    //显示地点列表
                    if(!TextUtils.isEmpty(cidText)){
                        // Prefills the inputs with values the server already holds; empty values
                        // leave the fields unchanged.
                        cid.setText(cidText);
                    }
                    if(!TextUtils.isEmpty(sealNoText)){
                        sealNo.setText(sealNoText);
                    }
                    // The container and seal rows stay hidden unless the truck type set needNum to
                    // 1.
                    if(needNum == 1){
                        LinearLayout l1 = (LinearLayout)findViewById(R.id.l1);
                        LinearLayout l2 = (LinearLayout)findViewById(R.id.l2);
                        l1.setVisibility(View.VISIBLE);
                        l2.setVisibility(View.VISIBLE);
                    }
                    // The adapter wraps the same list object that onChange reorders, so
                    // notifyDataSetChanged is enough to show the new order.
                    mAdapter = new MyAdspter(PointActivity.this , list , mListener, type);
                    listView.setAdapter(mAdapter);
                    listView.setOnItemClickListener(PointActivity.this);
                    listView.setOnChangeListener(new CanDragListView.OnChanageListener() {

                        @Override
                        public void onChange(int from, int to) {
                            // Moves the dragged row from index from to index to by adjacent swaps,
                            // shifting the rows between by one; for [A,B,C] with from 0 and to 2
                            // the swaps give [B,A,C] and then [B,C,A]. Equal indexes change
                            // nothing.
                            if(from < to){
                                for(int i=from; i<to; i++){
                                    Collections.swap(list, i, i+1);
                                }
                            }else if(from > to){
                                for(int i=from; i>to; i--){
                                    Collections.swap(list, i, i-1);
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                        }
                    });
                    next.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v){
                            // In pickup mode with one of the listed truck types, both fields must
                            // be filled before anything is sent.
                            if(needNum == 1 && (TextUtils.isEmpty(cid.getText().toString()) || TextUtils.isEmpty(sealNo.getText().toString()))){
                                Toast.makeText(PointActivity.this,"柜号或者封条号必须填写", Toast.LENGTH_SHORT).show();
                            }else if(list.size() > 0) {
                                // Stays disabled until handler receives the reply, so a second tap
                                // cannot start another submit.
                                next.setEnabled(false);
                                MapIndex = String.valueOf(MapIndexInt);
                                int i = 0;
                                for (Map<String, Object> tmp : list) {
                                    // Keys continue from MapIndexInt in the current row order:
                                    // with MapIndexInt 3 and rows B then C, the map gets 3 to B's
                                    // taskId and 4 to C's.
                                    taskIdByIndex.put(String.valueOf(MapIndexInt + i), (String) tmp.get("orderID"));
                                    i++;
                                }
                                new Thread(changePointInfo).start();
                            }
                            else{
                                // An empty list, for example when every stop was skipped by
                                // getData, submits nothing.
                                Toast.makeText(PointActivity.this,"没有地点可供排序", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    break;
                case 8:
                    //排序提交成功，跳转到地点详情
                    Intent intent = new Intent(PointActivity.this,ShowPointActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("come",6);
                    // Gives the next screen step 30 after pickup ordering and 60 after delivery
                    // ordering.
                    if(type == 10){
                        step = 30;
                    }else{
                        step = 60;
                    }
                    bundle.putInt("step",step);
                    // MapIndex names the first row of the new order, so the detail screen opens on
                    // that row's taskId.
                    if(!TextUtils.isEmpty(MapIndex)){
                        bundle.putString("taskId",taskIdByIndex.get(MapIndex));
                        bundle.putString("index",MapIndex);
                    }
                    bundle.putString("dispatchId", dispatchId);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    break;
                default:
                    Toast.makeText(PointActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private MyAdspter.MyClickListener mListener = new MyAdspter.MyClickListener(){

        @Override
        public void myOnClick(int position, View v) {
            // Shows the row position and its row map when a button inside a row is tapped.
            Toast.makeText(PointActivity.this, "listview的内部的按钮被点击了！，位置是-->"+position
                            + ",内容是-->" + list.get(position)
                    , Toast.LENGTH_SHORT).show();
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point);
        //个推初始化
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if(!on){
            PushManager.getInstance().initialize(getApplicationContext());
        }

        TextView main_title = (TextView) findViewById(R.id.main_title_point);

        CustomApplication.addActivity(this);

        //绑定控件
        listView = (CanDragListView) findViewById(R.id.point_list);

        loginInfo  = getSharedPreferences("loginInfo", Activity.MODE_PRIVATE);
        // Session cookie saved at login and sent with both requests; empty when none was saved.
        cookie  = loginInfo.getString("cookie", "");

        next = (Button)findViewById(R.id.button_point_next);
        cid = (EditText)findViewById(R.id.editText3);
        sealNo = (EditText)findViewById(R.id.editText4);

        //初始化地点排序url
        Properties properties = MyProperUtil.getProperties(getApplicationContext(),"strPoinUrlPath");
        strPoinUrlPath = properties.getProperty("strPoinUrlPath");
        changePoinUrlPath = properties.getProperty("changePoinUrlPath");

        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras; if getExtras returned null, these reads would throw.
        dispatchId = bundle.getString("dispatchId");
        step = bundle.getInt("step", 0);
        taskIdByIndex = new LinkedHashMap<String, String>();
        // Steps 5, 10, 20 and any unlisted value mean pickup ordering; only 50 means delivery.
        // upName becomes the form field under which the order is posted.
        switch (step){
            case 5:
                main_title.setText("提货地点排序");
                CustomApplication.type = 1;
                type = 10;
                upName = "pickseq";
                break;
            case 10:
                main_title.setText("提货地点排序");
                CustomApplication.type = 1;
                type = 10;
                upName = "pickseq";
                break;
            case 20:
                main_title.setText("提货地点排序");
                type = 10;
                CustomApplication.type = 1;
                upName = "pickseq";
                break;
            case 50:
                main_title.setText("送货地点排序");
                type = 20;
                CustomApplication.type = 5;
                upName = "sendseq";
                break;
            default:
                main_title.setText("提货地点排序");
                type = 10;
                CustomApplication.type = 1;
                upName = "pickseq";
                break;
        }
        if(type == 20){
            TextView txt= (TextView) findViewById(R.id.textView);
            txt.setText("请长安拖动送货信息进行排序");
        }
        // The fetch starts only after type is chosen, because getPointFuntion sends it.
        new Thread(getPointInfo).start();
    }


    private void changePointFuntion(){

        // Posts dispatchId, the order as a JSON object under upName (for example
        // {"3":"t1","4":"t2"}), the mode, and, when needNum is 1, whichever of the container and
        // seal numbers are not empty.
        Map<String,String> params = new HashMap<String,String>();
        params.put("dispatchId",dispatchId);
        params.put(upName,gson.toJson(taskIdByIndex));
        if(needNum == 1){
            if(!TextUtils.isEmpty(cid.getText().toString())){
                params.put("cid",cid.getText().toString());
            }if(!TextUtils.isEmpty(sealNo.getText().toString())){
                params.put("sealNo",sealNo.getText().toString());
            }
        }
        params.put("type",String.valueOf(type));
        String[] result;
        // result[1] holds the response body that is parsed below.
        result=HttpUtils.loginByPost(changePoinUrlPath, params, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                // A non-zero errno becomes what=1 when the reply has a non-empty errMsg, and
                // otherwise what=0 carrying the code, which handler maps through errorCode.
                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else {
                        msg.what = 0;
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }else{
                    Message msg = new Message();
                    // Success carries no data; handler builds the next screen from fields that
                    // were already set.
                    msg.what = 8;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                // JSON failures show the exception text followed by the raw body.
                bundleErr.putString("errJson", e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }

        } else {
            Message msg = new Message();
            msg.what = 3;
            // Any non-success result is reported as a communication failure with a fixed message.
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
    }

    /*是否确认退出*/
    private void dialog_show(){
        DialogInterface.OnClickListener dialogOnclicListener=new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否确认退出?");
        builder.setIcon(R.mipmap.ces_ico);
        builder.setPositiveButton("确认", dialogOnclicListener);
        builder.setNegativeButton("取消", dialogOnclicListener);
        builder.create().show();
    }
    private void getPointFuntion(){

        Map<String,String> params = new HashMap<String,String>();
        // Same GET parameters in both modes; type tells the server which mode is wanted.
        params.put("dispatchId",String.valueOf(dispatchId));
        params.put("type",String.valueOf(type));
        String[] result;
        result=HttpUtils.loginByGet(strPoinUrlPath, params, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                // trucktype is read before errno is checked. A response without it, such as an
                // error reply, reads as 0.
                int trucktype = jsonObject.optInt("trucktype");
                // Missing cid or sealNo read as empty strings, which the handler's isEmpty checks
                // skip.
                cidText = jsonObject.optString("cid");
                sealNoText = jsonObject.optString("sealNo");
                // needNum is raised only here, and only in pickup mode, so delivery mode never
                // asks for the numbers.
                if((trucktype == 150 || trucktype == 160 || trucktype == 170 || trucktype == 180 || trucktype == 200) && type == 10){
                    needNum = 1;
                }
                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else {
                        msg.what = 0;
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                }else{
                    // A successful reply must contain a data array; if it is missing, a
                    // JSONException is thrown and handled on the what=2 path.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // list is assigned before the message is sent, so handler finds it filled when
                    // it handles what=7.
                    list = getData(jsonArray);
                    Message msg = new Message();
                    msg.what = 7;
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
    /**
     * Converts the stop array into adapter rows keyed orderID, seqindex, time and dispatcher,
     * skipping items whose statusFlag is 20 in pickup mode or 50 in delivery mode. MapIndexInt is
     * reset to 1 on each call and rises by one for each skipped item.
     */
    public List<Map<String, Object>> getData(JSONArray json){
        MapIndexInt = 1;
        List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();
        for(int i = 0; i< json.length();i++){
            try {
                JSONObject item = json.getJSONObject(i);
                if(type == 10){
                    if(item.optInt("statusFlag") == 20){
                        MapIndexInt ++;
                        continue;
                    }
                }else if(type == 20) {
                    if (item.optInt("statusFlag") == 50) {
                        MapIndexInt ++;
                        continue;
                    }
                }
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("orderID",item.optString("taskId"));
                map.put("seqindex",item.optString("seqindex"));
                // time is filled only when the timestamp field is present and reads as a non-zero
                // number; optInt gives 0 for missing or non-numeric values, and then time stays
                // empty.
                if(type == 10 && item.optString("delivery_time")!="" && item.optInt("delivery_time")!= 0){
                    map.put("time",DateUtil.timet(item.getString("delivery_time")));
                }else if(type == 20 && item.optString("sgdate")!="" && item.optInt("sgdate")!= 0){
                    map.put("time",DateUtil.timet(item.getString("sgdate")));
                }else{
                    map.put("time","");
                }

                // dispatcher holds the shipper address in pickup mode and the ship-to address in
                // delivery mode, or an empty string when the field is missing.
                if(type == 10 && !TextUtils.isEmpty(item.optString("shipperadd"))){
                    map.put("dispatcher",item.getString("shipperadd"));
                }else if(type == 20 && !TextUtils.isEmpty(item.optString("shiptoadd"))){
                    map.put("dispatcher", item.getString("shiptoadd"));
                }else{
                    map.put("dispatcher","");
                }
                listTmp.add(map);
            }catch (JSONException e) {
                // A malformed entry is logged and dropped, and MapIndexInt does not advance for
                // it.
                e.printStackTrace();
            }
        }
        return listTmp;
    }
}
