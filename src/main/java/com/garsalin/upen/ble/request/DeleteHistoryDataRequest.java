package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks the pen to clear its history points.
 */
public class DeleteHistoryDataRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F810300";
    }
}
