/*
 * Recognises frames starting with the hex prefix 0F0F9101, compared after upper-casing so
 * lower-case input also matches. It returns a FirmwareVersionResponse whose string value is
 * decoded from the characters after that prefix.
 */
package com.garsalin.upen.ble.convert;

import com.garsalin.upen.ble.AbstractResponseConvert;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.response.FirmwareVersionResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;

public class FirmwareVersionResponseConvert extends AbstractResponseConvert {

    @Override
    public boolean match(final String cmd) {
        return cmd != null && cmd.toUpperCase().startsWith("0F0F9101");
    }

    @Override
    public Response doConvert(final String cmd) {
        // substring(8) drops exactly the eight prefix characters, and match guarantees the frame
        // is at least that long.
        final String firmwareCode = UpenDecodeUtils.decodeHexStr(cmd.substring(8));
        FirmwareVersionResponse<String> response = new FirmwareVersionResponse<>();
        response.setValue(firmwareCode);
        response.setCmd(cmd);
        return response;
    }
}
