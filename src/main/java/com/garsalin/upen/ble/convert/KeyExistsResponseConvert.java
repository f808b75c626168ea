/*
 * Answers the exact frame 0F0F57800101, compared ignoring case, with a KeyExistsResponse that
 * carries just the raw frame; the key-absent frame ends in 00 instead of 01.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.KeyExistsResponse;

/**
 * description：电子笔密钥存在情况信息转换类
 */

public class KeyExistsResponseConvert extends AbstractResponseConvert {
    @Override
    public boolean match(final String cmd) {
        return "0F0F57800101".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        KeyExistsResponse res = new KeyExistsResponse();
        res.setCmd(cmd);
        return res;
    }
}
