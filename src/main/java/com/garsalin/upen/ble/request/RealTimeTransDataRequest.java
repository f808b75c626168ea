package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks the pen to send each point as it is written.
 */
public class RealTimeTransDataRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F810400";
    }
}
