package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen has sent all history points (0F0F81020000).
 */
public class HistoryDataTransFinishResponse extends Response<Void> {
}
