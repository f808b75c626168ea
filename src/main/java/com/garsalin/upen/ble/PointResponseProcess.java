/*
 * Callback that receives each decoded PointResponse for handling.
 */
package com.garsalin.upen.ble;

import com.garsalin.upen.ble.response.PointResponse;

/**
 * 点响应的处理
 */
public interface PointResponseProcess {

    void process(PointResponse pointResponse);
}
