// Stand-in for the Baidu location service (not the real SDK): one fix with the address parts the Geocoder gave.
package com.baidu.location;

public class BDLocation {
    double latitude;
    double longitude;
    String country;
    String province;
    String city;
    String district;
    String street;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }
}
