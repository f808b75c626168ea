package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen accepted the key (0F0F57830100).
 */
public class KeyVerifySuccessResponse extends Response<Void> {
}
