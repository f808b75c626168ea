/*
 * Answers the exact frame 0F0F57800100, compared ignoring case, with a KeyNotExistsResponse
 * holding only the raw frame; any other string, including null or a longer frame, is rejected.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeyNotExistsResponse;

public class KeyNotExistsResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57800100".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeyNotExistsResponse res = new KeyNotExistsResponse();
        res.setCmd(cmd);
        return res;
    }
}
