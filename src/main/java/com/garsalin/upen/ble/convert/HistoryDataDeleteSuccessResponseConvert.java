/*
 * Accepts only the exact frame 0F0F81030101, ignoring letter case, and answers it with a
 * HistoryDataDeleteSuccessResponse that holds the raw frame and no decoded value.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.HistoryDataDeleteSuccessResponse;

public class HistoryDataDeleteSuccessResponseConvert extends AbstractResponseConvert{

    @Override
    public boolean match(final String cmd) {
        // A null frame simply fails the comparison.
        return "0F0F81030101".equalsIgnoreCase(cmd);
    }

    @Override
    public Response doConvert(final String cmd) {
        HistoryDataDeleteSuccessResponse res = new HistoryDataDeleteSuccessResponse();
        res.setCmd(cmd);
        return res;
    }
}
