/*
 * Lets a driver attach photos in four groups to one stop of a dispatch, then uploads them and
 * moves the dispatch on to its next step. Grid taps store the group number in clickTag, pass
 * through the permission check in authority to the photo picker or the preview, and
 * onActivityResult hands the returned paths to loadAdpater, which refills that group's list. The
 * finish button checks the lists and starts a worker thread. That thread runs the group uploads,
 * then overFunction, then nextFunction, in that order. Each step reports back to the main thread
 * only by posting a Message to handler, whose what code selects a toast, a redirect or the next
 * screen.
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
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.Base64Util;
import com.torlarel.www.ceslogistics.Tools.Debug;
import com.torlarel.www.ceslogistics.Tools.FileSizeUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.PermissionsChecker;
import com.torlarel.www.ceslogistics.Tools.Util;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.lidong.photopicker.ImageCaptureManager;
import com.lidong.photopicker.SelectModel;
import com.lidong.photopicker.intent.PhotoPickerIntent;
import com.lidong.photopicker.intent.PhotoPreviewIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickUpImgActivity extends AppCompatActivity {
    private ImageCaptureManager captureManager;

    /**
     * Request codes that onActivityResult uses to tell a picker result from a preview result; both
     * results go to loadAdpater with the group taken from clickTag.
     */
    private static final int REQUEST_CAMERA_CODE = 10;
    private static final int REQUEST_PREVIEW_CODE = 20;
    /**
     * The four photo groups, tapped as clickTag 1, 2, 4 and 5 and uploaded under the keys "20",
     * "21", "22" and "99". Each list holds file paths followed by the "000000" tile, so size 1
     * means no photo chosen.
     */
    private ArrayList<String> imagePaths = new ArrayList<>();
    private ArrayList<String> imagePaths2 = new ArrayList<>();
    private ArrayList<String> imagePaths4 = new ArrayList<>();
    private ArrayList<String> imagePaths5 = new ArrayList<>();
    /**
     * Each adapter wraps its list directly without copying it, so a list change shows once
     * loadAdpater sets a new adapter on the grid.
     */
    private GridAdapter gridAdapter;
    private GridAdapter gridAdapter2;
    private GridAdapter gridAdapter3;
    private GridAdapter gridAdapter4;
    private GridAdapter gridAdapter5;
    private GridView gridView;
    private GridView gridView2;
    private GridView gridView3;
    private GridView gridView4;
    private GridView gridView5;
    private ImageButton fab;
    private EditText cid;
    private EditText sealNo;
    private EditText remarkEdit;
    private String remark;
    /**
     * Serializes one photo group at a time into the "img" request parameter.
     */
    private Gson gson = new Gson();
    private String taskIndex;
    private String taskIdText;
    private SharedPreferences loginInfo;
    private String TAG = PickUpImgActivity.class.getSimpleName();
    private String cookie;
    private String dispatchId;
    private Button mButton;
    /**
     * Set in onCreate from step: 20 for a delivery step, 10 otherwise. It is sent as the "type"
     * parameter and picks the PointActivity step behind the row link.
     */
    private int type;
    private ProgressBar progressBar_pic;
    private String imgUpPath;
    private String leavePointUrlPath;
    private String leaveBackPointUrlPath;
    private String nextTaskUrlPath;
    private String nextBackTaskUrlPath;
    private TextView row;
    /**
     * Stays "" unless the intent carries a non-empty "backTask". When non-empty it switches the
     * upload and leave requests to the back URLs and sends it as "taskId" in place of "taskIndex".
     */
    private String backTask = "";
    /**
     * Starts at 1. overFunction overwrites it from the server's "isthelast" only when backTask is
     * set, and 0 sends nextFunction to the back-task URL and makes handler case 7 open
     * ShowPointActivity.
     */
    private int tagGo = 1;
    private String imgBackUp;
    private TextView textView66;
    private ImageButton expandButton;
    /**
     * step decides the mode in onCreate and is passed on to EventActivity. When two is 1, a
     * delivery no longer requires a receipt photo and the hint textView63 stays hidden.
     */
    private int step;
    private int two;
    private Class continueClass;
    /**
     * Group number (1, 2, 4 or 5) of the grid last tapped. doImg reads it when the picker opens,
     * and loadAdpater reads it again when the result returns, so it must not change between the
     * two.
     */
    private int clickTag;
    /**
     * Photo groups prepared for upload, keyed by upload key. Insertion order is kept, so requests
     * go out as "21", "20", "22", "99" for whichever groups are present.
     */
    private LinkedHashMap<String, ArrayList<HashMap<String, String>>> mapAll = new LinkedHashMap<>();
    /**
     * One Bundle reused for every message the worker threads post. Keys from earlier messages
     * (errNo, errMsg, errJson, errIntenet, json) stay in it, and handler reads only the key its
     * what code names.
     */
    Bundle bundleErr = new Bundle();

    /**
     * Scale for JPEG-style quality: quality = SIZE / file size, capped at 100. A size of 800 gives
     * 40000 / 800 = 50, and a size of 300 gives 133, which is cut to 100.
     */
    private static final int SIZE = 40000;

    /**
     * Permissions checked on API 23 and above before the picker opens. Any that are missing go to
     * PermissionsActivity.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    /**
     * Request code for PermissionsActivity. Its reply carries "data_return", and -2 there lets the
     * picker open.
     */
    static final int requestCodeNum = 2;

    /**
     * Created while the activity is built on the main thread, so it uses the main looper and every
     * UI change below runs on the main thread even though the messages come from a worker.
     */
    private Handler handler = new Handler() {

        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Any message first re-enables the button and shows the collapsed header and expand
            // button again. The button's visibility is restored only in the error branches below.
            mButton.setEnabled(true);
            textView66.setVisibility(View.VISIBLE);
            expandButton.setVisibility(View.VISIBLE);
            progressBar_pic.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    // errNo 1 wipes the stored login, including the cookie, and opens
                    // LoginActivity with noAuto = 1 so that it does not log in again by itself.
                    // The current screen then finishes.
                    if (Integer.parseInt(msg.getData().getString("errNo")) == 1) {
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent intent = new Intent(PickUpImgActivity.this, LoginActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("noAuto", 1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());

                    } else if (Integer.parseInt(msg.getData().getString("errNo")) == 100200
                            || Integer.parseInt(msg.getData().getString("errNo")) == 100201
                            || Integer.parseInt(msg.getData().getString("errNo")) == 100202
                            || Integer.parseInt(msg.getData().getString("errNo")) == 10021) {
                        // These four codes show their text from errorCode and drop the user back
                        // on the main screen, leaving this stop unfinished.
                        Toast.makeText(PickUpImgActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(PickUpImgActivity.this, MainActivityFirst.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any other numeric code only shows its text and makes the button visible
                        // again, so the user can retry from the same screen.
                        Toast.makeText(PickUpImgActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))),
                                Toast.LENGTH_SHORT).show();
                        progressBar_pic.setVisibility(View.GONE);
                        mButton.setVisibility(View.VISIBLE);

                    }


                    break;
                // what 1 carries the server's own errMsg. The screen stays open for a retry.
                case 1:
                    Toast.makeText(PickUpImgActivity.this, msg.getData().getString("errMsg"),
                            Toast.LENGTH_SHORT).show();
                    progressBar_pic.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);

                    break;
                // what 2 carries the JSON parse error followed by the raw response body.
                case 2:
                    Toast.makeText(PickUpImgActivity.this, msg.getData().getString("errJson"),
                            Toast.LENGTH_SHORT).show();
                    progressBar_pic.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);

                    break;
                // what 3 means the request itself did not return "success". It shows a fixed retry
                // message.
                case 3:
                    Toast.makeText(PickUpImgActivity.this, msg.getData().getString("errIntenet"),
                            Toast.LENGTH_SHORT).show();
                    progressBar_pic.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);

                    break;
                // what 8 gets only the common view reset above.
                case 8:
                    break;
                // what 7 is the success reply from nextFunction, passed as the raw body under
                // "json". It chooses the next screen and closes this one.
                case 7: {
                    String dataTmp = msg.getData().getString("json");
                    try {
                        JSONObject jsonObject = new JSONObject(dataTmp);
                        String nextTask = "";
                        String nextBackTask = "";

                        // After the last back task (tagGo 0) only "nextbackTask" is read and
                        // ShowPointActivity follows whatever the step. Otherwise "nextseq" is read
                        // and the server's step picks the screen.
                        if (tagGo == 0) {
                            nextBackTask = jsonObject.getJSONObject("data").optString("nextbackTask");
                            continueClass = ShowPointActivity.class;
                        } else {
                            CustomApplication.setBack(0);
                            nextTask = jsonObject.getJSONObject("data").optString("nextseq");
                            // Steps 30, 40, 50, 60 and 100 choose a screen. Any other step returns
                            // to the main screen, which routes the dispatch by its step.
                            switch (jsonObject.getJSONObject("data").optInt("step")) {
                                case 30:
                                    continueClass = ShowPointActivity.class;
                                    break;
                                case 40:
                                    continueClass = DeclareActivity.class;
                                    break;
                                case 50:
                                    continueClass = PointActivity.class;
                                    break;
                                case 60:
                                    continueClass = ShowPointActivity.class;
                                    break;
                                case 100:
                                    // Step 100 marks the dispatch as done: it sets the global type
                                    // to 8, shows a toast with the dispatch id and returns to the
                                    // main screen.
                                    CustomApplication.type = 8;
                                    continueClass = MainActivityFirst.class;
                                    Toast.makeText(PickUpImgActivity.this, "派车单" + dispatchId+"已经完成", Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    continueClass = MainActivityFirst.class;
                                    break;
                            }


                        }
                        // Extras for the next screen: come = 2 and the dispatch id always. step is
                        // 90 when a nextbackTask came back, else the server's step. index and
                        // backTask are added only when non-empty. For
                        // {"data":{"step":40,"nextseq":"3"}} with tagGo 1, DeclareActivity opens
                        // with step 40 and index "3".
                        Intent intent = new Intent(PickUpImgActivity.this, continueClass);
                        Bundle bundle = new Bundle();
                        bundle.putInt("come", 2);
                        if (!TextUtils.isEmpty(nextBackTask)) {
                            bundle.putInt("step", 90);
                        } else {
                            bundle.putInt("step", jsonObject.getJSONObject("data").optInt("step"));
                        }
                        if (!TextUtils.isEmpty(nextTask)) {
                            bundle.putString("index", nextTask);
                        }
                        if (!TextUtils.isEmpty(nextBackTask)) {
                            bundle.putString("backTask", nextBackTask);
                        }
                        bundle.putString("dispatchId", dispatchId);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();


                    } catch (JSONException e) {
                        // A reply that does not parse here only prints the trace, and no screen
                        // change happens.
                        e.printStackTrace();
                    }
                    break;
                }
                // Any unexpected what code gets a generic error toast and the button back.
                default:
                    Toast.makeText(PickUpImgActivity.this, "未知错误",
                                Toast.LENGTH_SHORT).show();
                    progressBar_pic.setVisibility(View.GONE);
                    mButton.setVisibility(View.VISIBLE);
                    break;

        }
        super.handleMessage(msg);
    }
};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must be present: getExtras() is dereferenced without a check. "index" and
        // "dispatchId" may come back null if the caller left them out.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_up_main);
        CustomApplication.addActivity(this);
        // Starts the push service for the app if it is not already on.
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if (!on) {
            PushManager.getInstance().initialize(getApplicationContext());
        }
        Bundle bundle = getIntent().getExtras();
        taskIndex = bundle.getString("index");
        if (bundle.containsKey("taskIdText")) {
            taskIdText = bundle.getString("taskIdText");
        }
        step = bundle.getInt("step", 0);
        two = bundle.getInt("two", 0);
        dispatchId = bundle.getString("dispatchId");
        // backTask is replaced only by a non-empty value, so an empty extra keeps the "" default
        // and the front-task URLs.
        if (bundle.containsKey("backTask")){
            if (!TextUtils.isEmpty(bundle.getString("backTask"))){
                backTask = bundle.getString("backTask");
            }
        }
        // All six endpoint paths come from the "imgUp" properties file. The plain names are for
        // front tasks, and the Back/back names are for back tasks.
        Properties properties = MyProperUtil.getProperties(getApplicationContext(), "imgUp");
        imgUpPath = properties.getProperty("imgUp");
        leavePointUrlPath = properties.getProperty("leavePointUrlPath");
        nextTaskUrlPath = properties.getProperty("nextTaskUrlPath");
        leaveBackPointUrlPath = properties.getProperty("leaveBackPointUrlPath");
        nextBackTaskUrlPath = properties.getProperty("nextBackTaskUrlPath");
        imgBackUp = properties.getProperty("imgBackUp");
        loginInfo = getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
        // Session cookie sent with every request below. It is "" when no login is stored.
        cookie = loginInfo.getString("cookie", "");
        textView66 = (TextView) findViewById(R.id.textView66);
        expandButton = (ImageButton) findViewById(R.id.imageButton2);
        // Reveals the top panel and the scroll area, and hides this button and its label until
        // handler shows them again after a message.
        expandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LinearLayout ltop = (LinearLayout) findViewById(R.id.ltop);
                ScrollView sv = (ScrollView) findViewById(R.id.ScrollView);
                ltop.setVisibility(View.VISIBLE);
                sv.setVisibility(View.VISIBLE);
                textView66.setVisibility(View.GONE);
                expandButton.setVisibility(View.GONE);
            }
        });
        cid = (EditText) findViewById(R.id.editText);
        sealNo = (EditText) findViewById(R.id.editText2);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView2 = (GridView) findViewById(R.id.gridView2);
        gridView4 = (GridView) findViewById(R.id.gridView4);
        gridView5 = (GridView) findViewById(R.id.gridView5);
        row = (TextView) findViewById(R.id.pic_up_row);
        mButton = (Button) findViewById(R.id.arrive_over);
        progressBar_pic = (ProgressBar) findViewById(R.id.progressBar_pic);
        // Steps 30 and 35 are pick-up (type 10), and 60 and 65 are delivery (type 20). Every other
        // step is treated as the return leg: type 10, with the row link hidden. Each mode also
        // sets the global CustomApplication.type and the button label.
        if (step == 30 || step == 35) {
            type = 10;
            CustomApplication.type = 3;
            mButton.setText("提货完毕");
        } else if (step == 60 || step == 65) {
            type = 20;
            CustomApplication.type = 7;
            mButton.setText("送货完毕");
        } else {
            type = 10;
            CustomApplication.type = -3;
            mButton.setText("返厂完毕");
            row.setVisibility(View.GONE);

        }
        // The hint is shown under the same condition that makes the receipt group mandatory in the
        // button check below.
        if ((type == 20) && two != 1) {
            TextView textView63 = (TextView) findViewById(R.id.textView63);
            textView63.setVisibility(View.VISIBLE);
        }
        fab = (ImageButton) findViewById(R.id.fab_pic_up);
        // Opens EventActivity with this stop's step, index, backTask and dispatch. This screen is
        // not finished, so the user can come back to it.
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(PickUpImgActivity.this, EventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("come", 2);
                bundle.putInt("step", step);
                bundle.putInt("from", 2);
                bundle.putString("index",taskIndex);
                if (!TextUtils.isEmpty(backTask)) {
                    bundle.putString("backTask", backTask);
                }
                bundle.putString("dispatchId", dispatchId);
                intent.putExtras(bundle);
                startActivity(intent);

            }
        });
        // Returns to PointActivity for this task at step 20 for pick-up and return, or at step 50
        // for delivery, and closes this screen.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent intent = new Intent(PickUpImgActivity.this, PointActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("index", taskIndex);
                int stepPoint;
                if (type ==10){
                    stepPoint = 20;
                }else {
                    stepPoint = 50;
                }
                bundle.putInt("step", stepPoint);
                bundle.putString("dispatchId", dispatchId);
                intent.putExtras(bundle);
                PickUpImgActivity.this.startActivity(intent);
                finish();
            }

        });


        remarkEdit = (EditText) findViewById(R.id.et_context);
        // Column count is the screen width in whole inches (pixels over dpi, truncated), with a
        // floor of 5. For example, 1080 px at 480 dpi gives 2, which is raised to 5.
        int w = getResources().getDisplayMetrics().widthPixels;
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        int cols = w / densityDpi;
        cols = cols < 5 ? 5 : cols;
        gridView.setNumColumns(cols);
        gridView2.setNumColumns(cols);
        gridView4.setNumColumns(cols);
        gridView5.setNumColumns(cols);
        // Tapping the "000000" tile opens the picker through authority. Tapping a photo opens the
        // preview at that position over this group's list. clickTag is set first because both
        // results come back through loadAdpater.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickTag = 1;
                String imgs = (String) parent.getItemAtPosition(position);
                if ("000000".equals(imgs)) {
                    authority();
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(PickUpImgActivity.this);
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(imagePaths);
                    startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                }
            }
        });
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickTag = 2;
                String imgs = (String) parent.getItemAtPosition(position);
                if ("000000".equals(imgs)) {
                    authority();
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(PickUpImgActivity.this);
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(imagePaths2);
                    startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                }
            }
        });
        gridView4.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickTag = 4;
                String imgs = (String) parent.getItemAtPosition(position);
                if ("000000".equals(imgs)) {
                    authority();
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(PickUpImgActivity.this);
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(imagePaths4);
                    startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                }
            }
        });
        gridView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clickTag = 5;
                String imgs = (String) parent.getItemAtPosition(position);
                if ("000000".equals(imgs)) {
                    authority();
                } else {
                    PhotoPreviewIntent intent = new PhotoPreviewIntent(PickUpImgActivity.this);
                    intent.setCurrentItem(position);
                    intent.setPhotoPaths(imagePaths5);
                    startActivityForResult(intent, REQUEST_PREVIEW_CODE);
                }
            }
        });
        // Each list starts with the "000000" add-photo tile. It stays the last element from here
        // on: loadAdpater re-appends it, and the upload encodes every entry but the last.
        imagePaths.add("000000");
        imagePaths2.add("000000");
        imagePaths4.add("000000");
        imagePaths5.add("000000");
        gridAdapter = new GridAdapter(imagePaths);
        gridView.setAdapter(gridAdapter);
        gridAdapter2 = new GridAdapter(imagePaths2);
        gridView2.setAdapter(gridAdapter2);
        gridAdapter4 = new GridAdapter(imagePaths4);
        gridView4.setAdapter(gridAdapter4);
        gridAdapter5 = new GridAdapter(imagePaths5);
        gridView5.setAdapter(gridAdapter5);
        // Three checks run before any upload: the global canNot block, the receipt rule for
        // deliveries, and the file extension of every entry in all four groups.
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (CustomApplication.canNot == 1){
                    Toast.makeText(PickUpImgActivity.this, "无法继续执行，请等待换车", Toast.LENGTH_LONG).show();
                    return;
                }
                // A receipt list of size 1 holds only the tile, so a delivery with two != 1 is
                // refused until at least one receipt photo is chosen.
                if (((imagePaths2.size() < 2)) && two != 1 && (type == 20)) {
                    Toast.makeText(PickUpImgActivity.this, "签收单附件必须上传", Toast.LENGTH_SHORT).show();
                    return;
                }
                // tag becomes -1 at the first bad entry of each group. Each loop stops at its own
                // first bad entry, but the later loops still run, so several toasts can appear.
                int tag = 1;
                for (String tmpName : imagePaths) {
                    String extension = Util.getExtensionName(tmpName);
                    // Only exact matches of jpg, jpeg, png or "000000" pass. The comparison is
                    // case-sensitive.
                    if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png") && !extension.equals("000000")) {
                        Toast.makeText(PickUpImgActivity.this, "图片." + extension + "格式不支持请重新选择", Toast.LENGTH_SHORT).show();
                        tag = -1;
                        break;
                    }
                }
                for (String tmpName : imagePaths2) {
                    String extension = Util.getExtensionName(tmpName);
                    if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png") && !extension.equals("000000")) {
                        Toast.makeText(PickUpImgActivity.this, "图片." + extension + "格式不支持请重新选择", Toast.LENGTH_SHORT).show();
                        tag = -1;
                        break;
                    }
                }
                for (String tmpName : imagePaths4) {
                    String extension = Util.getExtensionName(tmpName);
                    if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png") && !extension.equals("000000")) {
                        Toast.makeText(PickUpImgActivity.this, "图片." + extension + "格式不支持请重新选择", Toast.LENGTH_SHORT).show();
                        tag = -1;
                        break;
                    }
                }
                for (String tmpName : imagePaths5) {
                    String extension = Util.getExtensionName(tmpName);
                    if (!extension.equals("jpg") && !extension.equals("jpeg") && !extension.equals("png") && !extension.equals("000000")) {
                        Toast.makeText(PickUpImgActivity.this, "图片." + extension + "格式不支持请重新选择", Toast.LENGTH_SHORT).show();
                        tag = -1;
                        break;
                    }
                }

                if (tag == 1) {
                    // The button is disabled and hidden once the format checks pass. It comes
                    // back only when the handler receives a message.
                    mButton.setEnabled(false);
                    mButton.setVisibility(View.GONE);
                    textView66.setVisibility(View.GONE);
                    expandButton.setVisibility(View.GONE);
                    progressBar_pic.setVisibility(View.VISIBLE);
                    remark = remarkEdit.getText().toString().trim() != null ? remarkEdit.getText().toString().trim() : "woowoeo";
                    // Network calls run on this worker thread. It touches the UI only by posting
                    // to handler, and mButton stays disabled until one of those messages arrives.
                    new Thread() {
                        public void run() {
                            super.run();
                            // The receipt group (key "21") is encoded first, and the others follow
                            // in the order 20, 22, 99, which is the order mapAll keeps.
                            if (imagePaths2.size() > 1) {
                                // The last entry is the "000000" add-photo tile, so every entry
                                // but the last is encoded. It relies on loadAdpater and onCreate
                                // always keeping that tile at the end; the shown list keeps it.
                                ArrayList<HashMap<String, String>> imagePathsJson = new ArrayList<>();
                                for (String tmp : imagePaths2.subList(0, imagePaths2.size() - 1)) {
                                    String extension = Util.getExtensionName(tmp);
                                    // A file whose reported size is 0, or 10000 or more, is
                                    // skipped without a message. Its group can still be added with
                                    // fewer entries, or with an empty list.
                                    double Fsize = FileSizeUtil.getFileOrFilesSize(tmp,2);
                                    if (Fsize!=0 && Fsize<10000){

                                        // Smaller files get higher quality, up to 100. See SIZE
                                        // for a worked value.
                                        int quality = (int)(SIZE / Fsize);
                                        if(quality>100){quality = 100;}

                                        String Base64Img = Base64Util.imgToBase64(tmp,extension,quality);
                                        // A file that fails to encode is dropped from the group
                                        // without a message.
                                        if (Base64Img != null) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("content", Base64Img);
                                            map.put("type", extension);
                                            imagePathsJson.add(map);
                                        }
                                    }

                                }
                                mapAll.put("21",imagePathsJson);
                            }


                            if (imagePaths.size() > 1) {
                                ArrayList<HashMap<String, String>> imagePathsJson = new ArrayList<>();
                                for (String tmp : imagePaths.subList(0, imagePaths.size() - 1)) {
                                    String extension = Util.getExtensionName(tmp);
                                    double Fsize = FileSizeUtil.getFileOrFilesSize(tmp,2);
                                    if (Fsize!=0 && Fsize<10000){

                                        int quality = (int)(SIZE / Fsize);
                                        if(quality>100){quality = 100;}
                                        String Base64Img = Base64Util.imgToBase64(tmp,extension,quality);
                                        if (Base64Img != null) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("content", Base64Img);
                                            map.put("type", extension);
                                            imagePathsJson.add(map);
                                        }
                                    }

                                }
                                mapAll.put("20",imagePathsJson);
                            }

                            if (imagePaths4.size() > 1) {
                                ArrayList<HashMap<String, String>> imagePathsJson = new ArrayList<>();
                                for (String tmp : imagePaths4.subList(0, imagePaths4.size() - 1)) {
                                    String extension = Util.getExtensionName(tmp);
                                    double Fsize = FileSizeUtil.getFileOrFilesSize(tmp,2);
                                    if (Fsize!=0 && Fsize<10000){

                                        int quality = (int)(SIZE / Fsize);
                                        if(quality>100){quality = 100;}
                                        String Base64Img = Base64Util.imgToBase64(tmp,extension,quality);
                                        if (Base64Img != null) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("content", Base64Img);
                                            map.put("type", extension);
                                            imagePathsJson.add(map);
                                        }
                                    }

                                }
                                mapAll.put("22",imagePathsJson);
                            }

                            if (imagePaths5.size() > 1) {
                                ArrayList<HashMap<String, String>> imagePathsJson = new ArrayList<>();
                                for (String tmp : imagePaths5.subList(0, imagePaths5.size() - 1)) {
                                    String extension = Util.getExtensionName(tmp);
                                    double Fsize = FileSizeUtil.getFileOrFilesSize(tmp,2);
                                    if (Fsize!=0 && Fsize<10000){

                                        int quality = (int)(SIZE / Fsize);
                                        if(quality>100){quality = 100;}
                                        String Base64Img = Base64Util.imgToBase64(tmp,extension,quality);
                                        if (Base64Img != null) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("content", Base64Img);
                                            map.put("type", extension);
                                            imagePathsJson.add(map);
                                        }
                                    }

                                }
                                mapAll.put("99",imagePathsJson);
                            }
                            // One params map serves every group request. "img" is overwritten per
                            // group, and the task is identified by taskId for back tasks or by
                            // taskIndex otherwise.
                            Map<String, String> params = new HashMap<String, String>();
                            // type is 10 or 20, as set in onCreate.
                            params.put("type", String.valueOf(type));
                            params.put("dispatchId", String.valueOf(dispatchId));
                            if (!TextUtils.isEmpty(backTask)) {
                                params.put("taskId", backTask);
                            } else {
                                params.put("taskIndex", taskIndex);
                            }

                            // acceptedGroups counts the groups the server accepted with errno 0.
                            // The loop does not stop at a failed group. Each failure posts its own message, and
                            // overFunction runs only when every group in mapAll succeeded.
                            int acceptedGroups = 0;
                            if (mapAll.size()>0) {
                                // Sends one POST per group, with "img" holding a one-key JSON
                                // object such as {"21":[{"content":"...","type":"jpg"}]}.
                                for (String key : mapAll.keySet()) {
                                    HashMap<String, ArrayList<HashMap<String, String>>> mapTmp = new HashMap<String, ArrayList<HashMap<String, String>>>();
                                    mapTmp.put(key, mapAll.get(key));
                                    params.put("img", gson.toJson(mapTmp));
                                    String[] result;
                                    // The timeout is raised to 80000 for the photo upload and set
                                    // back to 20000 after it. The field is static, so any other
                                    // request made through HttpUtils in that window also gets the
                                    // longer value.
                                    HttpUtils.timeOut = 80000;
                                    if(!TextUtils.isEmpty(backTask)){
                                        result = HttpUtils.loginByPost(imgBackUp, params, "UTF-8",cookie);
                                    }else{
                                        result = HttpUtils.loginByPost(imgUpPath, params, "UTF-8",cookie);
                                    }
                                    HttpUtils.timeOut = 20000;
                                    if (result[0] == "success") {
                                        Debug.show(456);
                                        try {
                                            // Strips a byte-order mark from the body before
                                            // parsing. It is applied several times in a row.
                                            result[1] = JsonTools.noBOM(result[1]);
                                            result[1] = JsonTools.noBOM(result[1]);
                                            result[1] = JsonTools.noBOM(result[1]);
                                            Debug.show(result[1]);
                                            JSONObject jsonObject = new JSONObject(result[1]);
                                            Debug.show("56");
                                            int errno = jsonObject.getInt("errno");
                                            // A non-zero errno is reported as what 1 when the
                                            // reply has a non-empty errMsg, and as what 0 with the
                                            // numeric code otherwise. The loop then moves on to
                                            // the next group.
                                            if (errno != 0) {
                                                Debug.show(789);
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
                                                Debug.show(333);
                                                // On errno 0, "img" is removed and the group counts
                                                // as accepted.
                                                mapTmp.clear();
                                                params.remove("img");
                                                acceptedGroups++;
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
                                // The leave request goes out only if every group came back with
                                // errno 0. Otherwise the count of accepted groups is logged and
                                // the error messages already posted bring the button back.
                                if (acceptedGroups == mapAll.size()){
                                    overFunction();
                                }else {
                                    Debug.show("第几个错误"+acceptedGroups);
                                }
                            }else{
                                // No photo group at all, for example on a pick-up with no photos
                                // chosen, goes straight to the leave request.
                                overFunction();
                            }

                        }
                    }.start();

                }
            }
        });
    }


    /**
     * From API 23 on, a missing camera or storage permission sends the user to
     * PermissionsActivity, and the picker opens later from onActivityResult on a -2 reply. With
     * everything granted, or on older releases, the picker opens at once.
     */
    private void authority() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionsChecker mPermissionsChecker = new PermissionsChecker(this);
            ArrayList<String> lacksPermissionsList = mPermissionsChecker.lacksPermissions(PERMISSIONS);
            if (!lacksPermissionsList.isEmpty()) {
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
     * The multi-select picker allows camera capture and at most 4 photos in total. It is handed
     * the list of the group that clickTag names, paired as in loadAdpater.
     */
    private void doImg() {
        PhotoPickerIntent intent = new PhotoPickerIntent(PickUpImgActivity.this);
        intent.setSelectModel(SelectModel.MULTI);
        intent.setShowCarema(true);
        intent.setMaxTotal(4);
        // Any clickTag other than 1, 2 or 5 selects imagePaths4. The list handed over still ends
        // with the tile, and loadAdpater strips it from what comes back.
        intent.setSelectedPaths(clickTag == 1 ? imagePaths : clickTag == 2 ? imagePaths2 : clickTag == 5 ? imagePaths5 : imagePaths4);
        startActivityForResult(intent, REQUEST_CAMERA_CODE);
    }




    /**
     * Runs on the upload worker thread after every group upload succeeded. It posts the leave
     * request for this stop, and on errno 0 calls nextFunction synchronously on the same thread.
     * Failures become what 0 to 3 messages, as in the upload loop.
     */
    private void  overFunction() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId", String.valueOf(dispatchId));
        params.put("type", String.valueOf(type));
        String[] result;
        // Back tasks post taskId to the back leave URL. Front tasks post taskIndex to the front
        // one.
        if (!TextUtils.isEmpty(backTask)) {
            params.put("taskId", backTask);
            result = HttpUtils.loginByPost(leaveBackPointUrlPath, params, "UTF-8",cookie);
        } else {
            params.put("taskIndex", taskIndex);
            result = HttpUtils.loginByPost(leavePointUrlPath, params, "UTF-8",cookie);
        }
        if (result[0] == "success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                Debug.show(result[1]+"56456");
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else {
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {
                    if (!TextUtils.isEmpty(backTask)) {
                        // For a back task, tagGo takes "isthelast" from data. optInt gives 0 when
                        // the field is missing, so a reply without it routes to the back-task
                        // flow, exactly as "isthelast": 0 does.
                        tagGo = jsonObject.getJSONObject("data").optInt("isthelast");
                    }
                    nextFunction();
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

    /**
     * Asks for the next task of the dispatch with a GET carrying only dispatchId. The back-task
     * URL is used when tagGo is 0. On errno 0 the raw body goes to handler as what 7, which picks
     * the next screen.
     */
    private void nextFunction() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dispatchId", String.valueOf(dispatchId));
        String[] result;
        if (tagGo == 0) {
            result = HttpUtils.loginByGet(nextBackTaskUrlPath, params, "UTF-8",cookie);
        } else {
            result = HttpUtils.loginByGet(nextTaskUrlPath, params, "UTF-8",cookie);
        }
        if (result[0] == "success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                int errno = jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg = new Message();
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else {
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }

                } else {
                    // The body is put under "json" in the shared bundle before the message is
                    // built, and handler case 7 parses it again.
                    bundleErr.putString("json",result[1]);
                    Message msg = new Message();
                    msg.what = 7;
                    msg.setData(bundleErr);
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



    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled. A cancelled picker, preview or permission screen
        // leaves every list as it was.
        if(resultCode == RESULT_OK) {


            switch (requestCode) {
                case requestCodeNum:
                    // -3 is the fallback when the extra is missing. Any value but -2 counts as
                    // refused, and a toast is shown.
                    int result = data.getIntExtra("data_return",-3);
                    if(result == -2){
                        doImg();
                    }
                    else {
                        Toast.makeText(this, "没有授予图片权限无法继续。", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REQUEST_CAMERA_CODE:
                    // The picker returns "select_result" and the preview returns "preview_result".
                    // Both replace the group chosen by clickTag.
                    loadAdpater(data.getStringArrayListExtra("select_result"));
                    break;
                case REQUEST_PREVIEW_CODE:
                    loadAdpater(data.getStringArrayListExtra("preview_result"));
                    break;
            }
        }
    }


    /**
     * Replaces the contents of the group named by clickTag and sets a fresh adapter on its grid. A
     * clickTag outside 1, 2, 4 and 5 changes nothing. The passed list is itself edited: one
     * "000000" is removed if present and one is appended. For example, [a.jpg, b.png] becomes
     * [a.jpg, b.png, 000000].
     */
    private void loadAdpater(ArrayList<String> paths) {
        switch (clickTag) {
            case 1: {
                // The field list is cleared and refilled in place, not replaced, so the same
                // object stays shared with doImg and the preview intents.
                if (imagePaths != null && imagePaths.size() > 0) {
                    imagePaths.clear();
                }
                if (paths.contains("000000")) {
                    paths.remove("000000");
                }
                paths.add("000000");
                imagePaths.addAll(paths);

                gridAdapter = new GridAdapter(imagePaths);
                gridView.setAdapter(gridAdapter);
                try {
                    JSONArray json = new JSONArray(imagePaths);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                if (imagePaths2 != null && imagePaths2.size() > 0) {
                    imagePaths2.clear();
                }
                if (paths.contains("000000")) {
                    paths.remove("000000");
                }
                paths.add("000000");
                imagePaths2.addAll(paths);

                gridAdapter2 = new GridAdapter(imagePaths2);
                gridView2.setAdapter(gridAdapter2);
                try {
                    JSONArray json = new JSONArray(imagePaths2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4: {
                if (imagePaths4 != null && imagePaths4.size() > 0) {
                    imagePaths4.clear();
                }
                if (paths.contains("000000")) {
                    paths.remove("000000");
                }
                paths.add("000000");
                imagePaths4.addAll(paths);

                gridAdapter4 = new GridAdapter(imagePaths4);
                gridView4.setAdapter(gridAdapter4);
                try {
                    JSONArray json = new JSONArray(imagePaths4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 5: {
                if (imagePaths5 != null && imagePaths5.size() > 0) {
                    imagePaths5.clear();
                }
                if (paths.contains("000000")) {
                    paths.remove("000000");
                }
                paths.add("000000");
                imagePaths5.addAll(paths);

                gridAdapter5 = new GridAdapter(imagePaths5);
                gridView5.setAdapter(gridAdapter5);
                try {
                    JSONArray json = new JSONArray(imagePaths5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    /**
     * Shows one group's paths as image tiles. It keeps a reference to the caller's list, not a
     * copy, so the count and items always follow the current list.
     */
    private class GridAdapter extends BaseAdapter {
        private ArrayList<String> listUrls;
        private LayoutInflater inflater;

        public GridAdapter(ArrayList<String> listUrls) {
            // A list of exactly 11 entries loses its last element in the constructor. Since the
            // list is shared, the field that owns it shrinks too. With ten photos plus the tile,
            // the tile is the entry removed.
            if (listUrls.size() == 11 ) {
                listUrls.remove(listUrls.size() - 1);
            }
            this.listUrls = listUrls;
            inflater = LayoutInflater.from(PickUpImgActivity.this);
        }

        public int getCount() {
            return listUrls.size();
        }

        public String getItem(int position) {
            return listUrls.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row through its ViewHolder, so each row is inflated only once.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            final GridAdapter.ViewHolder holder;
            if (convertView == null) {
                holder = new GridAdapter.ViewHolder();
                convertView = inflater.inflate(R.layout.item_image, parent, false);
                holder.image = (ImageView) convertView.findViewById(R.id.imageViewPic);
                convertView.setTag(holder);
            } else {
                holder = (GridAdapter.ViewHolder) convertView.getTag();
            }
            final String path = listUrls.get(position);
            // The tile shows the add-photo icon at a fixed 120 by 120 px. Real paths are loaded by
            // Glide, centre-cropped with a cross-fade, and show default_error while loading or if
            // loading fails.
            if (path.equals("000000")) {
                holder.image.setImageResource(R.mipmap.pic_up);
                holder.image.setLayoutParams(new LinearLayout.LayoutParams(120, 120));
            } else {
                Glide.with(PickUpImgActivity.this)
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
}
