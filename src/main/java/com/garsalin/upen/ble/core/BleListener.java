/*
 * Groups the callback interfaces that BLE code invokes. One handles scan hits. Several mirror
 * BluetoothGatt callback events: connection state, service discovery, characteristic and
 * descriptor data, RSSI and MTU. One receives a decoded pen reply.
 */
package com.garsalin.upen.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.garsalin.upen.ble.Response;

/**
 * Listeners that BleService calls back for scan results, GATT events and decoded pen replies.
 */
public interface BleListener {

    interface OnLeScanListener {
        /**
         * scanRecord holds the raw advertisement bytes as Android delivers them with the scan
         * result.
         */
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    interface OnConnectionStateChangeListener {
        /**
         * status and newState carry the values of the Android GATT connection callback.
         */
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    interface OnServicesDiscoveredListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    interface OnReadRemoteRssiListener {
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

    interface OnMtuChangedListener {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }

    interface OnUpenResponseListener {
        /**
         * Takes the raw Response type; listeners check the concrete subclass before reading the
         * value.
         */
        void onUpenResponse(Response response);
    }
}
