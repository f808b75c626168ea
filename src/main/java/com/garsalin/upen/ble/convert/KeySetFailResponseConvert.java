/*
 * Turns the exact frame 0F0F57820101, case ignored, into a KeySetFailResponse carrying only that
 * frame; the success frame differs only in its final digit.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeySetFailResponse;

public class KeySetFailResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57820101".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeySetFailResponse res = new KeySetFailResponse();
        res.setCmd(cmd);
        return res;
    }
}
