package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen rejected the key (0F0F57830101).
 */
public class KeyVerifyFailResponse extends Response<Void> {
}
