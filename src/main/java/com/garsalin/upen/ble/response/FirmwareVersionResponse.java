package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * Firmware version text of the pen (0F0F9101 + hex of the text).
 */
public class FirmwareVersionResponse<T extends String> extends Response<T> {

    // Declared again so that the raw type, as BleService uses it, still returns a String.
    @Override
    public T getValue() {
        return super.getValue();
    }
}
