package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.RequestWithValue;

/**
 * Stores the key (12 digits, 6 bytes) in the pen.
 */
public class SetKeyRequest extends RequestWithValue<String> {

    @Override
    public String getPrefix() {
        return "0F0F578206";
    }
}
