/*
 * Lets a driver report a roadside event for a dispatch. The driver picks one of ten event buttons,
 * may add up to four pictures and a remark, and, when the screen is opened from a task, chooses
 * tasks; the report is then posted together with the current map location. onCreate checks
 * location permission, then prepare reads the login cookie, server paths and intent extras, starts
 * location updates and wires the views. Network work runs on plain threads in getFuntion and
 * upFuntion, which post numbered messages to handler; handler runs on the main thread and updates
 * the screen, shows errors or leaves. whichButton, imagePaths, upTaskId and the location fields
 * are shared between click handlers, location callbacks and these threads.
 */
package com.torlarel.www.ceslogistics.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bumptech.glide.Glide;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.Base64Util;
import com.torlarel.www.ceslogistics.Tools.FileSizeUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;
import com.torlarel.www.ceslogistics.Tools.Util;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.WordWrapView;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.lidong.photopicker.SelectModel;
import com.lidong.photopicker.intent.PhotoPickerIntent;
import com.lidong.photopicker.intent.PhotoPreviewIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends AppCompatActivity implements AMapLocationListener {
    private static final int REQUEST_CAMERA_CODE = 10;
    private static final int REQUEST_PREVIEW_CODE = 20;
    /**
     * Grid contents: the chosen picture paths followed by the "000000" sentinel that shows the
     * add-picture tile. prepare and loadAdpater keep the sentinel last, and upFuntion skips that
     * final entry when encoding.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private GridView gridView;
    private GridAdapter gridAdapter;
    private ArrayList<Button> buttonArr;
    private Button arrive_event, arrive_event_del;
    /**
     * Parallel to buttonArr by index: resource ids, stored as strings, of the icon for an
     * unselected button (buttonB) and for the selected one (buttonW).
     */
    private ArrayList<String> buttonB, buttonW;
    private SharedPreferences loginInfo;
    private String cookie;
    private String taskIndex, dispatchId;
    /**
     * One Bundle is reused for every error message from both worker threads, so keys put by an
     * earlier message stay in it; handler reads only the key that matches msg.what.
     */
    Bundle bundleErr = new Bundle();
    private LinearLayout LinearLayout_event;
    private ArrayList<String> upTaskId;
    /**
     * 1 when opened from a task (the default is 2); only then are tasks fetched, shown as
     * checkboxes and at least one of them required.
     */
    private int from;
    /**
     * Task list from getFuntion, written on the worker thread before message 8 is sent and read by
     * handler to build the checkboxes.
     */
    private JSONArray data;
    private ArrayList<CheckBox> cbArr;
    private WordWrapView wordWrapView;
    private SharedPreferences.Editor editorLogin;
    /**
     * Dispatch step from the intent; upFuntion maps 30 or 35 to type 1, 60 or 65 to type 2, and
     * anything else to type 1.
     */
    private int step;
    /**
     * gpsPoint is "longitude,latitude" and gpsPointAdd is country plus address, both refreshed by
     * onLocationChanged. backTask stays "" unless the intent gives a non-empty value, and a
     * non-empty value switches the upload to eventUpBackPath.
     */
    private String imgUpPath, gpsPoint, gpsPointAdd, eventUpPath, backTask = "", eventUpBackPath, getTaskPath;
    private Gson gson = new Gson();
    private EditText remarkEdit;
    private ProgressBar progressBar;
    /**
     * Index into buttonArr of the selected event, -1 until one is tapped. upFuntion sends it plus
     * one as reportType, and index 9 (need_change) makes the remark mandatory.
     */
    private int whichButton = -1;
    /**
     * Created on the main thread, so its messages run there. Codes: 0 server error number, 1
     * server error text, 2 bad JSON, 3 network failure, 7 report accepted, 8 task list ready; any
     * other code shows a generic error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message ends a request, so the submit button, form and spinner are restored
            // before the case-specific handling.
            arrive_event.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
            LinearLayout_event.setVisibility(View.VISIBLE);
            switch (msg.what) {
                case 0:
                    // Error number 1 clears the saved login and opens LoginActivity with noAuto
                    // set to 1, then this activity finishes.
                    if (Integer.parseInt(msg.getData().getString("errNo")) == 1) { //未登录
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent intent = new Intent(EventActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());

                        break;
                    } else if (Integer.parseInt(msg.getData().getString("errNo")) == 100200 ||
                            Integer.parseInt(msg.getData().getString("errNo")) == 100201 ||
                            Integer.parseInt(msg.getData().getString("errNo")) == 100202) {

                        // Numbers 100200 to 100202 show their message and return to
                        // MainActivityFirst, closing this screen.
                        Toast.makeText(EventActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),
                                Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(EventActivity.this, MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                        break;
                    }
                    // Other error numbers only show errorCode's text and leave the form for
                    // another try.
                    Toast.makeText(EventActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),
                            Toast.LENGTH_SHORT).show();

                    arrive_event.setVisibility(View.VISIBLE);
                    break;

                case 1:
                    Toast.makeText(EventActivity.this,
                            msg.getData().getString("errMsg"),
                            Toast.LENGTH_SHORT).show();
                    arrive_event.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    Toast.makeText(EventActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    arrive_event.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    Toast.makeText(EventActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    arrive_event.setVisibility(View.VISIBLE);
                    break;
                // The report was accepted. The screen finishes in both branches, opening
                // MainActivityFirst first when canNot is 1.
                case 7:
                    LinearLayout_event.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    arrive_event.setVisibility(View.VISIBLE);
                    // canNot is set to 1 by upFuntion when the server accepted a report of
                    // type 8 or 10. Nothing here resets it.
                    if (CustomApplication.canNot == 1) {
                        Intent intent = new Intent(EventActivity.this, MainActivityFirst.class);
                        startActivity(intent);
                        Toast.makeText(EventActivity.this, "上报成功,因为上报因素，所以派车单终止", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(EventActivity.this, "上报成功", Toast.LENGTH_SHORT).show();
                    }
                    finish();
                    break;
                case 8:
                    arrive_event.setEnabled(true);
                    // One checkbox per entry of data. Its label is the task id that the submit
                    // handler later collects into upTaskId, so the text must stay the raw id.
                    for (int i = 0; i < data.length(); i++) {
                        CheckBox cBox = new CheckBox(EventActivity.this);
                        cBox.setText(data.optString(i));
                        wordWrapView.addView(cBox);
                        cbArr.add(cBox);

                    }
                    arrive_event.setVisibility(View.VISIBLE);
                    break;

                default:
                    Toast.makeText(EventActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    arrive_event.setVisibility(View.VISIBLE);
                    break;
            }
            super.handleMessage(msg);
        }
    };
    //定位
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Needed before the picture picker opens, checked in authority; PERMISSIONS_LOCATION is
     * checked in onCreate before anything else runs.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    /**
     * Request codes 2 and 4 sit beside 10 and 20 in one switch in onActivityResult, so all four
     * must stay distinct.
     */
    static final int requestCodeNum = 2;
    static final int requestCodeLocation = 4;

    static final String[] PERMISSIONS_LOCATION = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_main);
        CustomApplication.addActivity(this);
        // The push service is initialised only when it is not already on.
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if (!on) {
            PushManager.getInstance().initialize(getApplicationContext());
        }

        // On API 23 and up, prepare waits until location permission is granted. onActivityResult
        // calls it when PermissionsActivity returns -2; otherwise the screen closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果SDK在23以上
            PermissionsChecker mPermissionsChecker;
            mPermissionsChecker = new PermissionsChecker(this);
            ArrayList<String> lacksPermissionsList = mPermissionsChecker.lacksPermissions(PERMISSIONS_LOCATION);
            if (!lacksPermissionsList.isEmpty()) {
                //跳转到授予权限页面
                Intent intent = new Intent(this, PermissionsActivity.class);
                intent.putExtra("lackPermissionList", lacksPermissionsList);
                startActivityForResult(intent, requestCodeLocation);

            } else {
                prepare();
            }

        } else {
            prepare();
        }


    }

    private void prepare() {
        // Location updates start before anything else here. Until the first fix arrives, gpsPoint
        // and gpsPointAdd stay null and upFuntion leaves coordinate and address out.
        locationStart();
        //读取记录
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        cookie = loginInfo.getString("cookie", "");
        // All three server paths come from one properties file read through MyProperUtil.
        Properties properties = MyProperUtil.getProperties(getApplicationContext(), "eventUpPath");
        eventUpPath = properties.getProperty("eventUpPath");
        eventUpBackPath = properties.getProperty("eventUpBackPath");
        getTaskPath = properties.getProperty("getTaskPath");
        gridView = (GridView) findViewById(R.id.gridView_event);
        remarkEdit = (EditText) findViewById(R.id.editText_event);

        // The intent must carry extras; without them getExtras() returns null and this line
        // throws. taskIndex stays null when "index" is absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("index")) {
            taskIndex = bundle.getString("index");

        }
        dispatchId = bundle.getString("dispatchId");
        // step defaults to 0, which upFuntion treats as type 1; from defaults to 2, the mode
        // without task selection.
        step = bundle.getInt("step", 0);

        from = bundle.getInt("from", 2);

        if (bundle.containsKey("backTask") && !TextUtils.isEmpty(bundle.getString("backTask"))) {
            backTask = bundle.getString("backTask");

        }

        buttonArr = new ArrayList<>();
        arrive_event = (Button) findViewById(R.id.arrive_event);
        LinearLayout_event = (LinearLayout) findViewById(R.id.LinearLayout_event);
        arrive_event_del = (Button) findViewById(R.id.arrive_event_del);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // initButtons needs the buttonArr created above, and it fills buttonB and buttonW in the
        // same order as the buttons.
        initButtons();

        arrive_event_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second button only closes the screen without sending anything.
                finish();
            }
        });

        upTaskId = new ArrayList<>();
        wordWrapView = (WordWrapView) findViewById(R.id.view_wordwrap);
        cbArr = new ArrayList<>();
        // Task mode disables submit until getFuntion's reply arrives, and handler re-enables it on
        // any message. In other modes the task section is hidden and taskIndex is sent instead of
        // task ids.
        if (from == 1) { //任务提的
            arrive_event.setEnabled(false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getFuntion();
                }
            }).start();

        } else {
            ((LinearLayout) findViewById(R.id.textView8_event_l)).setVisibility(View.GONE);
        }

        //计算列数
        int col = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi;
        // Column count is the screen width in inches, rounded down, with a floor of 4: 1080 px at
        // 480 dpi gives 2, which is raised to 4.
        if (col < 4) {
            col = 4;
        }
        gridView.setNumColumns(col);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping the sentinel tile checks camera and storage permission and then opens
                // the picker; any other tile opens a preview of all paths starting at that
                // position.
                String imgPath = (String) parent.getItemAtPosition(position);
                if ("000000".equals(imgPath)) { //是otherbutton
                    authority();
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(EventActivity.this);
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(imagePaths);
                    startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                }
            }
        });

        // The sentinel goes last so it appears as the final tile.
        imagePaths.add("000000"); //otherbutton
        gridAdapter = new GridAdapter(imagePaths);
        gridView.setAdapter(gridAdapter);
        arrive_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Task ids are rebuilt from the checkboxes on every tap, so a box unchecked since
                // the last attempt is no longer sent.
                upTaskId.clear();
                if (cbArr.size() > 0) {
                    for (CheckBox tmp : cbArr) {
                        if (tmp.isChecked()) {
                            upTaskId.add(tmp.getText().toString());
                        }
                    }
                }

                // Checks run in this order: need_change (index 9) needs a remark, an event must be
                // chosen, and task mode needs at least one checked task.
                if (whichButton == 9 && TextUtils.isEmpty(remarkEdit.getText().toString())) {
                    remarkEdit.setError(getString(R.string.error_field_need_car));
                    remarkEdit.requestFocus();
                } else if (whichButton == -1) {
                    Toast.makeText(EventActivity.this, "没有选择事件", Toast.LENGTH_SHORT).show();
                } else if (upTaskId.size() ==
                        0 && from == 1) {
                    Toast.makeText(EventActivity.this, "没有选择任务单", Toast.LENGTH_SHORT).show();
                } else {
                    LinearLayout_event.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    arrive_event.setEnabled(false);
                    boolean tag = true;

                    // Every path, the sentinel included, has its extension checked. The "000000"
                    // case lets the sentinel through, and the first unsupported type stops the
                    // upload and restores the form.
                    if (imagePaths.size() != 0) {
                        for (String tmp : imagePaths) {
                            String type = Util.getExtensionName(tmp);
                            //判断文件类型是否可以上传
                            if (!(type.equals("jpg") ||
                                    type.equals("jpeg") ||
                                    type.equals("png") || type.equals("000000"))) {
                                tag = false;
                                Toast.makeText(EventActivity.this, "图片."+type+"格式不支持请重新选择", Toast.LENGTH_SHORT).show();
                                break;
                            }
                        }
                    }
                    if (tag) {
                        // upFuntion blocks on the network, so it runs off the main thread and
                        // answers through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                upFuntion();
                            }
                        }).start();
                    } else {
                        LinearLayout_event.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        arrive_event.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * 权限
     */
    private void authority() {

        //判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //如果SDK在23以上
            PermissionsChecker mPermissionsChecker;
            mPermissionsChecker = new PermissionsChecker(this);
            ArrayList<String> lacksPermissionsList = mPermissionsChecker.lacksPermissions(PERMISSIONS);
            if (!lacksPermissionsList.isEmpty()) {
                //跳转到授予权限页面
                Intent intent = new Intent(this, PermissionsActivity.class);
                intent.putExtra("lackPermissionList", lacksPermissionsList);
                startActivityForResult(intent, requestCodeNum);
            } else {
                doImg();
            }
        } else {
            doImg();
        }

    }

    /**
     * The picker allows four pictures in total and starts from the current list; its result comes
     * back under REQUEST_CAMERA_CODE.
     */
    private void doImg() {
        PhotoPickerIntent intent = new PhotoPickerIntent(EventActivity.this);
        intent.setSelectModel(SelectModel.MULTI);
        intent.setShowCarema(true);
        intent.setMaxTotal(4);
        intent.setSelectedPaths(imagePaths);
        startActivityForResult(intent, REQUEST_CAMERA_CODE);
    }


    /**
     * Runs on a worker thread. It fetches the dispatch's tasks with a GET carrying dispatchId and
     * the cookie; HttpUtils returns an array holding the status, then the body.
     */
    private void getFuntion() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId", dispatchId);
        if (params != null) {

            String[] result = HttpUtils.loginByGet(getTaskPath, params, "utf-8", cookie);
            if (result[0] == "success") {

                try {

                    // noBOM is applied twice to the body before parsing.
                    result[1] = JsonTools.noBOM(result[1]);
                    result[1] = JsonTools.noBOM(result[1]);

                    JSONObject jsonObject = new JSONObject(result[1]);
                    int errno = jsonObject.getInt("errno");
                    // A non-zero errno with errMsg becomes message 1; without errMsg the number
                    // goes as message 0, so handler can act on specific numbers.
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

                       // data must be set before message 8 is sent, because handler reads it when
                       // that message arrives.
                       data = jsonObject.getJSONArray("data");

                        Message msg = new Message();
                        msg.what = 8;
                        handler.sendMessage(msg);
                    }
                } catch ( JSONException e) {
                    // A parse failure sends message 2 with the exception text followed by the raw
                    // body, which handler shows as a toast.
                    Message msg = new Message();
                    msg.what = 2;
                    bundleErr.putString("errJson", e.toString() + result[1]);
                    msg.setData(bundleErr);
                    handler.sendMessage(msg);
                }

            } else {
                // Any status other than "success" is treated as a communication failure and sent
                // as message 3.
                Message msg = new Message();
                msg.what = 3;
                bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Runs on a worker thread. It builds the form fields for the report from the pictures, step,
     * remark, chosen event, tasks, location and dispatch, posts them and answers through handler.
     */
    private void upFuntion() {
        Map<String, String> params = new HashMap<String, String>();
        // More than one entry means at least one picture besides the sentinel. Every entry but
        // the trailing sentinel is encoded; imagePaths keeps it for the grid.
        if (imagePaths.size() > 1) {
            ArrayList<HashMap<String, String>> imagePathsJson = new ArrayList<>();

            for (String tmp : imagePaths.subList(0, imagePaths.size() - 1)) {
                String type = Util.getExtensionName(tmp);
                // Files whose size is 0, or at least 10000 in FileSizeUtil's unit 2, are left out.
                // Quality is 100000 divided by the size and capped at 100: a size of 2000 gives
                // 50, and a size of 500 gives 200, which is capped to 100.
                double Fsize = FileSizeUtil.getFileOrFilesSize(tmp, 2);
                if(Fsize != 0 && Fsize < 10000) {
                    int quality = (int) (100000 / Fsize) ;
                    if(quality > 100)
                        quality = 100;
                    String Base64Img = Base64Util.imgToBase64(tmp, type, quality);
                    // A null encoding drops that picture. If no picture survives, no img field is
                    // sent.
                    if (Base64Img != null) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("content", Base64Img);
                        map.put("type", type);
                        imagePathsJson.add(map);
                    }
                }
            }
            // img is a JSON array of objects, each holding content (the Base64 text) and type (the
            // extension).
            if (imagePathsJson.size() > 0)
                params.put("img", gson.toJson(imagePathsJson));
        }
        //提交事件
        if (step == 30 || step == 35) {
            params.put("type", "1"); //装货
        } else if (step == 60 || step == 65) {
            params.put("type", "2"); //卸货
        } else {
            params.put("type", "1");
        }

        // The remark is sent only when non-empty. The need_change case relies on the submit
        // handler having already refused an empty one.
        if (!TextUtils.isEmpty(remarkEdit.getText().toString())) {
            params.put("remark", remarkEdit.getText().toString());

        }

        // reportType is the button index plus 1, so it runs 1 to 10 in initButtons order. 8 is
        // fankong and 10 is need_change.
        params.put("reportType", String.valueOf(whichButton + 1));

        // In task mode with checked tasks the ids are joined by commas, so tasks A and B give
        // "A,B"; otherwise taskIndex is sent.
        if (upTaskId.size() > 0 && from == 1) {
            String taskStr = "";
            for (String tmp : upTaskId) {
                taskStr = taskStr + tmp + ",";
            }
            params.put("taskId", taskStr.substring(0, taskStr.length() - 1));
        } else {
            params.put("taskIndex", taskIndex);
        }

        // Coordinates and address are sent only once a location fix has arrived.
        if (!TextUtils.isEmpty(gpsPoint)){
            params.put("coordinate", gpsPoint);
        }

        if (!TextUtils.isEmpty(gpsPointAdd)){
            params.put("address", gpsPointAdd);
        }

        params.put("dispatchId", dispatchId);

        // A non-empty backTask replaces any taskId built from the checkboxes, and it also selects
        // eventUpBackPath below.
        if (!TextUtils.isEmpty(backTask)) {
            params.put("taskId", backTask);
        }

        // When taskIndex is null, the taskIndex key put above is removed again, so no null value
        // is posted.
        if (taskIndex == null) {
            if (params.containsKey("taskIndex")) {
                params.remove("taskIndex");
            }

        }

        if (params != null) {

            String result[] = null;
            // timeOut is a static HttpUtils setting. It is raised to 80000 for this post and then
            // set to 20000 afterwards, the value any later request uses.
            HttpUtils.timeOut = 80000;
            if (!TextUtils.isEmpty(backTask)) {
                result = HttpUtils.loginByPost(eventUpBackPath, params, "UTF-8", cookie);
            } else {
                result = HttpUtils.loginByPost(eventUpPath, params, "UTF-8", cookie);
            }
            HttpUtils.timeOut = 20000;
            if (result[0] == "success") {

                try {

                    result[1] = JsonTools.noBOM(result[1]);
                    result[1] = JsonTools.noBOM(result[1]);

                    JSONObject jsonObject = new JSONObject(result[1]);
                    int errno = jsonObject.getInt("errno");
                    // Errors are handled as in getFuntion: message 1 with errMsg, otherwise
                    // message 0 with the number.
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
                        // An accepted fankong or need_change report stops the dispatch here.
                        if ((whichButton + 1) == 10 || (whichButton + 1) == 8) {
                            CustomApplication.canNot = 1;
                        }
                        Message msg = new Message();
                        msg.what = 7;
                        handler.sendMessage(msg);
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
    }

    /**
     * 初始化事件按钮及其图标，按钮顺序对应上报类型
     */
    private void initButtons()  {
        // Order matters: a button's position in buttonArr is the index stored in whichButton and
        // sent, plus one, as reportType. buttonB and buttonW must follow the same order for
        // downFunction's lookup, and the icon ids are stored as strings that are parsed back
        // there.
        buttonArr.clear();
        buttonB = new ArrayList<>();
        buttonW = new ArrayList<>();

        Button duche = (Button) findViewById(R.id.duche);
        buttonB.add(String.valueOf(R.mipmap.ducheb));
        buttonW.add(String.valueOf(R.mipmap.duchew));
        Button cheliangguzhang = (Button) findViewById(R.id.cheliangguzhang);
        buttonB.add(String.valueOf(R.mipmap.guzhangb));
        buttonW.add(String.valueOf(R.mipmap.guzhangw));
        Button jiaotongshigu = (Button) findViewById(R.id.jiaotongshigu);
        buttonB.add(String.valueOf(R.mipmap.shigub));
        buttonW.add(String.valueOf(R.mipmap.shiguw));
        Button yichangtianqi = (Button) findViewById(R.id.yichangtianqi);
        buttonB.add(String.valueOf(R.mipmap.tianqib));
        buttonW.add(String.valueOf(R.mipmap.tianqiw));
        Button changshijian = (Button) findViewById(R.id.changshijian);
        buttonB.add(String.valueOf(R.mipmap.longb));
        buttonW.add(String.valueOf(R.mipmap.longw));
        Button huowuyichang = (Button) findViewById(R.id.huowuyichang);
        buttonB.add(String.valueOf(R.mipmap.yichangb));
        buttonW.add(String.valueOf(R.mipmap.yichangw));
        Button haiguanjiancha = (Button) findViewById(R.id.haiguanjiancha);
        buttonB.add(String.valueOf(R.mipmap.haiguanb));
        buttonW.add(String.valueOf(R.mipmap.haiguanw));
        Button fankong = (Button) findViewById(R.id.fankong);
        buttonB.add(String.valueOf(R.mipmap.fankongb));
        buttonW.add(String.valueOf(R.mipmap.fankongw));
        Button others = (Button) findViewById(R.id.others);
        buttonB.add(String.valueOf(R.mipmap.othersb));
        buttonW.add(String.valueOf(R.mipmap.othersw));
        Button need_change = (Button) findViewById(R.id.need_change);
        buttonB.add(String.valueOf(R.mipmap.need_changeb));
        buttonW.add(String.valueOf(R.mipmap.need_changew));


        buttonArr.add(duche);
        buttonArr.add(cheliangguzhang);
        buttonArr.add(jiaotongshigu);
        buttonArr.add(yichangtianqi);
        buttonArr.add(changshijian);
        buttonArr.add(huowuyichang);
        buttonArr.add(haiguanjiancha);
        buttonArr.add(fankong);
        buttonArr.add(others);
        buttonArr.add(need_change);


        for (Button tmp : buttonArr) {
            tmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped button gets its selected background here; downFunction then
                    // resets every other button and sets the icons and text colours.
                    v.setBackgroundResource(R.color.color_50a0fb);
                    downFunction(v);
                }
            });
        }
    }

    /**
     * 记录选中的事件按钮并高亮，其余按钮恢复默认样式
     *
     * @param v 被点击的按钮
     */
    private void downFunction(View v) {

        // i tracks the position in buttonArr, which matches buttonB and buttonW. For the button
        // whose id matches v, i becomes whichButton.
        int i = 0;
        for (Button tmp : buttonArr) {
            // Unselected buttons get the default background, black text and their buttonB icon.
            if (tmp.getId() != v.getId()) {

                tmp.setBackgroundResource(R.drawable.event_button);
                Resources.Theme theme = getTheme();
                //如果SDK在23以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int b = getResources().getColor(R.color.black, theme);
                    tmp.setTextColor(b);
                } else {
                    int b = getResources().getColor(R.color.black);
                    tmp.setTextColor(b);
                }
                Drawable leftDrawable = null;
                // getDrawable with a theme exists from API 21 and getColor with a theme from API
                // 23, hence the version checks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    leftDrawable = getResources().getDrawable(Integer.parseInt(buttonB.get(i)));
                } else {
                    leftDrawable = getResources().getDrawable(Integer.parseInt(buttonB.get(i)), theme);
                }
                // setCompoundDrawables needs explicit bounds, here the drawable's minimum size.
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                tmp.setCompoundDrawables(leftDrawable, null, null, null);

            } else {
                whichButton = i;
                // Index 9 is need_change; its hint asks for the change location, which the submit
                // check requires.
                if(whichButton == 9)
                {
                    remarkEdit.setHint("请输入备注(必须上报换车地点)");
                }
                else
                {
                    remarkEdit.setHint("请输入备注");
                }

                Resources.Theme theme = getTheme();
                //如果SDK在23以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int b = getResources().getColor(R.color.white, theme);
                    tmp.setTextColor(b);
                } else {
                    int b = getResources().getColor(R.color.white);
                    tmp.setTextColor(b);
                }
                Drawable leftDrawable = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    leftDrawable = getResources().getDrawable(Integer.parseInt(buttonW.get(i)));
                } else {
                    leftDrawable = getResources().getDrawable(Integer.parseInt(buttonW.get(i)), theme);
                }
                leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                tmp.setCompoundDrawables(leftDrawable, null, null, null);

            }
            i++;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled picker or permission page leaves the
        // current state unchanged.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case requestCodeNum:
                    // PermissionsActivity returns -2 when permission is granted; a missing extra
                    // reads as -3 and counts as refused.
                    int returnedData = data.getIntExtra("data_return", -3);
                    if (returnedData == -2) { //授权完成
                        doImg();
                    } else {
                        Toast.makeText(EventActivity.this, "没有授予图片权限无法继续。", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_CAMERA_CODE:
                    // The picker and the preview both return the full new selection, which
                    // replaces imagePaths.
                    loadAdpater(data.getStringArrayListExtra("select_result"));
                    break;
                case REQUEST_PREVIEW_CODE:
                    loadAdpater(data.getStringArrayListExtra("preview_result"));
                    break;
                case requestCodeLocation:
                    int returnedData2 = data.getIntExtra("data_return", -3);
                    if (returnedData2 == -2) { //授权完成
                        prepare();
                    } else {
                        Toast.makeText(EventActivity.this, "没有授予定位权限无法继续。", Toast.LENGTH_SHORT).show();
                        // Without location permission prepare never ran, so the screen is left.
                        onBackPressed();
                    }
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Rebuilds imagePaths from the returned list. Any sentinel in it is removed and one is
     * appended last, so upFuntion's skip of the final entry drops only the sentinel. A new adapter
     * is set so the grid redraws.
     */
    private void loadAdpater(ArrayList<String> paths) {
        if (imagePaths != null && imagePaths.size() > 0) {
            imagePaths.clear();
        }

        if (paths.contains("000000")) { //otherbutton
            paths.remove("000000");
        }
        paths.add("000000");
        imagePaths.addAll(paths);
        gridAdapter = new GridAdapter(imagePaths);

        gridView.setAdapter(gridAdapter);
        try {
            new JSONArray(imagePaths);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private class GridAdapter extends BaseAdapter {
        private ArrayList<String> listUrls;
        private LayoutInflater inflater;

        public GridAdapter(ArrayList<String> listUrls) {
            this.listUrls = listUrls;
            // A list of exactly 11 entries (REQUEST_CAMERA_CODE + 1) loses its last entry before
            // display. The adapter holds the list it was given, so imagePaths shrinks as well.
            if (listUrls.size() == REQUEST_CAMERA_CODE + 1) {
                listUrls.remove(listUrls.size() - 1);
            }
            inflater = LayoutInflater.from(EventActivity.this);

        }

        @Override
        public int getCount() {
            return listUrls.size();
        }

        @Override
        public String getItem(int position) {
            return listUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through the holder stored in the view's tag, so findViewById runs
            // once per inflated row.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image, parent, false);
                holder.image = (ImageView) convertView
                        .findViewById(R.id.imageViewPic);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String path = listUrls.get(position);
            // The sentinel shows the add-picture icon at a fixed 120 by 120 pixels; real paths
            // load through Glide with an error placeholder.
            if (path.equals("000000")) {
                holder.image.setImageResource(R.mipmap.pic_up);
                holder.image.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
            } else {
                Glide.with(EventActivity.this)
                        .load(path)
                        .placeholder(R.mipmap.default_error)
                        .error(R.mipmap.default_error)
                        .centerCrop()
                        .crossFade()
                        .into(holder.image);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView image;
        }


    }

    private void locationStart() {

        // Continuous high-accuracy updates every 1000 ms with addresses, GPS not preferred over
        // network and cached fixes enabled; each fix goes to onLocationChanged.
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        locationOption.setOnceLocation(false);
        locationClient.setLocationListener(this);
        locationOption.setNeedAddress(true);
        locationOption.setGpsFirst(false);
        locationOption.setLocationCacheEnable(true);
        locationOption.setInterval(1000);
        locationClient.setLocationOption(locationOption);

        locationClient.startLocation();

    }


    @Override
    public void onLocationChanged(AMapLocation loc) {
        if (null != loc) {
            // Called on every fix, and the last fix before submit is what upFuntion sends. The
            // coordinate string puts longitude first, for example "121.4,31.2".
            gpsPointAdd = loc.getCountry() + loc.getAddress();
            gpsPoint = loc.getLongitude() + "," + loc.getLatitude();
        }
    }


    @Override
    public void onBackPressed() {
        // Location is stopped both here and in onDestroy; nulling the client lets whichever runs
        // second skip it.
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != locationClient) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }
}
