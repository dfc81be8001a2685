/*
 * Main screen shown after login: it starts a background service if it is not running, makes sure a
 * local message table exists, and then loads the user's profile and current dispatch orders from
 * two server endpoints. Both requests run on worker threads and report back through `handler` with
 * message codes: 0 to 3 for errors and 7 for order results, each carrying the shared `bundleErr`.
 * For code 7 the handler reads the `data` array that getOrderFuntion stored just before sending,
 * fills one or two order cards, and sets up the details and continue buttons. Orders are fetched
 * again on pull-to-refresh and on every onResume. The navigation drawer opens other screens, and
 * the back key asks the user to confirm leaving to the home screen.
 */
package com.torlarel.www.ceslogistics.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Service.protectService;
import com.torlarel.www.ceslogistics.Tools.DatabaseHelper;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyAdspter;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.SoftUpdate;
import com.torlarel.www.ceslogistics.Tools.Util;
import com.torlarel.www.ceslogistics.view.DeclareActivity;
import com.torlarel.www.ceslogistics.view.DetailsActivity;
import com.torlarel.www.ceslogistics.view.HistoryActivity;
import com.torlarel.www.ceslogistics.view.LoginActivity;
import com.torlarel.www.ceslogistics.view.MassageActivity;
import com.torlarel.www.ceslogistics.view.PersonalCenterActivity;
import com.torlarel.www.ceslogistics.view.PickUpImgActivity;
import com.torlarel.www.ceslogistics.view.PointActivity;
import com.torlarel.www.ceslogistics.view.ShowPointActivity;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityFirst extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Application object cast in onCreate; getLoginInfo stores the user's name, server type,
     * status and work status in it, and the drawer header shows its uin.
     */
    private CustomApplication app;
    /**
     * The "loginInfo" preferences hold the stored cookie. The handler clears the whole file when
     * the server answers errno 1.
     */
    private SharedPreferences loginInfo;
    /**
     * Read once in onCreate and sent with both POST requests; an empty string when nothing is
     * stored.
     */
    private String cookie;
    /**
     * Both URLs are read from the "serverLogininfo" properties in onCreate before any worker
     * thread starts, so the runnables can rely on them; getProperty returns null for a missing
     * key.
     */
    private String strLoginInfoUrlPath;
    private String strMyOderPath;
    private TextView real_name;
    private SharedPreferences.Editor editorLogin;
    /**
     * Set to true by the exit dialog's confirm button and to false by any other button;
     * confirmExit returns it.
     */
    private boolean tag;
    /**
     * Either 0 or 1. It is reset to 0 before every step switch and sent as the "needNum" extra.
     */
    private int needNum = 0;
    /**
     * A step that is not one of the switch cases leaves this at whatever an earlier refresh set it
     * to, or null before any step has set it.
     */
    private Class continueClass;//用于继续任务时button的跳转
    /**
     * Text views of the first card (executingCard), which shows the order at status 30.
     */
    private TextView order_id;
    private TextView dispatcher_name;
    private TextView send_order_time;
    /**
     * Text views of the second card (executingNewCard), which shows the other order when it is at
     * status 20.
     */
    private TextView order_id_new;
    private TextView dispatcher_name_new;
    private TextView send_order_time_new;
    /**
     * Set to a green image for status 20 and a red image for status 30; for any other status it
     * keeps its previous image.
     */
    private ImageView stats_pic;
    /**
     * Step of the status-30 order, sent as the "step" extra when the continue button is clicked.
     */
    private int step;
    private Button detailsButton;
    private Button conntinnue;
    private Button detailsButtonNew;

    /**
     * Filled with optString, so it is "" when the order has no "nextbackTask". It is sent as
     * "backTask" only when it is non-empty.
     */
    private String nextbackTask = "";

    /**
     * Order id of the first card. The button listeners read this field when clicked, so they
     * always use the latest refresh's value.
     */
    private String dispatchId;
    /**
     * Order id of the second card, read by detailsButtonNew's listener at click time.
     */
    private String dispatchIdNew;

    /**
     * Set only at steps 65 and 95, from "warehouseflag" with a default of 0, and never reset. A
     * non-zero value from an earlier refresh therefore stays and is still sent as "two" by later
     * clicks.
     */
    private int two = 0;

    /**
     * Hidden while a load is running; only message 7 makes it visible again.
     */
    private ScrollView main_scrollView;

    /**
     * Holds "nextpickseq" at steps 30 and 35 and "nextsendseq" at steps 60, 65, 90 and 95. Other
     * steps leave it unchanged. optString never returns null, so once it is set the "index" extra
     * is always sent.
     */
    private String nextTask;

    /**
     * executingCard holds the status-30 order, and executingNewCard holds a second order at status
     * 20.
     */
    private RelativeLayout executingCard;
    private RelativeLayout executingNewCard;
    /**
     * "if not exists" makes running this statement harmless when msg_table is already there.
     */
    public static final String CREATE_MSG = "create table if not exists msg_table (id " +
            "integer primary key autoincrement, uin integer, title text, content text, time text)";

    private TextView noTaskText;//暂无任务文本框
    private ListView listView = null;
    /**
     * Every message the handler processes stops this refresh spinner first.
     */
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Shown in onCreate and onResume while loading; every handled message hides it.
     */
    private ProgressBar progressBar_main;
    /**
     * Runs on the worker thread started in onCreate. It posts with the stored cookie; result[0] is
     * the status flag and result[1] is the response body. On errno 0 it stores the user fields and
     * then calls getOrderFuntion on the same thread, so on this path orders are requested only
     * after the login info has loaded.
     */
    Runnable getLoginInfo = new Runnable() {
        @Override
        public void run() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("a", "a");
            String[] result = HttpUtils.loginByPost(strLoginInfoUrlPath, params, "utf-8", cookie);
            if (result[0] == "success") {
                try {
                    result[1] = JsonTools.noBOM(result[1]);
                    result[1] = JsonTools.noBOM(result[1]);
                    JSONObject jsonObject = new JSONObject(result[1]);
                    // getInt throws when "errno" is missing or is not a number, and that ends in
                    // message 2.
                    int errno = jsonObject.getInt("errno");
                    if (errno != 0) {
                        Message msg = new Message();
                        // optString gives "" for a missing key, so an error without "errMsg" is
                        // reported by its errno through code 0 instead.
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
                        // The getJSONObject, getString and getInt calls throw if a field is
                        // missing. That leads to message 2, and any app fields set before the
                        // failing one stay changed.
                        JSONObject item = jsonObject.getJSONObject("data");
                        app.setUserName(item.getString("name"));
                        app.setServerType(item.getInt("serverType"));
                        app.setStatus(item.getInt("status"));
                        app.setWorkStatus(item.getInt("workStatus"));
                        // Views are touched on the main thread only.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                real_name.setText(app.getUserName());
                            }
                        });
                        // A blocking call on this same worker thread; it sends its own message 7
                        // or error message.
                        getOrderFuntion();
                    }
                } catch (JSONException e) {
                    Message msg = new Message();
                    msg.what = 2;
                    // The toast shows the exception text followed by the raw response body.
                    bundleErr.putString("errJson", e.toString() + result[1]);
                    msg.setData(bundleErr);
                    handler.sendMessage(msg);
                }
            } else {
                // The request itself failed, so a fixed message is shown instead of server output.
                Message msg = new Message();
                msg.what = 3;
                bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
    };
    Runnable getOrderInfo = new Runnable() {
        @Override
        public void run() {
            getOrderFuntion();
        }
    };
    /**
     * A single Bundle used by every message from both requests. It is never cleared, so keys from
     * earlier messages remain; each handler case reads only the key for its own code.
     */
    Bundle bundleErr = new Bundle();
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and can touch views. Each case reads the key of bundleErr that matches its code.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mSwipeLayout.setRefreshing(false);
            progressBar_main.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    // errno 1 logs the user out: the stored login data and cookie are cleared,
                    // LoginActivity opens with "noAuto" set to 1, and this screen finishes. Any
                    // other errno only shows its number in a toast.
                    if (Integer.parseInt(msg.getData().getString("errNo")) == 1) {
                        editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent intent = new Intent(MainActivityFirst.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());
                    } else {
                        Toast.makeText(MainActivityFirst.this, msg.getData().getString("errNo"), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    Toast.makeText(MainActivityFirst.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(MainActivityFirst.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(MainActivityFirst.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(MainActivityFirst.this, msg.getData().getString("errNo"), Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    // data 0 means the order array was missing or empty: both cards are hidden and
                    // the no-task text is shown.
                    if (msg.getData().getInt("data") == 0) {
                        executingCard.setVisibility(View.GONE);
                        executingNewCard.setVisibility(View.GONE);
                        noTaskText.setVisibility(View.VISIBLE);
                    }
                    if (msg.getData().getInt("data") == 1) {
                        noTaskText.setVisibility(View.GONE);
                        //流程开始
                        if (data.length() == 1) {
                            dispatchId = data.optJSONObject(0).optString("dispatchId");
                            int taskcount = data.optJSONObject(0).optInt("taskcount");
                            // The buttons show when tasks remain or the step is 90 or 95. For
                            // example, taskcount 0 with step 95 shows them, and taskcount 0 with
                            // step 40 hides them.
                            if (taskcount != 0 || data.optJSONObject(0).optInt("step") == 90 || data.optJSONObject(0).optInt("step") == 95) {
                                detailsButton.setVisibility(View.VISIBLE);
                                conntinnue.setVisibility(View.VISIBLE);
                            } else {
                                detailsButton.setVisibility(View.GONE);
                                conntinnue.setVisibility(View.GONE);
                            }
                            order_id.setText(dispatchId);
                            // Shown as "name (phone)" from "opname" and "optel".
                            dispatcher_name.setText(data.optJSONObject(0).optString("opname") + " (" + data.optJSONObject(0).optString("optel") + ")");
                            send_order_time.setText(DateUtil.timet(data.optJSONObject(0).optString("odate")));
                            // Status 20 shows the green image, hides continue, and opens details
                            // with "come" 1.
                            if (data.optJSONObject(0).optInt("status") == 20) {
                                stats_pic.setBackgroundResource(R.mipmap.show_green);
                                conntinnue.setVisibility(View.GONE);
                                detailsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivityFirst.this, DetailsActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("come", 1);
                                        bundle.putString("dispatchId", dispatchId);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                            }
                            // Status 30 shows the red image, opens details with "come" 2, and sets
                            // up continue from the order's step.
                            if (data.optJSONObject(0).optInt("status") == 30) {
                                stats_pic.setBackgroundResource(R.mipmap.show_red);
                                if (taskcount != 0 || data.optJSONObject(0).optInt("step") == 90 || data.optJSONObject(0).optInt("step") == 95) {
                                    conntinnue.setVisibility(View.VISIBLE);
                                } else {
                                    conntinnue.setVisibility(View.GONE);
                                }
                                detailsButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivityFirst.this, DetailsActivity.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("come", 2);
                                        bundle.putString("dispatchId", dispatchId);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });
                                // step, nextbackTask and needNum are taken fresh for each
                                // status-30 order, but nextTask and two change only in the cases
                                // that set them.
                                step = data.optJSONObject(0).optInt("step");
                                nextbackTask = data.optJSONObject(0).optString("nextbackTask");
                                needNum = 0;
                                // Maps the step to the screen that continue opens. Steps 10, 20
                                // and 50 open PointActivity; 30, 60 and 90 open ShowPointActivity;
                                // 35, 65 and 95 open PickUpImgActivity; 40 opens DeclareActivity.
                                // For example, step 35 with nextpickseq "2" opens
                                // PickUpImgActivity with index "2", and the value is also copied
                                // to CustomApplication.taskIdIndex.
                                switch (data.optJSONObject(0).optInt("step")) {
                                    case 10:
                                        continueClass = PointActivity.class;
                                        int trucktype = data.optJSONObject(0).optInt("trucktype");
                                        // At steps 10 and 20, truck types 150, 160, 170, 180 and
                                        // 200 set needNum to 1; it is 0 otherwise. needNum is then
                                        // passed to the next screen.
                                        if (trucktype == 150 || trucktype == 160 || trucktype == 170 || trucktype == 180 || trucktype == 200) {
                                            needNum = 1;
                                        }
                                        break;
                                    case 20:
                                        continueClass = PointActivity.class;
                                        int trucktype1 = data.optJSONObject(0).optInt("trucktype");
                                        if (trucktype1 == 150 || trucktype1 == 160 || trucktype1 == 170 || trucktype1 == 180 || trucktype1 == 200) {
                                            needNum = 1;
                                        }
                                        break;
                                    case 30:
                                        nextTask = data.optJSONObject(0).optString("nextpickseq");
                                        CustomApplication.taskIdIndex = nextTask;
                                        continueClass = ShowPointActivity.class;
                                        break;
                                    case 35:
                                        continueClass = PickUpImgActivity.class;
                                        nextTask = data.optJSONObject(0).optString("nextpickseq");
                                        CustomApplication.taskIdIndex = nextTask;
                                        break;
                                    case 40:
                                        continueClass = DeclareActivity.class;
                                        break;
                                    case 50:
                                        continueClass = PointActivity.class;
                                        break;
                                    case 60:
                                        nextTask = data.optJSONObject(0).optString("nextsendseq");
                                        continueClass = ShowPointActivity.class;
                                        break;
                                    case 65:
                                        continueClass = PickUpImgActivity.class;
                                        two = data.optJSONObject(0).optInt("warehouseflag", 0);
                                        nextTask = data.optJSONObject(0).optString("nextsendseq");
                                        break;
                                    case 90:
                                        nextTask = data.optJSONObject(0).optString("nextsendseq");
                                        // Steps 90 and 95 also call CustomApplication.setBack(1)
                                        // before continue is clicked.
                                        CustomApplication.setBack(1);
                                        continueClass = ShowPointActivity.class;
                                        break;
                                    case 95:
                                        continueClass = PickUpImgActivity.class;
                                        two = data.optJSONObject(0).optInt("warehouseflag", 0);
                                        CustomApplication.setBack(1);
                                        nextTask = data.optJSONObject(0).optString("nextsendseq");
                                        break;
                                    default:
                                        break;
                                }
                                // The listener reads continueClass, step, nextTask, needNum, two,
                                // nextbackTask and dispatchId when the button is clicked, not
                                // when it is set. A later refresh that changes these fields
                                // therefore changes where this button leads, even without setting
                                // the listener again.
                                conntinnue.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivityFirst.this, continueClass);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("come", 2);
                                        bundle.putInt("step", step);
                                        if (nextTask != null) {
                                            bundle.putString("index", nextTask);//将nextpickseq or nextsendseq保存
                                        }
                                        bundle.putInt("needNum", needNum);
                                        if (two != 0) {
                                            bundle.putInt("two", two);
                                        }
                                        if (!TextUtils.isEmpty(nextbackTask)) {
                                            bundle.putString("backTask", nextbackTask);
                                        }
                                        bundle.putString("dispatchId", dispatchId);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                });

                            }
                            // With a single order the first card is always shown and the second
                            // card is always hidden.
                            executingCard.setVisibility(View.VISIBLE);
                            executingNewCard.setVisibility(View.GONE);
                        }
                        // With two or more orders, only the first two are looked at. The card
                        // executingCard shows whichever of index 0 and 1 has status 30, and index 0
                        // wins if both do. If neither has status 30, i stays -1 and no card or button is
                        // updated on this pass.
                        if (data.length() > 1) {
                            int i = -1;
                            if (data.optJSONObject(0).optInt("status") == 30) {
                                i = 0;
                            } else if (data.optJSONObject(1).optInt("status") == 30) {
                                i = 1;
                            }
                            // When i is -1, the cards, buttons and visibilities keep what an
                            // earlier pass set.
                            if (i != -1) {
                                // Same steps as the single-order branch, but using the order at
                                // index i.
                                dispatchId = data.optJSONObject(i).optString("dispatchId");
                                int taskcount = data.optJSONObject(i).optInt("taskcount");
                                if (taskcount != 0 || data.optJSONObject(i).optInt("step") == 90 || data.optJSONObject(i).optInt("step") == 95) {
                                    detailsButton.setVisibility(View.VISIBLE);
                                    conntinnue.setVisibility(View.VISIBLE);
                                } else {
                                    detailsButton.setVisibility(View.GONE);
                                    conntinnue.setVisibility(View.GONE);
                                }
                                order_id.setText(dispatchId);
                                dispatcher_name.setText(data.optJSONObject(i).optString("opname") + " (" + data.optJSONObject(i).optString("optel") + ")");
                                send_order_time.setText(DateUtil.timet(data.optJSONObject(i).optString("odate")));
                                if (data.optJSONObject(i).optInt("status") == 20) {
                                    stats_pic.setBackgroundResource(R.mipmap.show_green);
                                    conntinnue.setVisibility(View.GONE);
                                    detailsButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MainActivityFirst.this, DetailsActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("come", 1);
                                            bundle.putString("dispatchId", dispatchId);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                if (data.optJSONObject(i).optInt("status") == 30) {
                                    stats_pic.setBackgroundResource(R.mipmap.show_red);
                                    if (taskcount != 0 || data.optJSONObject(i).optInt("step") == 90 || data.optJSONObject(i).optInt("step") == 95) {
                                        conntinnue.setVisibility(View.VISIBLE);
                                    } else {
                                        conntinnue.setVisibility(View.GONE);
                                    }
                                    detailsButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MainActivityFirst.this, DetailsActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("come", 2);
                                            bundle.putString("dispatchId", dispatchId);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    });
                                    step = data.optJSONObject(i).optInt("step");
                                    nextbackTask = data.optJSONObject(i).optString("nextbackTask");
                                    needNum = 0;
                                    switch (data.optJSONObject(i).optInt("step")) {
                                        case 10:
                                            continueClass = PointActivity.class;
                                            int trucktype = data.optJSONObject(i).optInt("trucktype");
                                            if (trucktype == 150 || trucktype == 160 || trucktype == 170 || trucktype == 180 || trucktype == 200) {
                                                needNum = 1;
                                            }
                                            break;
                                        case 20:
                                            int trucktype1 = data.optJSONObject(i).optInt("trucktype");
                                            continueClass = PointActivity.class;
                                            if (trucktype1 == 150 || trucktype1 == 160 || trucktype1 == 170 || trucktype1 == 180 || trucktype1 == 200) {
                                                needNum = 1;
                                            }
                                            break;
                                        case 30:
                                            nextTask = data.optJSONObject(i).optString("nextpickseq");
                                            CustomApplication.taskIdIndex = nextTask;
                                            continueClass = ShowPointActivity.class;
                                            break;
                                        case 35:
                                            nextTask = data.optJSONObject(i).optString("nextpickseq");
                                            CustomApplication.taskIdIndex = nextTask;
                                            continueClass = PickUpImgActivity.class;
                                            break;
                                        case 40:
                                            continueClass = DeclareActivity.class;
                                            break;
                                        case 50:
                                            continueClass = PointActivity.class;
                                            break;
                                        case 60:
                                            nextTask = data.optJSONObject(i).optString("nextsendseq");
                                            continueClass = ShowPointActivity.class;
                                            break;
                                        case 65:
                                            nextTask = data.optJSONObject(i).optString("nextsendseq");
                                            two = data.optJSONObject(i).optInt("warehouseflag", 0);
                                            continueClass = PickUpImgActivity.class;
                                            break;
                                        case 90:
                                            nextTask = data.optJSONObject(i).optString("nextsendseq");
                                            continueClass = ShowPointActivity.class;
                                            CustomApplication.setBack(1);
                                            break;
                                        case 95:
                                            continueClass = PickUpImgActivity.class;
                                            nextTask = data.optJSONObject(i).optString("nextsendseq");
                                            two = data.optJSONObject(i).optInt("warehouseflag", 0);
                                            CustomApplication.setBack(1);
                                            break;
                                        default:
                                            break;
                                    }
                                    conntinnue.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MainActivityFirst.this, continueClass);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("come", 2);
                                            bundle.putInt("step", step);
                                            if (nextTask != null) {
                                                bundle.putString("index", nextTask);//将nextpickseq or nextsendseq保存
                                            }
                                            bundle.putInt("needNum", needNum);
                                            if (two != 0) {
                                                bundle.putInt("two", two);
                                            }
                                            if (!TextUtils.isEmpty(nextbackTask)) {
                                                bundle.putString("backTask", nextbackTask);
                                            }
                                            bundle.putString("dispatchId", dispatchId);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    });
                                }
                                // executingNewCard is only ever made visible in this branch, never
                                // hidden, so it keeps its previous visibility when the other order
                                // is not at status 20.
                                executingCard.setVisibility(View.VISIBLE);
                                // 1 - i picks the other of the two orders: i=0 gives 1 and i=1
                                // gives 0. That order appears in the second card executingNewCard
                                // only when its status is 20. For example, data [status 20, status
                                // 30] gives i=1, so executingCard shows index 1 and
                                // executingNewCard shows index 0.
                                if (data.optJSONObject(1 - i).optInt("status") == 20) {
                                    dispatchIdNew = data.optJSONObject(1 - i).optString("dispatchId");
                                    order_id_new.setText(dispatchIdNew);
                                    dispatcher_name_new.setText(data.optJSONObject(1 - i).optString("opname") + " (" + data.optJSONObject(1 - i).optString("optel") + ")");
                                    send_order_time_new.setText(DateUtil.timet(data.optJSONObject(1 - i).optString("odate")));
                                    // This listener always sends "come" 2 with dispatchIdNew, as
                                    // read at click time.
                                    detailsButtonNew.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MainActivityFirst.this, DetailsActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("come", 2);
                                            bundle.putString("dispatchId", dispatchIdNew);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    });
                                    executingNewCard.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    //流程结束
                    main_scrollView.setVisibility(View.VISIBLE);
                    break;
                default:
                    // Any code not handled above, for example one that no shown sender uses.
                    Toast.makeText(MainActivityFirst.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Written by getOrderFuntion on a worker thread just before it sends message 7, and read by
     * the handler on the main thread. A later fetch replaces it even while an earlier message 7 is
     * still waiting in the queue.
     */
    private JSONArray data;
    private MyAdspter.MyClickListener mListener = new MyAdspter.MyClickListener() {
        @Override
        public void myOnClick(int position, View v) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sec_main);
        CustomApplication.loginStatus = 2;
        // The service is started only when Util.isRunning does not find it by its full class name.
        if (Util.isRunning(MainActivityFirst.this, "com.torlarel.www.ceslogistics.Service.protectService") == false) {
            Intent intent = new Intent(MainActivityFirst.this, protectService.class);
            startService(intent);
        }
        // Opens "massage_content.db" at CustomApplication.SqlVersion only to ensure that msg_table
        // exists, then closes the helper.
        DatabaseHelper dbHelper = new DatabaseHelper(this, "massage_content.db", null, CustomApplication.SqlVersion);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select name from sqlite_master where type='msg_table';", null);
        // When the query returns no row the table is created. CREATE_MSG uses "if not exists", so
        // running it on a database that already has the table changes nothing.
        if (!c.moveToFirst()) {
            db.beginTransaction();
            try {
                db.execSQL(CREATE_MSG);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
        c.close();
        dbHelper.close();
        // 1.找资源
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.id_swipe_ly);
        noTaskText = (TextView) findViewById(R.id.textView62);
        noTaskText.setVisibility(View.GONE);
        executingCard = (RelativeLayout) findViewById(R.id.executing);
        executingNewCard = (RelativeLayout) findViewById(R.id.executing_new);

        // 2.设置刷新时颜色渐变
        mSwipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color
                .holo_green_dark, android.R.color.holo_red_dark, android.R.color.holo_orange_light);
        mSwipeLayout.setSize(SwipeRefreshLayout.LARGE);
        // true lets the spinner scale as it appears, and 200 is its final offset from the top, in
        // pixels.
        mSwipeLayout.setProgressViewEndTarget(true, 200);


        TextView main_title = (TextView) findViewById(R.id.main_title);
        main_title.setText("我的派车单");
        CustomApplication.addActivity(this);
        app = (CustomApplication) getApplication();
        // The cookie is an empty string when none is stored, and it is also copied to
        // CustomApplication.cookie.
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        cookie = loginInfo.getString("cookie", "");
        CustomApplication.cookie = cookie;

        // Both endpoint URLs come from this one properties file.
        final Properties properties = MyProperUtil.getProperties(getApplicationContext(), "serverLogininfo");
        strLoginInfoUrlPath = properties.getProperty("serverLogininfo");
        strMyOderPath = properties.getProperty("serverMyOrder");

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View view = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView accountView = (TextView) view.findViewById(R.id.user_account_phone);
        real_name = (TextView) view.findViewById(R.id.real_name);
        // The header shows the uin right away; real_name is filled in later by getLoginInfo.
        accountView.setText(app.getUin());
        //流程开始
        order_id = (TextView) findViewById(R.id.order_id);
        dispatcher_name = (TextView) findViewById(R.id.dispatcher_name);
        send_order_time = (TextView) findViewById(R.id.send_order_time);

        order_id_new = (TextView) findViewById(R.id.order_id_new);
        dispatcher_name_new = (TextView) findViewById(R.id.dispatcher_name_new);
        send_order_time_new = (TextView) findViewById(R.id.send_order_time_new);
        detailsButton = (Button) findViewById(R.id.details_click_but);
        conntinnue = (Button) findViewById(R.id.continue_button);

        detailsButtonNew = (Button) findViewById(R.id.click_but_new);

        stats_pic = (ImageView) findViewById(R.id.order_stats);
        progressBar_main = (ProgressBar) findViewById(R.id.progressBar_main);
        main_scrollView = (ScrollView) findViewById(R.id.main_scrollView);
        progressBar_main.setVisibility(View.VISIBLE);
        main_scrollView.setVisibility(View.GONE);
        //流程结束
        new Thread(getLoginInfo).start();
        // 设置下拉刷新的监听
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getOrderFuntion();
                    }
                }).start();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button from the layout is hidden.
        fab.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarSec);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle connects the drawer to the toolbar's home button, and its icon is then
        // replaced by the user header image.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.mipmap.user_header_big);
    }

    /**
     * Blocks on an HTTP POST, so it is only called from worker threads. It uses the same error
     * codes as getLoginInfo (1 for errMsg, 0 for errno, 2 for parse errors, 3 for transport
     * failure). On success it stores "data" and sends code 7: data 1 for a non-empty array, and 0
     * when the array is empty or when optJSONArray returns null because the key is missing or is
     * not an array.
     */
    private void getOrderFuntion() {
        Map<String, String> params = new HashMap<>();
        params.put("a", "a");
        String[] result = HttpUtils.loginByPost(strMyOderPath, params, "utf-8", cookie);
        if (result[0] == "success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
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
                    // Must be assigned before sendMessage, because the handler reads this field
                    // for data 1.
                    data = jsonObject.optJSONArray("data");
                    if (data != null && data.length() != 0) {

                        Message msg = new Message();
                        bundleErr.putInt("data", 1);
                        msg.setData(bundleErr);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        bundleErr.putInt("data", 0);
                        msg.setData(bundleErr);
                        msg.what = 7;
                        handler.sendMessage(msg);
                    }
                }
            } catch (JSONException e) {
                Message msg = new Message();
                msg.what = 2;
                bundleErr.putString("errJson", e.toString() + result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        } else {
            Message msg = new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    public List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 10; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("image", R.mipmap.show_red);
            map.put("orderID", "10000000" + i);
            map.put("dispatcher", "调度员" + i);
            map.put("time", "2016-01-01 00:00:00");
            list.add(map);
        }
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if (!on) {
            PushManager.getInstance().initialize(getApplicationContext());
        }
        progressBar_main.setVisibility(View.VISIBLE);
        main_scrollView.setVisibility(View.GONE);
        noTaskText.setVisibility(View.GONE);
        //检测升级
        SoftUpdate.showText = 2;
        SoftUpdate manager = new SoftUpdate(this);
        manager.checkUpdate();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOrderFuntion();
            }
        }).start();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_camera) {
        } else if (id == R.id.nav_history_order) {
            Intent intent = new Intent(MainActivityFirst.this, HistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_manage) {
            Intent intent = new Intent(MainActivityFirst.this, PersonalCenterActivity.class);
            startActivity(intent);
        } else if (id == R.id.message_item) {
            Intent intent = new Intent(MainActivityFirst.this, MassageActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * show() does not wait for a choice, so the returned tag is the value an earlier dialog left,
     * or false the first time. onBackPressed ignores the returned value.
     */
    private boolean confirmExit() {                                        //退出之前弹出对话框
        DialogInterface.OnClickListener dialogOnclicListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Confirm records true and then leaves to the home screen, or restarts the
                        // package on older systems.
                        tag = true;
                        // From API 8 (Froyo) on, the user is sent to the home screen
                        // and the app stays in the background. Older versions restart the package
                        // instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            CustomApplication.noBack(MainActivityFirst.this);
                            startActivity(startMain);
                        } else {
                            /**
                             *SDK version below 2.2
                             */
                            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                            am.restartPackage(getPackageName());
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        tag = false;
                        break;
                    default:
                        tag = false;
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityFirst.this);
        builder.setTitle("提示");
        builder.setMessage("是否确认退出?");
        builder.setIcon(R.mipmap.ces_ico);
        builder.setPositiveButton("确认", dialogOnclicListener);
        builder.setNegativeButton("取消", dialogOnclicListener);
        builder.create().show();
        return tag;
    }
}
