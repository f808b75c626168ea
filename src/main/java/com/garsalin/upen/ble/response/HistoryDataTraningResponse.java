package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;

/**
 * History import progress. BleService creates it and broadcasts it with the progress as value; no
 * frame maps to it.
 */
public class HistoryDataTraningResponse extends Response<Void> {
}
