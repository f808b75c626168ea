package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * The pen has cleared its history points (0F0F81030101).
 */
public class HistoryDataDeleteSuccessResponse extends Response<Void> {
}
