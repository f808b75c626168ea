package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen holds history points (0F0F710001).
 */
public class HistoryDataExistsResponse extends Response<Void> {
}
