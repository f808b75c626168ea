/*
 * Wraps a single Baidu LocationClient built from the context passed in; each method forwards
 * directly to it, so listeners registered here receive what the client reports after start() until
 * stop().
 */
package com.garsalin.upen.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.LocationClient;

/**
 * 定位服务: one LocationClient for the whole app. Listeners receive the fixes that start() finds.
 */
public class LocationService {
    private final LocationClient client;

    public LocationService(Context context) {
        client = new LocationClient(context);
    }

    public void registerListener(BDAbstractLocationListener listener) {
        client.registerLocationListener(listener);
    }

    public void unregisterListener(BDAbstractLocationListener listener) {
        client.unRegisterLocationListener(listener);
    }

    public void start() {
        client.start();
    }

    public void stop() {
        client.stop();
    }
}
