/*
 * Maps the exact frame 0F0F57830100, matched without regard to case, to a KeyVerifySuccessResponse
 * whose only content is the raw frame; null input never matches.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeyVerifySuccessResponse;

public class VerifyKeySuccessResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57830100".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeyVerifySuccessResponse res = new KeyVerifySuccessResponse();
        res.setCmd(cmd);
        return res;
    }
}
