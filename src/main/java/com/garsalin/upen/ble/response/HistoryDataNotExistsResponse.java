package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen holds no history points (0F0F710000).
 */
public class HistoryDataNotExistsResponse extends Response<Void> {
}
