/*
 * Tracks the device position through the platform LocationManager and turns it into longitude and
 * latitude strings plus a province, city and district from Geocoder. startLocation passes each
 * enabled provider's last known fix straight to onLocationChanged and then registers this object
 * for updates on the main looper; destroyLocation unregisters it. Each fix writes the coordinates
 * at once and starts a background thread for the reverse lookup, so the address fields can lag
 * behind the coordinates. All five values are volatile fields, written by those threads and read
 * by the getters, and they stay empty strings until a fix or a lookup fills them.
 */
package app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.telvitia.state.LogHelper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 定位：取得当前位置的经纬度，并解析出省、市、区。
 * startLocation 开始定位，destroyLocation 停止；未定位到时各项为空字符串。
 */
public class AmapLocationHelper implements LocationListener {

    private static final String TAG = "AmapLocationHelper";

    private final LocationManager locationManager;
    private final Geocoder geocoder;

    /**
     * Written on the lookup thread and read from any thread; volatile makes each new string
     * visible without locking. A failed or empty lookup keeps the previous values.
     */
    private volatile String province = "";
    private volatile String city = "";
    private volatile String area = "";
    private volatile String longitude = "";
    private volatile String latitude = "";

    public AmapLocationHelper(Context context) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * 启动定位：先用最近一次的位置，再等待一次新的位置
     */
    public void startLocation() {
        try {
            // Passing true returns only the enabled providers, so a provider that is turned off
            // now is never requested.
            for (String provider : locationManager.getProviders(true)) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                // A minimum time of 0 and a minimum distance of 0 ask for every update, and the
                // callbacks run on the main looper whatever thread called this.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            LogHelper.warn(TAG, "no location permission: " + e.getMessage());
        }
    }

    /**
     * 停止定位
     */
    public void destroyLocation() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // The coordinates are set before the lookup thread starts, so for a short time province,
        // city and area can still belong to an earlier fix.
        longitude = String.valueOf(location.getLongitude());
        latitude = String.valueOf(location.getLatitude());
        // 地址解析可能要访问网络，不在主线程进行
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // maxResults is 1, so only the first address is used; an empty list leaves the
                    // earlier values untouched.
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        province = valueOf(address.getAdminArea());
                        city = valueOf(address.getLocality());
                        area = valueOf(address.getSubLocality());
                    }
                } catch (IOException | IllegalArgumentException e) {
                    LogHelper.warn(TAG, "geocoder: " + e.getMessage());
                }
            }
        }, TAG).start();
    }

    /**
     * Maps a null address part to an empty string, so the getters never return null.
     */
    private static String valueOf(String text) {
        return text == null ? "" : text;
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

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getArea() {
        return area;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }
}
