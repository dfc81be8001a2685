// Stand-in for the AMap navigation SDK's AMapNaviListener: hears route results and the start of guidance from AMapNavi.
package com.amap.api.navi;

public interface AMapNaviListener {

    void onCalculateRouteSuccess();

    void onCalculateRouteFailure(int errorInfo);

    void onStartNavi(int type);
}
