// Stand-in for the Baidu location service (not the real SDK): receives the fixes that LocationClient finds.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
