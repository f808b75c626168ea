package com.garsalin.upen.ble.request;

import com.garsalin.upen.ble.RequestWithValue;

/**
 * Checks the key (12 digits, 6 bytes) against the one the pen holds.
 */
public class VerifyKeyRequest extends RequestWithValue<String> {

    @Override
    public String getPrefix() {
        return "0F0F578306";
    }
}
