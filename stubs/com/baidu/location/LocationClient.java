/*
 * Stand-in for Baidu location SDK's LocationClient (com.baidu.location), which is not served. A device's
 * position is not rebuilt: (re)starting the client reports, on the main thread, the newest position that
 * Android's LocationManager knows (GPS, then network), with its Geocoder address when asked for; with no
 * position it reports TypeCriteriaException. Coordinates are the device's, not converted to Baidu's.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void restart() {
        main.post(new Runnable() {
            @Override
            public void run() {
                BDLocation location = locate();
                for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        main.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("MissingPermission")
    private BDLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location location = gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return new BDLocation(BDLocation.TypeCriteriaException, 0, 0, null);
        }
        Address address = null;
        if (option.isNeedAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            } catch (Exception e) {
                address = null;
            }
        }
        return new BDLocation(gps != null ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
                location.getLatitude(), location.getLongitude(), address);
    }
}
