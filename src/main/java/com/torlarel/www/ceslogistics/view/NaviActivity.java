/*
 * Starts driving navigation toward an end point that the launching intent supplies, using fields
 * and the view listener inherited from BasicNavActivity. onCreate reads the coordinates, fills the
 * end list and binds the map view, then asks for a route only if GPS is ready. When the route
 * succeeds, the callback starts navigation.
 */
package com.torlarel.www.ceslogistics.view;

import android.content.Intent;
import android.os.Bundle;

import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.model.NaviLatLng;
import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.R;
import com.igexin.sdk.PushManager;

public class NaviActivity extends BasicNavActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CustomApplication.addActivity(this);

		// This first start point is replaced a few lines later by the one built from the intent.
		mStartLatlng = new NaviLatLng(39.92458861111111, 116.43543861111111);
		setContentView(R.layout.activity_basic_navi);
		boolean pushTurnedOn = PushManager.getInstance().isPushTurnedOn(getApplicationContext());
		if (!pushTurnedOn) {
			PushManager.getInstance().initialize(getApplicationContext());
		}

		Intent MapIntent = getIntent();
		// Each of the four extras falls back to the same default value 39.9245 when the intent
		// does not carry it.
		double startLat = MapIntent.getDoubleExtra("start1", 39.9245);
		double startLng = MapIntent.getDoubleExtra("start2", 39.9245);
		double endLat = MapIntent.getDoubleExtra("end1", 39.9245);
		double endLng = MapIntent.getDoubleExtra("end2", 39.9245);

		mStartLatlng = new NaviLatLng(startLat, startLng);
		mEndLatlng = new NaviLatLng(endLat, endLng);
		// Only the end point goes into the list passed to route calculation, and mStartLatlng is
		// not passed to it.
		mEndList.add(mEndLatlng);


		mAMapNaviView = (AMapNaviView) findViewById(R.id.navi_view);
		// The map view receives the activity's onCreate state, as it needs its own lifecycle
		// calls.
		mAMapNaviView.onCreate(savedInstanceState);
		mAMapNaviView.setAMapNaviViewListener(this);
		noStartCalculate();
	}
	private void noStartCalculate() {
		// If GPS is not ready, no route is requested, so the success callback and navigation never
		// run.
		if (mAMapNavi.isGpsReady()) {
			// default driving strategy
			mAMapNavi.calculateDriveRoute(mEndList, mWayPointList,
					0);
		}
	}
	@Override
	public void onCalculateRouteSuccess() {
		// GPS navigation
		mAMapNavi.startNavi(1);
	}
}
