package com.garsalin.upen.ble.core;

/**
 * Constants of the BLE layer. BleService names its broadcast actions as literals, so none is
 * declared here.
 */
public interface Constants {
}
