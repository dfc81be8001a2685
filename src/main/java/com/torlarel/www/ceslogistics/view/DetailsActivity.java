/*
 * Shows one dispatch order's details as a list and lets the driver start the order. onCreate reads
 * the session cookie, both server URLs and the intent's come and dispatchId, then fetches the
 * order on a worker thread. getOrderFuntion turns the response into rows via getData and sends
 * what=7 to the main-thread handler, which attaches the adapter. The adapter reports button taps
 * to click, which either dials the operator or posts the state change through changeOrderFuntion,
 * whose success (what=8) opens the next screen chosen by step. The list, step, tel and data fields
 * are written on the worker thread and read later on the main thread.
 */
package com.torlarel.www.ceslogistics.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.Debug;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyAdspterDetail;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's Callback so buttons inside list rows call back into click with their
 * tag.
 */
public class DetailsActivity extends AppCompatActivity implements MyAdspterDetail.Callback
{

    private ListView listView = null;
    private List<Map<String, Object>> list;
    private MyAdspterDetail mAdspter;
    private ImageButton backButton;
    /**
     * come is the entry mode from the intent, and only 1 allows the execute row; step is the
     * order's step from the last parsed response.
     */
    private int come,step;
    private SharedPreferences loginInfo;
    /**
     * cookie goes with every request; tel holds the operator's phone for the dial button.
     */
    private String cookie,dispatchId,tel;
    private String strInfoUrlPath,strChangeUrlPath;
    private JSONObject data;
    private Button button_details_do;
    private SharedPreferences.Editor editorLogin;
    public static int tagC=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_main);

        // Initializes the push manager only when push is not already on, so reopening this screen
        // does not initialize it again.
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if(!on){
            PushManager.getInstance().initialize(this.getApplicationContext());
        }

        TextView titleView = (TextView) findViewById(R.id.main_title_details);
        titleView.setText(R.string.action_details);
        CustomApplication.addActivity(this);
        listView = (ListView) findViewById(R.id.details_list);

        backButton = (ImageButton) findViewById(R.id.imageButton);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // cookie falls back to an empty string when no login has been stored.
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        cookie=loginInfo.getString("cookie","");


        // Both URLs come from the one properties resource named "serverMyOrderDetails", read under
        // two different keys.
        Properties properties = MyProperUtil.getProperties(this.getApplicationContext(),"serverMyOrderDetails");
        strInfoUrlPath =properties.getProperty("serverMyOrderDetails");
        strChangeUrlPath =properties.getProperty("strChangeUrlPath");

        Intent intent=this.getIntent();
        Bundle bundle=intent.getExtras();
        // come defaults to 0, and then no request is made, so the list stays without an adapter.
        come=bundle.getInt("come",0);
        dispatchId=bundle.getString("dispatchId");

        if (come != 0 && dispatchId != null) {
            new Thread(getOrderInfo).start();
        }
    }
    /**
     * Both runnables run on new threads so the network calls stay off the main thread; results
     * return only through handler messages.
     */
    Runnable getOrderInfo = new Runnable()    //获取相关数据
    { public void run() {
            getOrderFuntion(); }
    };
    Runnable changeOrder = new Runnable()    //提交状态变更
    { public void run() {
            changeOrderFuntion(); }
    };

    /**
     * One bundle is shared by every error message from both workers; each path sets its own key
     * and the handler reads the key that matches what, so stale keys from earlier errors are
     * harmless.
     */
    Bundle bundleErr = new Bundle();                    //错误

    /**
     * Posts dispatchId to the change URL and maps the outcome to a handler code: 8 on errno 0, 1
     * or 0 on a server error, 2 on bad JSON, 3 on a failed request.
     */
    private void changeOrderFuntion()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId", String.valueOf(dispatchId));
        String state[] = HttpUtils.loginByPost(strChangeUrlPath, params, "UTF-8",cookie);
        if (state[0] == "success") {
            try {
                state[1] = JsonTools.noBOM(state[1]);
                state[1] = JsonTools.noBOM(state[1]);
                JSONObject jsonObject = new JSONObject(state[1]);
                // getInt throws when errno is missing or not numeric, which ends in the what=2
                // branch with the raw response attached.
                int errno=jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg=new Message();
                    // A non-empty errMsg is shown as is (what=1); otherwise the numeric code is
                    // sent (what=0), e.g. errno 1 with no message leads the handler to log the
                    // user out.
                    if(!TextUtils.isEmpty(jsonObject.optString("errMsg")))
                    {
                        String errMsg=jsonObject.getString("errMsg");
                        msg.what=1;
                        bundleErr.putString("errMsg",errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what=0;
                        bundleErr.putString("errNo",String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.what = 8;
                    handler.sendMessage(msg);
                }

            } catch (JSONException e) {
                Message msg=new Message();
                msg.what=2;
                bundleErr.putString("errJson",e.toString()+state[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else{
            Message msg=new Message();
            msg.what=3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }


    /**
     * Same reply protocol as changeOrderFuntion, but by GET to the details URL; on errno 0 it
     * builds list before sending what=7, so the handler always finds the list filled.
     */
    private void getOrderFuntion() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId", String.valueOf(dispatchId));
        String state[] = HttpUtils.loginByGet(strInfoUrlPath, params, "UTF-8", cookie);
        if (state[0] == "success") {
            try {
                state[1] = JsonTools.noBOM(state[1]);
                state[1] = JsonTools.noBOM(state[1]);
                JSONObject jsonObject = new JSONObject(state[1]);
                int errno = jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    } else {
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {
                    Debug.show(state[1]);
                    list = getData(state[1]);
                    Message msg = new Message();
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson", e.toString()+state[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else{
            Message msg=new Message();
            msg.what=3;
            bundleErr.putString("errIntenet","与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    /**
     * Created in a field initializer while the activity is built on the main thread, so
     * handleMessage runs there and may touch views and start activities.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // errNo comes back as a string; code 1 clears the stored login, opens
                    // LoginActivity with noAuto=1 and finishes this screen, while other codes show
                    // the text from errorCode.errMsg.
                    int no = Integer.parseInt(msg.getData().getString("errNo"));
                    if(no==1){
                        SharedPreferences.Editor editorLogin=loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent i = new Intent(DetailsActivity.this, LoginActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putInt("noAuto",1);
                        i.putExtras(bundle);
                        startActivity(i);
                        finish();
                        CustomApplication.noBack(new LoginActivity());
                    }
                    else {
                    Toast.makeText(DetailsActivity.this, errorCode.errMsg(no),
                            Toast.LENGTH_SHORT).show();
                }
                    break;
                case 1:
                    Toast.makeText(DetailsActivity.this, msg.getData().getString("errMsg"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(DetailsActivity.this, msg.getData().getString("errJson"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(DetailsActivity.this, msg.getData().getString("errIntenet"),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // The adapter receives come and this activity as its callback, so it can
                    // decide which buttons to show and where taps go.
                    mAdspter = new MyAdspterDetail(DetailsActivity.this, list, come, DetailsActivity.this);
                    listView.setAdapter(mAdspter);
                    break;
                case 8:
                    // Drops the last row, the execute button row appended by getData, so the order
                    // cannot be started twice from this list.
                    list.remove(list.size() - 1);
                    mAdspter.notifyDataSetChanged();
                    Intent i;
                    // step 40 opens DeclareActivity and any other step opens PointActivity; step
                    // 10 is passed on as 5 and others unchanged, e.g. step 10 gives PointActivity
                    // with step 5, step 40 gives DeclareActivity with step 40; come is always 5.
                    if(step==40) i=new Intent(DetailsActivity.this, DeclareActivity.class);
                    else i=new Intent(DetailsActivity.this, PointActivity.class);
                    Bundle b=new Bundle();
                    b.putString("dispatchId",dispatchId);
                    b.putInt("come",5);
                    if(step==10) b.putInt("step",5);
                    else b.putInt("step",step);
                    i.putExtras(b);
                    startActivity(i);
                    break;
                default:
                    Toast.makeText(DetailsActivity.this, "未知错误",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Builds the rows in display order: one order header row, one row per task, then an optional
     * button row; as side effects it stores data, step and tel in fields.
     */
    public List<Map<String, Object>> getData(String i)
    {
        List<Map<String, Object>> listTmp = new ArrayList<Map<String, Object>>();

        try {
            JSONObject jsonObject = new JSONObject(i);
            data=jsonObject.optJSONObject("data");
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("orderID",data.optString("dispatchId"));
            step=data.optInt("step");
            // The label joins the status name and task count, e.g. status 20 with taskcount "3"
            // gives "待执行 (任务数：3)".
            map.put("state", getStateName(data.optInt("status"))+" (任务数："+data.optString("taskcount")+")");
            // The name row ends with a phone label; the number itself is kept apart under userTel.
            map.put("userName",data.optString("opname")+"  电话：");
            tel=data.optString("optel");
            map.put("userTel", data.optString("optel"));
            map.put("time", DateUtil.timet(data.getString("odate")));
            listTmp.add(map);
            // Tasks arrive as a JSON object keyed by some id, so task rows follow the order that
            // keys() returns, not a sort order.
            JSONObject taskInfos=data.optJSONObject("taskInfos");
            if(taskInfos!=null) {
                if(taskInfos.length()>0)
                {
                    for (Iterator<?> it = taskInfos.keys(); it.hasNext(); )
                    {
                        Map<String, Object> mapTask = new HashMap<String, Object>();
                        String key = (String) it.next();
                        JSONObject taskInfoOne = taskInfos.optJSONObject(key);
                        mapTask.put("renwuID",taskInfoOne.optString("taskId"));                      //1：任务ID
                        mapTask.put("zongheID",taskInfoOne.optString("basecode"));                   //2：综合编码
                        mapTask.put("stateTask",getTaskStateName(taskInfoOne.optInt("statusFlag"))); //3：任务状态
                        JSONObject pickArr=taskInfoOne.optJSONObject("pickArr");
                        JSONObject sendArr=taskInfoOne.optJSONObject("sendArr");
                        // optInt yields 0 for a missing qty or platenum, so such values show as 0
                        // rather than failing.
                        mapTask.put("jianshu","（总件数："+pickArr.optInt("qty")+"   板数："+pickArr.optInt("platenum")+"）");    //4：件数
                        mapTask.put("gongsi",pickArr.optString("company"));                                       //5：发货方
                        // The pick time is added only when it parses to a non-zero number;
                        // otherwise the shijian key is absent from the row.
                        if(pickArr.optString("pickTime")!=""&&pickArr.optInt("pickTime")!=0)
                        { mapTask.put("shijian",DateUtil.timet(pickArr.getString("pickTime"))); }                      //6：提货时间
                        mapTask.put("didian_change",TextUtils.isEmpty(pickArr.optString("changeadd"))?"":pickArr.optString("changeadd"));    //7：变更提货地点
                        mapTask.put("didian",pickArr.optString("shipperadd"));             //8：提货地点
                        String shipTel=TextUtils.isEmpty(pickArr.optString("shipTel"))?"":pickArr.optString("shipTel");
                        // The contact reads name（tel） and is empty when the name is empty; a name
                        // with no phone gives name（）.
                        String shipContact=TextUtils.isEmpty(pickArr.optString("shipLinkman"))?"":pickArr.optString("shipLinkman")+"（"+shipTel+"）";
                        mapTask.put("lianxiren",shipContact);           //9：提货联系人联系电话
                        mapTask.put("jianshu2","（总件数："+sendArr.optInt("qty")+"   板数："+sendArr.optInt("platenum")+"）");   //10：件数
                        mapTask.put("gongsi2",sendArr.optString("company"));                                       //11：收货方
                        // Same rule as the pick time: shijian2 is set only for a non-zero numeric
                        // send time.
                        if(sendArr.optString("sendTime")!=""&&sendArr.optInt("sendTime")!=0)
                        { mapTask.put("shijian2",DateUtil.timet(sendArr.getString("sendTime"))); }             //12：送货时间
                        mapTask.put("didian2",sendArr.optString("shiptoadd"));                     //13：送货地点
                        String consigneeTel=TextUtils.isEmpty(sendArr.optString("consigneeTel"))?"":sendArr.optString("consigneeTel");
                        String consigneeContact=TextUtils.isEmpty(sendArr.optString("consigneeLinkman"))?"":sendArr.optString("consigneeLinkman")+"（"+consigneeTel+"）";
                        mapTask.put("lianxiren2",consigneeContact);        //14：收货联系人联系电话
                        listTmp.add(mapTask);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The execute button row is added only when come is 1, the order status is 20 and at least
        // one task exists; e.g. status 30 or an empty taskInfos gives no button.
        if(come==1 && data.optInt("status")==20 && data.optJSONObject("taskInfos")!=null && data.optJSONObject("taskInfos").length()>0)
        {
            Map<String, Object> mapNew = new HashMap<String, Object>();
            mapNew.put("button","执行");
            listTmp.add(mapNew);
        }
        return listTmp;
    }

     @Override
    public void onResume()
     {
        super.onResume();
     }
    /**
     * Maps the order status code to its label; 20 and 30 share the same label, and any unlisted
     * code, including 0 for a missing status, gives "无".
     */
    private String getStateName(int tag)              //状态的返回
    {
        String sName;
        switch (tag) {
            case 10:
                sName = "制单";
                break;
            case 20:
                sName = "待执行";
                break;
            case 30:
                sName = "待执行";
                break;
            case 40:
                sName = "执行中";
                break;
            case 50:
                sName = "返厂";
                break;
            case 60:
                sName = "撤单";
                break;
            case 70:
                sName = "终结";
                break;
            case 80:
                sName = "完成";
                break;
            case 100:
                sName = "异常单";
                break;
            default:
                sName = "无";
                break;
        }
        return sName;
    }
    /**
     * Maps a task's statusFlag to its label; a missing flag reads as 0 and so shows the first
     * label, while unlisted codes give "无".
     */
    private String getTaskStateName(int tag)              //任务状态的返回
    {
        String sName;
        switch (tag) {
            case 0:
                sName = "待执行";
                break;
            case 5:
                sName = "开始";
                break;
            case 10:
                sName = "已到达提货地点";
                break;
            case 20:
                sName = "已提货";
                break;
            case 30:
                sName = "已报关";
                break;
            case 40:
                sName = "已到达送货地点";
                break;
            case 50:
                sName = "已送货";
                break;
            case 55:
                sName = "返厂到达";
                break;
            case 60:
                sName = "已退回";
                break;
            default:
                sName = "无";
                break;
        }
        return sName;
    }

    @Override
    public void click(View v) {      //adspter中的按钮返回，标签0是请求电话

        // Tag 0 opens the dialer with the operator's number from the last load; ACTION_DIAL only
        // fills in the number and does not place the call.
        if(((int) v.getTag())==0){
            Intent intent =new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:"+tel ));
            startActivity(intent);
        }else{
            // The button is disabled before the request starts so a second tap cannot send the
            // change again while the first is pending.
            v.setEnabled(false);
            CustomApplication.canNot=0;
            new Thread(changeOrder).start();
        }
    }

}
