/*
 * Follows the chain ShowPointActivity → AmapActivity → NaviActivity. The point's address travels
 * as the point string, AmapActivity turns it and the last known GPS fix into start1/start2 and
 * end1/end2, and NaviActivity builds mEndList from the end pair. Other tests cover the return
 * leg's factory address, the location-permission detour through PermissionsActivity, an address
 * that can't be found and route-failure codes. CustomApplication.type is static and is reset after
 * each test.
 */
package com.torlarel.www.ceslogistics.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Navigating to a point, and the AMap error texts through the navigation screen. */
public class NaviActivityTest extends AppTestBase {

    @After
    public void leaveThePoint() {
        // A static field keeps its value between tests; setting it back to 0 keeps one test's
        // value from reaching the next.
        CustomApplication.type = 0;
    }

    /**
     * Sets the GPS last known location, which AmapActivity passes on as start1/start2.
     */
    private void fix(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    private ShowPointActivity pickupPoint() throws Exception {
        loginAs(DRIVER);
        // Step 30, index 2 of dispatch 1002 is a pickup point, whose address is checked below.
        return showPoint(new Intent().putExtra("step", 30).putExtra("index", "2").putExtra("dispatchId", "1002"));
    }

    @Test
    public void navigatesFromThePointToItsAddress() throws Exception {
        fix(22.60, 113.90);
        ShowPointActivity show = pickupPoint();
        show.findViewById(R.id.point_nav).performClick();
        Intent map = nextStarted(show);
        assertEquals(AmapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("深圳市南山区科技园北区12号", map.getStringExtra("point"));

        AmapActivity amap = start(AmapActivity.class, map).get();
        Intent navi = nextStarted(amap);
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        // The start equals the fix set by fix(22.60, 113.90). The end is the geocoded address. All
        // four are compared to within 1e-9.
        assertEquals(22.60, navi.getDoubleExtra("start1", 0), 1e-9);
        assertEquals(113.90, navi.getDoubleExtra("start2", 0), 1e-9);
        assertEquals(22.5520, navi.getDoubleExtra("end1", 0), 1e-9);
        assertEquals(113.9450, navi.getDoubleExtra("end2", 0), 1e-9);
        // AmapActivity finishes once it has handed over to NaviActivity.
        assertTrue(amap.isFinishing());

        NaviActivity nav = start(NaviActivity.class, navi).get();
        // One destination, with the same coordinates as end1/end2.
        assertEquals(1, nav.mEndList.size());
        assertEquals(22.5520, nav.mEndList.get(0).getLatitude(), 1e-9);
        assertEquals(113.9450, nav.mEndList.get(0).getLongitude(), 1e-9);
    }

    @Test
    public void theWayBackNavigatesToTheFactory() throws Exception {
        loginAs(RETURNING);
        // At step 90, the way back, the address sent comes from task T100302's factory rather than
        // from a pickup or delivery point.
        ShowPointActivity show = showPoint(new Intent().putExtra("step", 90).putExtra("backTask", "T100302")
                .putExtra("dispatchId", "1003"));
        show.findViewById(R.id.point_nav).performClick();
        assertEquals("深圳市南山区科技园南区6号", nextStarted(show).getStringExtra("point")); // its factory
    }

    @Test
    public void navigationWaitsForTheLocationPermission() throws Exception {
        ShowPointActivity show = pickupPoint();
        // The permission is denied after the screen is open, so the check happens on the click,
        // not at start.
        shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        show.findViewById(R.id.point_nav).performClick();
        Intent ask = nextStarted(show);
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("android.permission.ACCESS_COARSE_LOCATION", ask.getStringArrayListExtra("lackPermissionList").get(0));

        // Answer 0 yields only a toast, and nothing is started.
        shadowOf(show).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("data_return", 0));
        assertEquals("没有授予定位权限无法继续。", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(show).getNextStartedActivity());

        // -2, the granted answer, lets the same click go on to AmapActivity.
        shadowOf(show).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("data_return", -2));
        assertEquals(AmapActivity.class.getName(), nextStarted(show).getComponent().getClassName());
    }

    @Test
    public void anAddressNotFoundClosesTheMapScreen() throws Exception {
        fix(22.60, 113.90);
        final AmapActivity lost = start(AmapActivity.class, new Intent().putExtra("point", "无此地址")).get();
        // The lookup finishes asynchronously, so the test waits until the activity is finishing
        // before reading the toast.
        waitFor(() -> lost.isFinishing());
        assertEquals("找不到地址：无此地址", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(lost).getNextStartedActivity());
    }

    @Test
    public void aFailedRouteIsToldInAMapWords() throws Exception {
        NaviActivity nav = start(NaviActivity.class, new Intent().putExtra("end1", 22.55).putExtra("end2", 114.05)).get();
        // The callback is called directly. A known code maps to its own text, and an unknown code
        // like 9999 falls back to a generic text that carries the number.
        nav.onCalculateRouteFailure(3002);
        assertEquals("路线计算失败，通常是由于道路连通关系导致", ShadowToast.getTextOfLatestToast());
        nav.onCalculateRouteFailure(9999);
        assertEquals("查询失败：9999", ShadowToast.getTextOfLatestToast());
    }
}
