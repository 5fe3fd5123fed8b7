/*
 * Cordova plugin that answers getCurrentPosition with one location fix from the Baidu location
 * SDK. initialize configures and registers a single LocationClient. Each request queues its
 * callback and asks for location permissions, and the granted hook restarts the client. The first
 * fix delivered to LocationListener answers every queued callback with the same result. The queue
 * is then emptied and the client stopped, so calls made before a fix share it.
 */
package com.zalrevio.plugin;

import android.Manifest;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBaiDuLBS extends BaseCordovaPlugin {

    /**
     * Runs for each location the client delivers and works on the outer plugin's shared callbacks
     * list and client.
     */
    private class LocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Only GPS, network and offline fixes count as success; any other type is sent as an
            // error whose code is the location type.
            if (bdLocation.getLocType() == BDLocation.TypeGpsLocation
                    || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation || bdLocation.getLocType() == BDLocation.TypeOffLineLocation) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("latitude", bdLocation.getLatitude());
                    result.put("longitude", bdLocation.getLongitude());
                    result.put("address", bdLocation.getAddrStr());
                    JSONObject addressDetail = new JSONObject();
                    addressDetail.put("streetNumber", bdLocation.getStreetNumber());
                    addressDetail.put("streetName", bdLocation.getStreet());
                    addressDetail.put("district", bdLocation.getDistrict());
                    addressDetail.put("city", bdLocation.getCity());
                    addressDetail.put("province", bdLocation.getProvince());
                    addressDetail.put("country", bdLocation.getCountry());
                    result.put("addressDetail", addressDetail);
                    for (CallbackContextWrapper cbc : callbacks) {
                        cbc.success(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    for (CallbackContextWrapper cbc : callbacks) {
                        cbc.error(-1, e.getMessage());
                    }
                }
            } else {
                for (CallbackContextWrapper cbc : callbacks) {
                    cbc.error(bdLocation.getLocType(), "定位失败,具体信息请参考百度地图相关错误码");
                }
            }
            // Clearing and stopping after every delivery keeps the 3000 ms scan interval from
            // answering again; the next request relies on restart() in granted.
            callbacks.clear();
            client.stop();
        }
    }

    private LocationClient client;
    private LocationListener locationListener;
    private List<CallbackContextWrapper> callbacks = new ArrayList<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // Scan interval in milliseconds; repeated fixes are cut off by stop() in the listener.
        option.setScanSpan(3000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(true);
        option.SetIgnoreCacheException(true);
        option.setEnableSimulateGps(false);
        // Built on the application context, so the client does not hold the activity.
        client = new LocationClient(activity.getApplicationContext());
        locationListener = new LocationListener();
        client.setLocOption(option);
        client.registerLocationListener(locationListener);
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper contextCallback) throws JSONException {
        // The action name is matched ignoring case; any other action returns false.
        if ("getCurrentPosition".equalsIgnoreCase(actionStr)) {
            // The callback is queued before permissions are requested and leaves the list only
            // when a location arrives.
            callbacks.add(contextCallback);
            requestPermission(
                    10504,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            );
            return true;
        }
        return false;
    }

    @Override
    public void granted(int requestCode) {
        // 10504 is the request code used by onExecute; restart() begins a new locating cycle after
        // a stop.
        if (10504 == requestCode) {
            client.restart();
        }
    }

    @Override
    public void onDestroy() {
        if (null != client) {
            client.stop();
            if (locationListener != null) {
                client.unRegisterLocationListener(locationListener);
            }
        }
        super.onDestroy();
    }
}
