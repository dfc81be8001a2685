package com.torlarel.www.ceslogistics.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlarel.www.ceslogistics.ActivityManage.CustomApplication;
import com.torlarel.www.ceslogistics.AppTestBase;
import com.torlarel.www.ceslogistics.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (navigate to a point) and job 20 (AMap error texts through the navigation screen). */
@Config(shadows = NaviActivityTest.MapGeocoder.class)
public class NaviActivityTest extends AppTestBase {

    /** Android's geocoder: finds every address at 22.55,114.05, or none when found is false. */
    @Implements(Geocoder.class)
    public static class MapGeocoder {
        static boolean found = true;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> list = new ArrayList<Address>();
            if (found) {
                Address address = new Address(Locale.CHINA);
                address.setLatitude(22.55);
                address.setLongitude(114.05);
                list.add(address);
            }
            return list;
        }
    }

    @After
    public void leaveThePoint() {
        CustomApplication.type = 0;
    }

    private void fix(double lat, double lng) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    private ShowPointActivity pickupPoint() throws Exception {
        loginAs(DRIVER);
        Intent in = new Intent().putExtra("come", 2).putExtra("step", 30).putExtra("index", "2")
                .putExtra("dispatchId", "1002");
        final ShowPointActivity show = start(ShowPointActivity.class, in).get();
        waitFor(() -> show.findViewById(R.id.point_nav).isEnabled());
        return show;
    }

    @Test
    public void navigatesFromThePointToItsAddress() throws Exception {
        MapGeocoder.found = true;
        fix(22.60, 113.90);
        ShowPointActivity show = pickupPoint();
        show.findViewById(R.id.point_nav).performClick();
        Intent map = nextStarted(show);
        assertEquals(AmapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("深圳市南山区科技园北区12号", map.getStringExtra("point"));

        AmapActivity amap = start(AmapActivity.class, map).get();
        Intent navi = nextStarted(amap);
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        assertEquals(22.60, navi.getDoubleExtra("start1", 0), 1e-9);
        assertEquals(113.90, navi.getDoubleExtra("start2", 0), 1e-9);
        assertEquals(22.55, navi.getDoubleExtra("end1", 0), 1e-9);
        assertEquals(114.05, navi.getDoubleExtra("end2", 0), 1e-9);
        assertTrue(amap.isFinishing());

        NaviActivity nav = start(NaviActivity.class, navi).get();
        final ViewGroup view = (ViewGroup) nav.findViewById(R.id.navi_view);
        waitFor(() -> ((TextView) view.getChildAt(0)).getText().toString().equals("导航中，终点 22.55,114.05"));
        view.getChildAt(1).performClick();
        assertTrue(nav.isFinishing());
    }

    @Test
    public void theWayBackNavigatesToTheFactory() throws Exception {
        loginAs(RETURNING);
        Intent in = new Intent().putExtra("come", 2).putExtra("step", 90).putExtra("backTask", "T100302")
                .putExtra("dispatchId", "1003");
        final ShowPointActivity show = start(ShowPointActivity.class, in).get();
        waitFor(() -> show.findViewById(R.id.point_nav).isEnabled());
        show.findViewById(R.id.point_nav).performClick();
        assertEquals(server.dispatch("1003").task("T100302").shipperadd, nextStarted(show).getStringExtra("point"));
    }

    @Test
    public void navigationWaitsForTheLocationPermission() throws Exception {
        ShowPointActivity show = pickupPoint();
        shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        show.findViewById(R.id.point_nav).performClick();
        Intent ask = nextStarted(show);
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("android.permission.ACCESS_COARSE_LOCATION", ask.getStringArrayListExtra("lackPermissionList").get(0));

        shadowOf(show).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("data_return", 0));
        assertEquals("没有授予定位权限无法继续。", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(show).getNextStartedActivity());

        shadowOf(show).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("data_return", -2));
        assertEquals(AmapActivity.class.getName(), nextStarted(show).getComponent().getClassName());
    }

    @Test
    public void anAddressNotFoundClosesTheMapScreen() throws Exception {
        MapGeocoder.found = false;
        fix(22.60, 113.90);
        final AmapActivity lost = start(AmapActivity.class, new Intent().putExtra("point", "无此地址")).get();
        waitFor(() -> lost.isFinishing());
        assertEquals("找不到地址：无此地址", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(lost).getNextStartedActivity());
    }

    @Test
    public void aFailedRouteIsToldInAMapWords() throws Exception {
        NaviActivity nav = start(NaviActivity.class, new Intent().putExtra("end1", 22.55).putExtra("end2", 114.05)).get();
        nav.onCalculateRouteFailure(3002);
        assertEquals("路线计算失败，通常是由于道路连通关系导致", ShadowToast.getTextOfLatestToast());
        nav.onCalculateRouteFailure(9999);
        assertEquals("查询失败：9999", ShadowToast.getTextOfLatestToast());
    }
}
