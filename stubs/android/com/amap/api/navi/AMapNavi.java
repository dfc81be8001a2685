// Stand-in for the AMap navigation SDK's AMapNavi: accepts a drive route to the given end point and starts
// guidance, telling its listeners on the main thread; it computes and guides nothing.
package com.amap.api.navi;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AMapNavi {

    // What the app's AmapUtil.ToastUtil.showerror shows as 缺少必填参数 (no end point given)
    private static final int ERROR_NO_END = 1201;

    private static AMapNavi instance;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    // end point of the accepted route, null when there is none
    NaviLatLng end;

    private AMapNavi(Context context) {
        this.context = context;
    }

    // One per application.
    public static AMapNavi getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AMapNavi(app);
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.add(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    // Whether the device's GPS provider is on.
    public boolean isGpsReady() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The route runs from the current position to the last point of to; way points and strategy
     * change nothing here. An empty to is a failure.
     */
    public boolean calculateDriveRoute(List<NaviLatLng> to, List<NaviLatLng> wayPoints, int strategy) {
        if (to.isEmpty()) {
            end = null;
            tell(listener -> listener.onCalculateRouteFailure(ERROR_NO_END));
            return false;
        }
        end = to.get(to.size() - 1);
        tell(listener -> listener.onCalculateRouteSuccess());
        return true;
    }

    // Starts guidance along the accepted route; without one nothing starts.
    public boolean startNavi(final int naviType) {
        if (end == null) {
            return false;
        }
        tell(listener -> listener.onStartNavi(naviType));
        return true;
    }

    // Tells every listener on the main thread.
    private void tell(final Consumer<AMapNaviListener> tell) {
        handler.post(() -> {
            for (AMapNaviListener listener : new ArrayList<AMapNaviListener>(listeners)) {
                tell.accept(listener);
            }
        });
    }

    // Ends guidance and drops the route.
    public void stopNavi() {
        end = null;
    }
}
