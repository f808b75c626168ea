package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks whether the pen holds a key.
 */
public class ReadKeyStatusRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F578000";
    }
}
