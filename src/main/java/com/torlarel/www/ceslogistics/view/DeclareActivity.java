/*
 * Shows one dispatch order's details and lets the user declare customs passage for it. onCreate
 * reads the saved cookie and two server paths, then fetches the order on a background thread; the
 * declare button starts a second request on its own thread. Both workers post a Message whose what
 * code drives the handler on the main thread: 0 to 3 report errors, 7 means order details are
 * ready, and 8 means the declaration succeeded. The workers share dataAll and bundleErr with the
 * handler.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class DeclareActivity extends AppCompatActivity {


    private TextView dispatcher_name_new;
    private TextView order_id_new;
    private TextView send_order_time_new;
    private TextView point_new;

    private TableRow TableRow_change;

    private Button declare_reach;


    /**
     * Read from the starting intent; sent as the only request parameter and forwarded to
     * EventActivity and PointActivity.
     */
    private String dispatchId;
    private String strMyOderPath;
    private String passcustomsPath;
    private String taskId;
    /**
     * Raw JSON body of the order-details reply, written by getOrderFuntion on a worker thread
     * before it posts what 7, then read by the handler in getData.
     */
    private String dataAll;
    /**
     * Cookie saved at login, sent with both requests; an empty string when none is stored.
     */
    private String cookie;

    private SharedPreferences loginInfo;
    private ImageButton fab;

    // setContentView的页面有一个按钮
    // Runnable实现这个点击响应
    Runnable declarePass = new Runnable() {
        public void run() {
            declarePassFuntion();
        }
    };

    Runnable getOrderInfo = new Runnable() {
        public void run() {
            getOrderFuntion();
        }
    };
    /**
     * One Bundle reused by every error message from both workers, so keys put by an earlier error
     * stay in it alongside the new one.
     */
    Bundle bundleErr = new Bundle();

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    private Handler handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message but the order details re-enables the declare button, so a declare tap
            // stays locked until its own reply or an error.
            if (msg.what != 7) {
                declare_reach.setEnabled(true);
            }
            switch (msg.what)
            {

                // errNo arrives as a string and is parsed each time it is compared; 1 is treated
                // as an expired session and ends in a forced return to login.
                case 0:
                    // 错误码处理
                    if (Integer.parseInt(msg.getData().getString("errNo"))==1)
                    {
                        // cookie到时间，自动编程点击注销
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        // Clearing the whole preference file also drops the stored cookie, so
                        // later requests cannot reuse it.
                        editorLogin.clear().commit(); // 清除登录信息
                        Intent intent = new Intent(DeclareActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto",1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        // 清除所有的Activiy
                        CustomApplication.noBack(new LoginActivity());
                    }
                    else {

                        // These three codes show their message and leave for the main screen; any
                        // other code only shows the message mapped by errorCode.errMsg and stays
                        // here.
                        if (Integer.parseInt(msg.getData().getString("errNo")) == 100200 ||
                                Integer.parseInt(msg.getData().getString("errNo")) == 100201 ||
                                Integer.parseInt(msg.getData().getString("errNo")) == 100202) {
                            // 重新返回到主界面
                            Toast.makeText(DeclareActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(DeclareActivity.this, MainActivityFirst.class);
                            startActivity(intent);
                            finish(); // 销毁当前的Activity
                        } else {
                            Toast.makeText(DeclareActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                        }



                    }
                    break;

                case 1:
                    // 错误消息返回
                    Toast.makeText(DeclareActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    // json错误
                    Toast.makeText(DeclareActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    // 网络错误错误
                    Toast.makeText(DeclareActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;

                case 7:
                    // dataAll was set before this message was posted, so the order fields can be
                    // filled from it.
                    getData(dataAll);
                    break;

                case 8:
                    // 跳转跟随页面,将当前订单信息传递过去
                    Intent intent = new Intent(DeclareActivity.this, PointActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("dispatchId", dispatchId);
                    bundle.putInt("come", 5);
                    bundle.putInt("step", 50);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                    break;

                // Reached for any what code not handled above; the button was already re-enabled.
                default: Toast.makeText(DeclareActivity.this, "未知错误", Toast.LENGTH_SHORT).show();

            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.declare_main);

        CustomApplication.addActivity(this);
        // Sets the shared CustomApplication.type value to 4 while this screen is open.
        CustomApplication.type = 4;

        // The push service is initialized only when it is not already turned on.
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if (!on)
        {
            PushManager.getInstance().initialize(this.getApplicationContext());
        }

        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        cookie = loginInfo.getString("cookie","");  // 获取下载存贮的Cookie

        // Both server paths come from the same properties resource, looked up by two different
        // keys.
        Properties properties = MyProperUtil.getProperties(getApplicationContext(),"serverMyOrderDetails");
        strMyOderPath = properties.getProperty("serverMyOrderDetails"); // 获取属性文件中必要地址信息
        passcustomsPath = properties.getProperty("passcustomsPath"); // 获取属性文件中必要地址信息

        order_id_new = (TextView) findViewById(R.id.textView51);
        declare_reach = (Button) findViewById(R.id.declare_reach);
        dispatcher_name_new= (TextView) findViewById(R.id.textView53);
        send_order_time_new = (TextView) findViewById(R.id.textView55);
        point_new= (TextView) findViewById(R.id.textView57);
        TableRow_change = (TableRow) findViewById(R.id.TableRow_change);

        Bundle bundle = this.getIntent().getExtras();
        // Requires the starting intent to carry extras; with none, getExtras() returns null and
        // this line throws.
        dispatchId = bundle.getString("dispatchId"); // 获取订单号

        fab = (ImageButton) findViewById(R.id.fab_declare);
        // 添加异常处理监听
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeclareActivity.this, EventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("come", 2);
                bundle.putInt("from", 1);
                bundle.putString("dispatchId", dispatchId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });


        // 使用异步获取订单信息
        new Thread(getOrderInfo).start();

        // declare_reach(通过申报松手执行，使用异步任务)
        declare_reach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the shared canNot flag is 1 the declaration is refused and the button stays
                // enabled.
                if(CustomApplication.canNot == 1)
                {
                    Toast.makeText(DeclareActivity.this, "无法继续执行，请等待换车", Toast.LENGTH_LONG).show();
                }
                else {
                    // Disabled before the thread starts so repeated taps cannot send the
                    // declaration twice; any reply other than what 7 re-enables it.
                    declare_reach.setEnabled(false);
                    new Thread(declarePass).start();
                }
            }
        });


    }

    // 通行申报页面松手后即进行系统状态管理
    private void declarePassFuntion()
    {
        Map<String, String> params = new HashMap<String, String>();
        // If dispatchId is null, String.valueOf sends the text "null".
        params.put("dispatchId",String.valueOf(dispatchId));

        String[] result =HttpUtils.loginByGet(passcustomsPath,params,"utf-8",cookie );

        // result[1] holds the reply body when result[0] is "success"; any other status is reported
        // as a network failure with what 3.
        if (result[0] == "success")
        {
            // 网络访问没有出现问题
            try {
                // 检测是否包含BOM
                result[1] = JsonTools.noBOM(result[1]);
                // The body is passed through JsonTools.noBOM a second time before parsing.
                result[1] = JsonTools.noBOM(result[1]); // 执行两遍
                JSONObject jsonObject = new JSONObject(result[1]);
                // getInt throws a JSONException when errno is missing or not a number, which ends
                // in what 2.
                int errno = jsonObject.getInt("errno");

                if (errno != 0) {
                    Message msg = new Message();
                    // A non-empty errMsg is preferred over the code: {"errno":5,"errMsg":"x"}
                    // toasts "x" with what 1, while {"errno":1} goes out as what 0 and triggers
                    // the session-expiry path.
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        // errMsg有内容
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
                    // 请求成功
                    Message msg = new Message();
                    // Success carries no data; the handler only needs dispatchId, which it already
                    // holds.
                    msg.what = 8;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                // josn 解析出错
                Message msg = new Message();
                msg.what = 2;
                // The toast text is the exception text followed by the whole raw body.
                bundleErr.putString("errJson", e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else
        {
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }


    /**
     * Same request and error protocol as declarePassFuntion, but on errno 0 it stores the body for
     * display instead of moving on to PointActivity.
     */
    private void getOrderFuntion()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId",String.valueOf(dispatchId));

        String[] result =HttpUtils.loginByGet(strMyOderPath,params,"utf-8",cookie);

        if (result[0] == "success")
        {
            // 网络访问没有出现问题
            try {
                // 检测是否包含BOM
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]); // 执行两遍

                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");

                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))) {
                        // errMsg有内容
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
                    // 请求成功
                    dataAll= result[1];
                    Message msg = new Message();
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                // josn 解析出错
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson", e.toString()+result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
        else
        {
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }




    // 显示信息
    public void getData(String dataTmp) {


        List<Map<String, Object>> list_item = new ArrayList<Map<String, Object>>();
        JSONObject jsonObject_data = null;

        try {

            jsonObject_data = new JSONObject(dataTmp);
            // Display fields are read from the nested "data" object; optString yields "" for any
            // missing key.
            jsonObject_data = jsonObject_data.optJSONObject("data");
            order_id_new.setText(jsonObject_data.optString("dispatchId")); // 获取派单号


            String get_point = jsonObject_data.optString("newshipAddr");// 获取出货地址

            // The address-change row is made visible only when newshipAddr is non-empty; otherwise
            // it keeps the visibility set in the layout.
            if(!TextUtils.isEmpty(get_point)) {
                // 地址变更
                TableRow_change.setVisibility(View.VISIBLE);
                point_new.setText(get_point);// 获取出货地址
            }

            // Joins name and phone, e.g. opname "A" and optel "555" give "A (555)"; missing keys
            // leave "" in their place.
            dispatcher_name_new.setText(jsonObject_data.optString("opname")+" ("+jsonObject_data.optString("optel")+")");
            // The raw odate string goes through DateUtil.timet before display.
            send_order_time_new.setText(DateUtil.timet(jsonObject_data.optString("odate")));



        } catch (JSONException e) {
            // A parse failure is only printed; views not yet set keep their layout text, and the
            // button state is unchanged.
            e.printStackTrace();
        }



    }
}
