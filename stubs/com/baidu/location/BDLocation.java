/*
 * Stand-in for Baidu location SDK's BDLocation (com.baidu.location), which is not served: a position from
 * Android's LocationManager, with the address Android's Geocoder gives for it, if any.
 */
package com.baidu.location;

import android.location.Address;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    /** No position could be had. */
    public static final int TypeCriteriaException = 62;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final Address address;

    /**
     * In this stub the constructor is package-private and there are no setters, so only this
     * package's client builds a location; the Baidu SDK's BDLocation also has a public constructor
     * and setters.
     */
    BDLocation(int locType, double latitude, double longitude, Address address) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getStreetNumber() {
        return address == null ? null : address.getSubThoroughfare();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }
}
