package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen did not store the key it was sent (0F0F57820101).
 */
public class KeySetFailResponse extends Response<Void> {
}
