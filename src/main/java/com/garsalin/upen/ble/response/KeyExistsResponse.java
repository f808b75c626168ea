package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen holds a key (0F0F57800101).
 */
public class KeyExistsResponse extends Response<Void> {
}
