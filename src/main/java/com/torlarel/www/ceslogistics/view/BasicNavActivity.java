package com.torlarel.www.ceslogistics.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.model.NaviLatLng;
import com.torlarel.www.ceslogistics.AmapUtil.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the navigation screen. It listens to AMapNavi and to the navigation view, which the
 * subclass sets in mAMapNaviView, and ends that view with the activity. A cancel from the view
 * closes the screen; a failed route is shown with ToastUtil.showerror.
 */
public class BasicNavActivity extends AppCompatActivity implements AMapNaviListener, AMapNaviViewListener {

	protected NaviLatLng mStartLatlng;
	protected NaviLatLng mEndLatlng;
	protected List<NaviLatLng> mEndList = new ArrayList<NaviLatLng>();
	protected List<NaviLatLng> mWayPointList = new ArrayList<NaviLatLng>();
	protected AMapNavi mAMapNavi;
	protected AMapNaviView mAMapNaviView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAMapNavi = AMapNavi.getInstance(getApplicationContext());
		mAMapNavi.addAMapNaviListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAMapNaviView.onDestroy();
		mAMapNavi.stopNavi();
		mAMapNavi.removeAMapNaviListener(this);
	}

	@Override
	public void onCalculateRouteSuccess() {
	}

	@Override
	public void onCalculateRouteFailure(int errorInfo) {
		ToastUtil.showerror(this, errorInfo);
	}

	@Override
	public void onStartNavi(int type) {
	}

	@Override
	public void onNaviCancel() {
		finish();
	}
}
