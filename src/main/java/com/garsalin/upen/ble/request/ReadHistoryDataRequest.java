package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks the pen to send its history points.
 */
public class ReadHistoryDataRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F810200";
    }
}
