package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen holds no key yet (0F0F57800100).
 */
public class KeyNotExistsResponse extends Response<Void> {
}
