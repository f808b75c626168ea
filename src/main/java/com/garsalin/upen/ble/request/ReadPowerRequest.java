package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks for the pen's battery level.
 */
public class ReadPowerRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F579900";
    }
}
