/*
 * Shows the stored push messages for the signed-in account as a list and wraps that list in the
 * app's drawer navigation. onCreate starts push if it is off and stores the application object. It
 * then fills the list through getData, which reads the rows for the current uin from a local
 * SQLite database. Last, it wires up the toolbar, the drawer, the navigation items and the drawer
 * header. getData reads the uin from app, so app must be assigned before the list is built.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.torlarel.www.ceslogistics.Tools.DatabaseHelper;
import com.torlarel.www.ceslogistics.Tools.MsgAdspter;
import com.torlarel.www.ceslogistics.main.MainActivityFirst;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MassageActivity extends AppCompatActivity {
    private ListView listView;
    private CustomApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.massage_main);
        // Push is initialised only when it is not already on, so reopening this screen does not
        // restart it.
        boolean pushTurnedOn = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
        if(!pushTurnedOn){
            PushManager.getInstance().initialize(getApplicationContext());
        }

        CustomApplication.addActivity(this);
        // Must come before getData, which takes the uin from this object.
        app = (CustomApplication) this.getApplication();

        listView =(ListView)this.findViewById(R.id.msg_list);
        // The query runs on the main thread and finishes before the rest of the screen is set up.
        List<Map<String,Object>> list = getData();
        MsgAdspter adapter = new MsgAdspter(MassageActivity.this,list);
        listView.setAdapter(adapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarMsg);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_msg);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState makes the toolbar indicator match the drawer's current open or closed state.
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Replaces the default drawer indicator with the user header image while keeping the
        // toggle behaviour.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.user_header_big);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_msg);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Handle navigation view item clicks here.
                int id = item.getItemId();
                // Three items open another screen without finishing this one, so new screens stack
                // on top of it; any other item only closes the drawer.
                if (id == R.id.nav_camera) {
                    Intent intent = new Intent(MassageActivity.this, MainActivityFirst.class);
                    startActivity(intent);
                } else if (id == R.id.nav_history_order) {
                    Intent intent = new Intent(MassageActivity.this, HistoryActivity.class);
                    startActivity(intent);
                } else if (id == R.id.nav_manage) {
                    Intent intent = new Intent(MassageActivity.this, PersonalCenterActivity.class);
                    startActivity(intent);
                }
                // The drawer is closed after every selection, and returning true marks the item as
                // selected.
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout_msg);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        });

        // inflateHeaderView adds a header to the navigation view each time onCreate runs.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header_main);
        TextView accountView = (TextView)headerView.findViewById(R.id.user_account_phone);
        TextView real_name = (TextView)headerView.findViewById(R.id.real_name);
        real_name.setText(app.getUserName());
        accountView.setText(app.getUin());
    }
    /**
     * Returns one map per msg_table row whose uin equals the current account's, newest id first,
     * with keys uin, title, content and time; the list is empty when no row matches.
     */
    public List<Map<String,Object>> getData(){
        List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
        // The helper is built with the app-wide schema version CustomApplication.SqlVersion.
        DatabaseHelper dbHelper = new DatabaseHelper(this,"massage_content.db", null, CustomApplication.SqlVersion);
        SQLiteDatabase  db= dbHelper.getWritableDatabase();
        // The uin is bound as a query argument rather than joined into the SQL text.
        Cursor result = db.rawQuery("select * from msg_table where uin=? ORDER BY id DESC" ,
                new String[]{String.valueOf(app.getUin())});

        // moveToFirst returns false on an empty result, so the loop is skipped and an empty list
        // is returned.
        if(result.moveToFirst()){
            // The cursor moves forward once at the end of each pass, so three rows give passes 0,
            // 1 and 2, in descending id order.
            for(int j=0;j<result.getCount();j++)
            {
                Map<String, Object> map = new HashMap<String, Object>();
                String uin = result.getString(result.getColumnIndex("uin"));
                String title = result.getString(result.getColumnIndex("title"));
                String content = result.getString(result.getColumnIndex("content"));
                String time = result.getString(result.getColumnIndex("time"));
                map.put("uin", uin);
                map.put("title", title);
                map.put("content", content);
                map.put("time", time);
                list.add(map);
                result.moveToNext();
            }
        }
        // Both the cursor and the helper are closed before returning; the maps hold plain strings,
        // so the list stays usable afterwards.
        result.close();
        dbHelper.close();
        return list;
    }
}
