package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * Start of a history transfer, with the number of point frames to follow (0F0F81020001 + count).
 */
public class HistoryDataTransStartResponse<T extends Integer> extends Response<T> {
}
