package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AmapUtil.ToastUtil;

import java.io.IOException;
import java.util.List;

/**
 * Pass-through screen between a point and navigation, without a layout. The address in the extra
 * "point" is looked up with Geocoder on a worker thread while one location fix is asked for. When
 * both are known NaviActivity opens with start1/start2 (the fix) and end1/end2 (the address) and
 * this screen closes. An address not found, or a failed fix, is shown and the screen closes.
 */
public class AmapActivity extends AppCompatActivity implements AMapLocationListener {

    private String point;
    private Address endAddress = null;
    private AMapLocation startLocation = null;
    private AMapLocationClient locationClient = null;

    Runnable findPoint = new Runnable() {
        public void run() {
            Message msg = new Message();
            try {
                List<Address> found = new Geocoder(AmapActivity.this).getFromLocationName(point, 1);
                if (found != null && !found.isEmpty()) {
                    msg.what = 1;
                    msg.obj = found.get(0);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            handler.sendMessage(msg);
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastUtil.show(AmapActivity.this, "找不到地址：" + point);
                    finish();
                    break;
                case 1:
                    endAddress = (Address) msg.obj;
                    goNavi();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomApplication.addActivity(this);
        point = getIntent().getExtras().getString("point");

        locationClient = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setOnceLocation(true);
        locationOption.setNeedAddress(false);
        locationClient.setLocationOption(locationOption);
        locationClient.setLocationListener(this);
        locationClient.startLocation();

        new Thread(findPoint).start();
    }

    @Override
    public void onLocationChanged(AMapLocation loc) {
        if (loc.getErrorCode() != 0) {
            ToastUtil.show(this, loc.getErrorInfo());
            finish();
            return;
        }
        startLocation = loc;
        goNavi();
    }

    /**
     * Opens navigation once both the fix and the address are known.
     */
    private void goNavi() {
        if (startLocation == null || endAddress == null) {
            return;
        }
        Intent intent = new Intent(AmapActivity.this, NaviActivity.class);
        intent.putExtra("start1", startLocation.getLatitude());
        intent.putExtra("start2", startLocation.getLongitude());
        intent.putExtra("end1", endAddress.getLatitude());
        intent.putExtra("end2", endAddress.getLongitude());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        locationClient.onDestroy();
    }
}
