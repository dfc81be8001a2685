/*
 * Shows the signed-in user's past dispatch orders as a paged list, filtered by status and by how
 * far back in time, with a navigation drawer. Each spinner change clears the list, resets page to
 * 1, bumps fetchTag and starts getHisFuntion on a new thread. That worker sends a GET request with
 * the stored cookie and posts the outcome to handler. On the main thread, handler appends the
 * page's rows through getData, rebuilds the adapter while keeping the scroll position, and
 * advances page. Reaching the list's end while scrolling up starts the next page through the same
 * runnable, and an error number of 1 clears saved login data and opens LoginActivity.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DateUtil;
import com.torlarel.www.ceslogistics.Tools.HttpUtils;
import com.torlarel.www.ceslogistics.Tools.JsonTools;
import com.torlarel.www.ceslogistics.Tools.ReAdspter;
import com.torlarel.www.ceslogistics.Tools.MyProperUtil;
import com.torlarel.www.ceslogistics.Tools.errorCode;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends AppCompatActivity {
    private ListView listView = null;
    private Spinner spinner_his;
    private Spinner spinner_his_time;
    private CustomApplication app;
    /**
     * The next page to request. Each filter change resets it to 1, and it grows by one after a
     * page is accepted while page <= totalPage.
     */
    private int page=1;
    //////itemListener Varibales//////
    List<Map<String, Object>> list;
    /**
     * The totalPage of the last accepted reply. It stays 0 until the first page arrives, so the
     * scroll listener's page <= totalPage check blocks extra loads until then.
     */
    private int totalPage=0;
    private int AllPage=0;
    /**
     * index and top hold the first visible row and its pixel offset across an adapter rebuild in
     * case 7.
     */
    private int index;
    private  int top;
    private ReAdspter adapter;
    /**
     * The data object of the most recently accepted page, which getData reads.
     */
    private JSONObject data;
    private String hisUrlPath;
    private SharedPreferences loginInfo;
    private SharedPreferences.Editor editorLogin;
    private String cookie;
    /**
     * Sent as toTime in Unix seconds. The default is 30 days back (2,592,000 = 30 × 86,400), the
     * same value the time spinner sets at position 0.
     */
    private Long time = System.currentTimeMillis()/1000-2592000;
    /**
     * Counts selection callbacks from both spinners. Starting at 1 makes it 2 after the status
     * spinner's first callback, which the time spinner's check relies on.
     */
    private int tag=1;
    // Counts the filter changes that fetch anew; a reply to an older filter is dropped.
    private int fetchTag=0;
    /**
     * The status filter for the request. A value of 1 sends no status parameter, and 20 to 60 are
     * the codes getStatus labels.
     */
    private int state = 1;
    ///////滑动监听所需数值//////
    private int startfirstItemIndex;
    private int startlastItemIndex;
    private int endfirstItemIndex;
    private int endlastItemIndex;
    /**
     * True when the last row is on screen, and up is true when the last visible index grew since
     * the previous onScroll.
     */
    private boolean is_divPage;
    private boolean up;
    /**
     * Rows per page, sent as perpage and derived from the screen height in onCreate.
     */
    private int pageSize;

    /**
     * Shared by both spinners and the scroll listener. Each start runs on a fresh thread and reads
     * page, fetchTag, state and time as they are when it begins.
     */
    Runnable getHis=new Runnable() {
        @Override
        public void run() {
            getHisFuntion();
        }
    };
    Bundle bundleErr=new Bundle();
    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread, where list, the adapter and the views may be touched.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 7:
                    // Only the reply for the page and filters now shown is taken, so a page asked
                    // for twice, or under a filter since changed, adds no rows.
                    if(msg.arg1!=page || msg.arg2!=fetchTag){
                        break;
                    }
                    data=(JSONObject)msg.obj;
                    getData();
                    // getData has already appended the new page to list. Setting a new adapter
                    // resets the scroll, so when a further page is added the first visible row and
                    // its offset are read before it and restored after, and the appended rows do not
                    // jump the view to the top. A filter's first page starts at its top.
                    index=(page>1)?listView.getFirstVisiblePosition():0;
                    View v=listView.getChildAt(0);
                    top=(page>1&&v!=null)?v.getTop():0;
                    adapter= new ReAdspter(HistoryActivity.this, list);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setSelectionFromTop(index,top);

                    // optInt gives 0 when totalPage is absent. For example, with totalPage 3,
                    // accepting page 3 moves page to 4, after which the scroll check page <=
                    // totalPage fails and loading stops.
                    totalPage = data.optInt("totalPage");
                    if(page<=totalPage) {
                        page = page + 1;
                    }
                    break;

                // A what of 8 is accepted and ignored.
                case 8:
                    break;
                case 0:
                    // The errNo string set by getHisFuntion is parsed back to an int. For 1, the
                    // loginInfo preferences, including the cookie, are cleared and LoginActivity
                    // opens with noAuto set to 1 before this activity finishes.
                    if (Integer.parseInt(msg.getData().getString("errNo"))== 1) {//没有权限，用户未登录或cookie失效。
                        SharedPreferences.Editor editorLogin = loginInfo.edit();
                        editorLogin.clear().commit();
                        Intent intent = new Intent(HistoryActivity.this, LoginActivity.class);
                        Bundle bundle=new Bundle();
                        bundle.putInt("noAuto",1);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                        CustomApplication.noBack(new LoginActivity());
                        break;
                    }else{
                    Toast.makeText(HistoryActivity.this, errorCode.errMsg(Integer.parseInt(msg.getData().getString("errNo"))), Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Cases 1, 2 and 3 show the texts that getHisFuntion stores under errMsg, errJson
                // and errIntenet.
                case 1:
                    Toast.makeText(HistoryActivity.this, msg.getData().getString("errMsg"), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(HistoryActivity.this, msg.getData().getString("errJson"), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(HistoryActivity.this, msg.getData().getString("errIntenet"), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(HistoryActivity.this, "未知错误", Toast.LENGTH_SHORT).show();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        ////判断push是否打开
        boolean on = PushManager.getInstance().isPushTurnedOn(getApplicationContext());

        //如果没有打开，就初始化一下
        if (!on) {
            PushManager.getInstance().initialize(getApplicationContext());
        }

        // The list must exist before the spinner listeners are set, because their first callbacks
        // clear it.
        list = new ArrayList<Map<String, Object>>();

        //主标题
        TextView logisticstitle=(TextView) findViewById(R.id.main_title_his);
        logisticstitle.setText(R.string.action_history);
        ////activity加入自定义堆栈 list
        CustomApplication.addActivity(this);
        app = (CustomApplication) getApplication();
        spinner_his=(Spinner)findViewById(R.id.spinner_his);
        spinner_his_time=(Spinner)findViewById(R.id.spinner_his_time);
        listView=(ListView)findViewById(R.id.history_list);

        // The request URL is read from a properties file under the key hisUrlPath.
        hisUrlPath = MyProperUtil.getProperties(getApplicationContext(),"hisUrlPath").getProperty("hisUrlPath");
        loginInfo=getSharedPreferences("loginInfo",Context.MODE_PRIVATE);
        // Read once at creation and given as "" when nothing is stored; every request uses this
        // value.
        cookie=loginInfo.getString("cookie","");
        page = 1;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;        // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
        int heightPixels = dm.heightPixels;     // 屏幕高度（像素）

        int heightDP = (int) (heightPixels / density);    // 屏幕高度(dp)
        // Integer division of the height in dp by 30, plus one. For example, 1280 px at density
        // 2.0 gives 640 dp, so 640/30 + 1 = 22 rows per page.
        pageSize=heightDP/30+1;


        // Tapping a row does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
            }
        });

        spinner_his.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ///选择次数计数，用于避免初始化时重复请求
                tag++;
                ////根据spinner position收集用于请求历史列表的status(状态)
                switch(pos){
                    case 0:
                        state=1;
                        break;
                    case 1:
                        state=20;
                        break;
                    case 2:
                        state=30;
                        break;
                    case 3:
                        state=40;
                        break;
                    case 4:
                        state=50;
                        break;
                    case 5:
                        state=60;
                        break;
                    default:
                        break;

                }
                // The list and page are reset before fetchTag is bumped and the thread starts, so
                // the new request asks for page 1 and any reply still due from the old filter
                // carries a stale tag that case 7 drops.
                list.clear();
                page = 1;
                fetchTag++;
                new Thread(getHis).start();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    /////spinner_time Listener////////////
        spinner_his_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Each position sets time to now minus 30, 60, 90 or 180 days in seconds (86,400
                // per day), recomputed at the moment of selection.
                switch(pos){
                    case 0:
                        time=System.currentTimeMillis()/1000-2592000;
                        break;
                    case 1:
                        time=System.currentTimeMillis()/1000-5184000;
                        break;
                    case 2:
                        time=System.currentTimeMillis()/1000-7776000;
                        break;
                    case 3:
                        time=System.currentTimeMillis()/1000-15552000;
                        break;
                    default:
                        break;
                }
                list.clear();
                page = 1;
                // This skips the fetch only while tag is exactly 2, meaning the status spinner has
                // fired once and this is the first time callback. This avoids a second request at
                // startup, and it relies on the status spinner's first callback arriving before
                // this one. The check moves tag past 2, so later time changes always fetch.
                if(tag++!=2){
                    fetchTag++;
                    new Thread(getHis).start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    ///// listener of listView//////
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads only once scrolling stops with the last row shown, at least
                // one full page in the list, and upward movement last. A list shorter than
                // pageSize already holds everything, so it never loads more.
                if ( is_divPage&&
                        scrollState == SCROLL_STATE_IDLE) {
                    if(list.size() >=pageSize &&up==true) {
                        if(page<=totalPage) {
                        Toast.makeText(HistoryActivity.this, "正在获取更多数据...", Toast.LENGTH_SHORT).show();
                        // A trigger repeated before the reply arrives asks for the same page
                        // again; case 7 takes the first reply and drops the second, since page has
                        // moved on by then.
                        new Thread(getHis).start();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                startfirstItemIndex = firstVisibleItem;
                startlastItemIndex = firstVisibleItem + visibleItemCount - 1;
                // The end* fields start at 0, so the > 0 checks leave up unchanged on the first
                // callback and at the very top of the list.
                if (endfirstItemIndex > startfirstItemIndex && endfirstItemIndex > 0) {
                    Log.i("a" + firstVisibleItem, "向下");
                    up=false;
                } else if (endlastItemIndex < startlastItemIndex && endlastItemIndex > 0) {
                    Log.i("a", "向上");
                    up=true;
                }
                endfirstItemIndex = startfirstItemIndex;
                endlastItemIndex = startlastItemIndex;
                // totalItemCount > 0 keeps an empty list from counting as scrolled to its end.
                is_divPage=(firstVisibleItem+visibleItemCount==totalItemCount&&totalItemCount>0);

            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarSecHis);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_his);
        // The toggle ties the drawer to the toolbar's navigation button, and syncState shows the
        // icon that matches the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        //隐藏标题
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //改变toolbar左边图标
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.user_header_big);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_his);
        // Returning true marks the item as selected, and the drawer closes after any item,
        // including the current page's own entry.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
// Handle navigation view item clicks here.
                int id = menuItem.getItemId();
                if (id == R.id.nav_camera) {
                    Intent intent = new Intent(HistoryActivity.this, MainActivityFirst.class);
                    startActivity(intent);
                }
                //历史订单即当前页面，无需跳转
                else if (id == R.id.nav_history_order) {
                } else if (id == R.id.nav_manage) {
                    Intent intent = new Intent(HistoryActivity.this, PersonalCenterActivity.class);
                    startActivity(intent);
                }

                ////消息盒子
                else if(id == R.id.message_item) {
                    Intent intent = new Intent(HistoryActivity.this,MassageActivity.class);
                    startActivity(intent);
                }
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_his);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });
        //实现getHeaderLayout抽屉顶部view
        View view = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView mTitleView = (TextView) view.findViewById(R.id.user_account_phone);
        TextView real_name=(TextView)view.findViewById(R.id.real_name);
        real_name.setText(app.getUserName());
        mTitleView.setText(app.getUin());
    }

    /**
     * Builds a new view for each adapter row and measures it with UNSPECIFIED specs, so each row
     * reports its natural height, then sums the heights and logs the running total. It returns 0
     * when no adapter is set, and its cost grows with the row count.
     */
    public int getTotalHeightofListView(ListView listView ) {
        ListAdapter mAdapter = listView.getAdapter();
        if (mAdapter == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i= 0,len = mAdapter.getCount(); i< len; i++){
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            totalHeight += mView.getMeasuredHeight();
            Log.w("HEIGHT" + i,String.valueOf(totalHeight));
        }
        return totalHeight;
    }

    /**
     * This runs on a worker thread and only reports back through handler. The what codes are: 7
     * success with the page in the message, 1 server message, 0 error number without a message, 2
     * JSON parse failure, and 3 transport failure.
     */
    private void getHisFuntion(){
        // page and fetchTag are captured before the network call, since the main thread may change
        // them while the request runs; the reply is matched against these captured values.
        int askedPage=page;
        int askedTag=fetchTag;
        Map<String,String> params = new HashMap<>();
        params.put("page", String.valueOf(askedPage));
        params.put("perpage", String.valueOf(pageSize));
        // When state is 1, the status parameter is omitted so that every status is returned.
        if(state!=1) {
            params.put("status", String.valueOf(state));
        }
        params.put("toTime", String.valueOf(time));
        // result[0] is compared with "success" and result[1] holds the response body; any other
        // result[0] is reported as what 3.
        String result[] = HttpUtils.loginByGet(hisUrlPath,params,"UTF-8",cookie);
        if(result[0]=="success") {
            try {
                result[1] = JsonTools.noBOM(result[1]);
                result[1] = JsonTools.noBOM(result[1]);
                JSONObject jsonObject = new JSONObject(result[1]);
                // getInt throws if errno is missing or not a number, and that is reported as what
                // 2.
                int errno = jsonObject.getInt("errno");
                if (errno != 0) {
                    Message msg = new Message();
                    // A non-empty errMsg goes out as what 1; otherwise the error number goes as a
                    // string under errNo with what 0, which case 0 parses back.
                    if (!TextUtils.isEmpty(jsonObject.optString("errMsg"))){
                        String errMsg = jsonObject.getString("errMsg");
                        msg.what = 1;
                        bundleErr.putString("errMsg", errMsg);
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }else{
                        msg.what = 0;
                        bundleErr.putString("errNo", String.valueOf(errno));
                        msg.setData(bundleErr);
                        handler.sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    // The page travels with the page number and filter count it was asked for,
                    // and is stored in data on the main thread in case 7.
                    msg.obj = jsonObject.getJSONObject("data");
                    msg.arg1 = askedPage;
                    msg.arg2 = askedTag;
                    msg.what = 7;
                    handler.sendMessage(msg);
                }
            } catch (JSONException e) {
                Message msg=new Message();
                msg.what = 2;
                // The toast text joins the exception text with the raw body.
                bundleErr.putString("errJson",e.toString() + result[1]);
                msg.setData(bundleErr);
                handler.sendMessage(msg);
            }
        }else{
            Message msg=new Message();
            msg.what = 3;
            bundleErr.putString("errIntenet", "与服务器通讯失败，请稍后重试");
            msg.setData(bundleErr);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs only from handler case 7 on the main thread and appends one map per dispatchList entry
     * to list, with the keys given to ReAdspter. An entry that fails, for example one without
     * odate, is skipped while the rest are still added; a missing dispatchList adds nothing.
     */
    public void getData() {
        try{
        JSONArray jsonArray = data.getJSONArray("dispatchList");
        for (int i = 0; i<jsonArray.length();i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("history_orderid", item.optString("dispatchId"));
                map.put("history_order_stats", getStatus(item.optInt("status")));
                map.put("history_order_time", DateUtil.timet(item.getString("odate")));
                list.add(map);
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }}catch(JSONException e) {
            e.printStackTrace();
        }
    }

    ////根据state定义调度单状态
    private String getStatus(int tag){
        String re="";
        switch(tag){
            case 10:
                re="制单";
                break;
            case 20:
                re="待执行";
                break;
            case 30:
                re="执行中";
                break;
            case 40:
                re="取消";
                break;
            case 50:
                re="终止";
                break;
            case 60:
                re="完成";
                break;
        }
        return re;
    }


}
