package com.garsalin.upen.ble.response;

import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.model.OriginalPoint;

/**
 * One point frame from the pen, live or from history.
 */
public class PointResponse extends Response<OriginalPoint> {
}
