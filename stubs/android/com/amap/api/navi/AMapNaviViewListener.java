// Stand-in for the AMap navigation SDK's AMapNaviViewListener: hears the driver leave navigation on an AMapNaviView.
package com.amap.api.navi;

public interface AMapNaviViewListener {

    void onNaviCancel();
}
