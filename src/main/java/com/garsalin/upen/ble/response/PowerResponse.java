package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * Battery level of the pen in percent (0F0F579901 + level).
 */
public class PowerResponse<T extends Integer> extends Response<T> {

    // Declared again so that the raw type, as BleService uses it, still returns an Integer.
    @Override
    public T getValue() {
        return super.getValue();
    }
}
