package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen stored the key it was sent (0F0F57820100).
 */
public class KeySetSuccessResponse extends Response<Void> {
}
