/*
 * Maps the exact frame 0F0F57830101, matched without regard to case, to a KeyVerifyFailResponse
 * with only the raw frame set; the success frame ends in 00 instead.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeyVerifyFailResponse;

public class VerifyKeyFailResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57830101".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeyVerifyFailResponse res = new KeyVerifyFailResponse();
        res.setCmd(cmd);
        return res;
    }
}
