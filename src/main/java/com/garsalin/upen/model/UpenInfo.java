/*
 * Holds whether a device is connected, starting false, and the current drawing color string,
 * starting at AppConstants.DEFAULT_LINE_COLOR; plain getters and setters expose both.
 */
package com.garsalin.upen.model;

import com.garsalin.upen.AppConstants;

public class UpenInfo {

    //是否有设备连接上
    private boolean deviceConnectStatus = false;

    //当前画的颜色
    private String currentColor = AppConstants.DEFAULT_LINE_COLOR;

    public boolean isDeviceConnectStatus() {
        return deviceConnectStatus;
    }

    public void setDeviceConnectStatus(boolean deviceConnectStatus) {
        this.deviceConnectStatus = deviceConnectStatus;
    }

    public String getCurrentColor() {
        return currentColor;
    }

    public void setCurrentColor(String currentColor) {
        this.currentColor = currentColor;
    }
}
