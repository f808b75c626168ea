package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks for the pen's firmware version.
 */
public class ReadFirmwareVersionRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F910100";
    }
}
