// Stand-in for the AMap location SDK's AMapLocationClient: tells the fixes Android's LocationManager gives
// (GPS and network providers) as AMapLocation, with the address android.location.Geocoder finds for them.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Context context;
    private LocationManager locationManager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started = false;

    private LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            tell(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * With the cache enabled the last known fix is told at once (GPS before network); with once
     * location that is the answer. Otherwise every enabled provider is asked for updates. A missing
     * permission is told as error 12, no enabled provider as error 13.
     */
    public void startLocation() {
        started = true;
        try {
            if (option.locationCacheEnable) {
                for (String provider : PROVIDERS) {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        tell(last);
                        break;
                    }
                }
            }
            if (!started) {
                return;
            }
            boolean asked = false;
            for (String provider : PROVIDERS) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, option.interval, 0, providerListener, Looper.getMainLooper());
                    asked = true;
                }
            }
            if (!asked) {
                fail(13, "没有可用的定位来源");
            }
        } catch (SecurityException e) {
            fail(12, "缺少定位权限");
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(providerListener);
    }

    public void onDestroy() {
        stopLocation();
    }

    private void tell(Location location) {
        if (option.onceLocation) {
            stopLocation();
        }
        AMapLocation loc = new AMapLocation(location);
        if (option.needAddress) {
            try {
                // In this stub the address comes from Android's Geocoder, asking for one result
                // per fix. The AMap SDK instead fills it from its own location service.
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    if (address.getCountryName() != null) {
                        loc.country = address.getCountryName();
                    }
                    if (address.getMaxAddressLineIndex() >= 0) {
                        loc.address = address.getAddressLine(0);
                    }
                }
            } catch (IOException e) {
                // no geocoder service: the address stays empty
            }
        }
        listener.onLocationChanged(loc);
    }

    private void fail(int errorCode, String errorInfo) {
        stopLocation();
        AMapLocation loc = new AMapLocation(new Location(""));
        loc.errorCode = errorCode;
        loc.errorInfo = errorInfo;
        listener.onLocationChanged(loc);
    }
}
