/*
 * Turns the exact frame 0F0F57820100, matched case-insensitively, into a KeySetSuccessResponse
 * holding the raw frame and no other value; null never matches.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeySetSuccessResponse;

public class KeySetSuccessResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57820100".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeySetSuccessResponse res = new KeySetSuccessResponse();
        res.setCmd(cmd);
        return res;
    }
}
