// Stand-in for the AMap location SDK's AMapLocation: an android.location.Location with an error code and an address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    // 0 is a good fix; otherwise errorInfo tells why there is none
    int errorCode = 0;
    String errorInfo = "success";
    String country = "";
    String address = "";

    AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }
}
