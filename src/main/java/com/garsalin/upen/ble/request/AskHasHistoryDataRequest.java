package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.Request;

/**
 * Asks whether the pen holds history points.
 */
public class AskHasHistoryDataRequest extends Request {

    @Override
    public String getCmd() {
        return "0F0F7100";
    }
}
