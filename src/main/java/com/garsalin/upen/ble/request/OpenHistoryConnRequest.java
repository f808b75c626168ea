package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Opens the pen's history transfer.
 */
public class OpenHistoryConnRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F810100";
    }
}
