// Stand-in for the AMap location SDK's AMapLocationClientOption: the settings AMapLocationClient honours.
package com.amap.api.location;

public class AMapLocationClientOption {

    // High accuracy: both the GPS and the network provider are listened to.
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    boolean onceLocation = false;
    boolean needAddress = true;
    boolean locationCacheEnable = true;
    long interval = 2000;

    public void setLocationMode(AMapLocationMode mode) {
    }

    public void setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    // Both providers are always listened to; the first fix from either is told.
    public void setGpsFirst(boolean gpsFirst) {
    }

    public void setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
