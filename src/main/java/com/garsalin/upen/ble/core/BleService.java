/*
 * Runs as a bound Android service that scans for Bluetooth LE devices, connects to one of them
 * over GATT and drives a pen's command protocol through one writable and one notifying
 * characteristic. Scan results, connection changes and notifications arrive through callbacks
 * built in the constructor, which pass them to registered listener lists and to system broadcasts.
 * Each notification is converted to a Response and handled by processResponse, which answers with
 * the next request, so the key check, firmware read and power read run as a chain started from
 * service discovery. History transfers keep shared state across notifications (isHistoryData,
 * historyIndex, historyTotal, progress) so that progress can be broadcast. Callers bind, call
 * initialize() before any adapter use, and connect before a key can be read or stored.
 */
package com.garsalin.upen.ble.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.garsalin.upen.ble.ConvertTool;
import com.garsalin.upen.ble.PointResponseProcess;
import com.garsalin.upen.ble.Request;
import com.garsalin.upen.ble.Response;
import com.garsalin.upen.ble.request.DeleteHistoryDataRequest;
import com.garsalin.upen.ble.request.ReadFirmwareVersionRequest;
import com.garsalin.upen.ble.request.ReadKeyStatusRequest;
import com.garsalin.upen.ble.request.ReadPowerRequest;
import com.garsalin.upen.ble.request.RealTimeTransDataRequest;
import com.garsalin.upen.ble.request.SetKeyRequest;
import com.garsalin.upen.ble.request.VerifyKeyRequest;
import com.garsalin.upen.ble.response.FirmwareVersionResponse;
import com.garsalin.upen.ble.response.HistoryDataDeleteSuccessResponse;
import com.garsalin.upen.ble.response.HistoryDataExistsResponse;
import com.garsalin.upen.ble.response.HistoryDataNotExistsResponse;
import com.garsalin.upen.ble.response.HistoryDataTraningResponse;
import com.garsalin.upen.ble.response.HistoryDataTransFinishResponse;
import com.garsalin.upen.ble.response.HistoryDataTransStartResponse;
import com.garsalin.upen.ble.response.KeyExistsResponse;
import com.garsalin.upen.ble.response.KeyNotExistsResponse;
import com.garsalin.upen.ble.response.KeySetFailResponse;
import com.garsalin.upen.ble.response.KeySetSuccessResponse;
import com.garsalin.upen.ble.response.KeyVerifyFailResponse;
import com.garsalin.upen.ble.response.KeyVerifySuccessResponse;
import com.garsalin.upen.ble.response.PointResponse;
import com.garsalin.upen.ble.response.PowerResponse;
import com.garsalin.upen.ble.utils.UpenDecodeUtils;
import com.garsalin.upen.utils.MyLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 蓝牙服务交互类，提供与手写笔之间的相关操作
 * Service for managing connection and data communication with a GATT server hosted on a given Bluetooth LE device.
 */
public class BleService extends Service implements Constants, BleListener {
    private final static String TAG = BleService.class.getName();

    /**
     * 设置最大扫描时间
     * Set the maximum scan time period.
     */
    private static final long SCAN_PERIOD = 5000;
    /**
     * 蓝牙动作广播
     */
    public static final String UPEN_BLE_BROADCAST_ACTION = "com.garsalin.upen.blebroadcase";

    /**
     * Set to the most recently constructed service and cleared in onUnbind; getInstance throws
     * while it is null.
     */
    private static BleService instance = null;

    /**
     * Preferred GATT service; when the device lacks it, onServicesDiscovered searches for a
     * service that has both a notify and a writable characteristic.
     */
    private final String TARGET_SERVICE_UUID = "0000fee9-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic the pen sends its responses on, looked up inside the preferred service.
     */
    private final String TARGET_CHARACTERISTIC_FOR_NOTIFY_UUID = "D44BC439-ABFD-45A2-B575-925416129601";
    /**
     * Characteristic that sendRequestToPen writes request bytes to.
     */
    private final String TARGET_CHARACTERISTIC_FOR_WRITE_UUID = "D44BC439-ABFD-45A2-B575-925416129600";

    /**
     * Obtained once in initialize(); getConnectDevices returns null until it is set.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Set in initialize(); enableBluetooth, isEnableBluetooth and the scan code dereference it, so
     * initialize() must succeed before they are called.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * 蓝牙扫描状态
     */
    private boolean isScanning;
    /**
     * Created on the thread that constructs the service and used to post the delayed writes in
     * sendRequestToPen.
     */
    private Handler mHandler = new Handler();
    private long mScanPeriod;
    /**
     * 蓝牙地址
     */
    private String mBluetoothDeviceAddress;
    /**
     * One GATT client at a time: created by connect, reused when the same address is connected
     * again, and closed and set to null by close().
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Takes effect only while no processor is set, so the first non-null processor stays and later
     * calls are ignored.
     */
    public void setmPointResponseProcess(PointResponseProcess mPointResponseProcess) {
        if (this.mPointResponseProcess == null) {
            this.mPointResponseProcess = mPointResponseProcess;
        }
    }

    public PointResponseProcess getmPointResponseProcess() {
        return mPointResponseProcess;
    }

    /**
     * Receives every PointResponse after processResponse and the response listeners have handled
     * it.
     */
    private PointResponseProcess mPointResponseProcess;

    /**
     * Service picked during discovery that holds the two characteristics below.
     */
    private BluetoothGattService targetService;

    /**
     * Both characteristics are reassigned on every successful discovery; a null write
     * characteristic makes sendRequestToPen drop requests.
     */
    private BluetoothGattCharacteristic targetServiceCharacteristicForNotify;
    private BluetoothGattCharacteristic targetServiceCharacteristicForWrite;
    /**
     * Device of the last connect call; cleared by disconnect and read for logging in
     * processResponse.
     */
    private BluetoothDevice connectedDevice;

    /**
     * True from the CONNECTED callback until a connecting, disconnecting or disconnected state
     * arrives or close() runs; reported by isConnect().
     */
    private boolean isConnect;

    /**
     * 是否录制历史数据
     * <p>
     * 历史数据录制状态标记
     */
    private boolean isHistoryData;
    /**
     * Number of PointResponses since the last HistoryDataTransStartResponse; reset to 0 at
     * transfer start, finish and delete success.
     */
    private int historyIndex;
    /**
     * 历史数据总量
     */
    private String historyTotal;
    /**
     * Set to CONNECTING by connect and to each new state by onConnectionStateChange.
     */
    private int mConnState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Progress percentage of the current history transfer, restarted at 0 by TransStart and raised
     * one step at a time up to 100.
     */
    private int progress = 0;

    /**
     * The constructor creates one of the two scan callbacks, chosen by API level; the other stays
     * null.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private BluetoothGattCallback mGattCallback;
    private ScanCallback mScanCallback;
    /**
     * Devices already reported in the current scan, so each device reaches listeners and the
     * ACTION_BLUETOOTH_DEVICE broadcast once per scan; cleared when a scan starts and when it
     * stops.
     */
    private List<BluetoothDevice> mScanLeDeviceList = new ArrayList<BluetoothDevice>();

    /**
     * Plain ArrayLists filled by the add and remove methods at the end of the class; each GATT
     * callback walks its matching list before doing its own handling.
     */
    private List<OnLeScanListener> mOnLeScanListenerList = new ArrayList<OnLeScanListener>();
    private List<OnConnectionStateChangeListener> mOnConnectionStateChangeListenerList = new ArrayList<OnConnectionStateChangeListener>();
    private List<OnServicesDiscoveredListener> mOnServicesDiscoveredListenerList = new ArrayList<OnServicesDiscoveredListener>();
    private List<OnDataAvailableListener> mOnDataAvailableListenerList = new ArrayList<OnDataAvailableListener>();
    private List<OnReadRemoteRssiListener> mOnReadRemoteRssiListenerList = new ArrayList<OnReadRemoteRssiListener>();
    private List<OnMtuChangedListener> mOnMtuChangedListenerList = new ArrayList<OnMtuChangedListener>();
    private List<OnUpenResponseListener> mOnUpenResponseListenerList = new ArrayList<OnUpenResponseListener>();

    /**
     * Implements callback methods for GATT events that the app cares about.  For example,connection change and services discovered.
     */
    public BleService() {
        // The callbacks are built in the constructor so they exist before any scan or connect
        // call; Lollipop and later use the ScanCallback, older releases the LeScanCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // BluetoothDevice equality compares addresses, so repeated advertisements
                        // from one device are ignored until the list is cleared.
                        if (!mScanLeDeviceList.contains(result.getDevice())) {
                            mScanLeDeviceList.add(result.getDevice());
                            // Listeners receive the raw advertisement bytes from the scan record
                            // along with the device and RSSI.
                            if (mOnLeScanListenerList != null && mOnLeScanListenerList.size() > 0) {
                                for (OnLeScanListener onLeScanListener : mOnLeScanListenerList) {
                                    onLeScanListener.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                                }
                            }
                            broadcastUpdate("com.garsalin.upen.ble.core.ACTION_BLUETOOTH_DEVICE", result.getDevice());
                            MyLog.i(TAG, "onScanResult: name: " + result.getDevice().getName() + ", address: " + result.getDevice().getAddress() + ", rssi: " + result.getRssi() + ", scanRecord: " + result.getScanRecord());
                        }
                    }
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // The legacy callback also skips null devices before the same per-scan
                    // filtering.
                    if (device != null && !mScanLeDeviceList.contains(device)) {
                        mScanLeDeviceList.add(device);
                        if (mOnLeScanListenerList != null && mOnLeScanListenerList.size() > 0) {
                            for (OnLeScanListener onLeScanListener : mOnLeScanListenerList) {
                                onLeScanListener.onLeScan(device, rssi, scanRecord);
                            }
                        }
                        broadcastUpdate("com.garsalin.upen.ble.core.ACTION_BLUETOOTH_DEVICE", device);
                    }
                }
            };
        }

        // Android delivers these GATT callbacks on a Binder thread, so listeners, broadcasts and
        // processResponse all run there, not on the main thread.
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Listeners see every state change before the service updates its own flags and
                // sends its broadcast.
                if (mOnConnectionStateChangeListenerList != null && mOnConnectionStateChangeListenerList.size() > 0) {
                    for (OnConnectionStateChangeListener onConnectionStateChangeListener : mOnConnectionStateChangeListenerList) {
                        onConnectionStateChangeListener.onConnectionStateChange(gatt, status, newState);
                    }
                }
                String address = gatt.getDevice().getAddress();
                String intentAction;
                if (newState == BluetoothProfile.STATE_CONNECTING) {
                    MyLog.i(TAG, "onConnectionStateChange: CONNECTING: " + getConnectDevices().size());
                    isConnect = false;
                    intentAction = "com.garsalin.upen.ble.core.ACTION_GATT_CONNECTING";
                    mConnState = BluetoothProfile.STATE_CONNECTING;
                    MyLog.i(TAG, "Connecting to GATT server.");
                    broadcastUpdate(intentAction, address);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // After CONNECTED, service discovery is started; its result arrives in
                    // onServicesDiscovered, which begins the key handshake.
                    MyLog.i(TAG, "onConnectionStateChange: CONNECTED: " + getConnectDevices().size());
                    intentAction = "com.garsalin.upen.ble.core.ACTION_GATT_CONNECTED";
                    isConnect = true;
                    mConnState = BluetoothProfile.STATE_CONNECTED;
                    broadcastUpdate(intentAction, address);
                    MyLog.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    MyLog.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    MyLog.i(TAG, "onConnectionStateChange: DISCONNECTING: " + getConnectDevices().size());
                    isConnect = false;
                    intentAction = "com.garsalin.upen.ble.core.ACTION_GATT_DISCONNECTING";
                    mConnState = BluetoothProfile.STATE_DISCONNECTING;
                    MyLog.i(TAG, "Disconnecting from GATT server.");
                    broadcastUpdate(intentAction, address);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    MyLog.i(TAG, "onConnectionStateChange: DISCONNECTED: " + getConnectDevices().size());
                    intentAction = "com.garsalin.upen.ble.core.ACTION_GATT_DISCONNECTED";
                    isConnect = false;
                    mConnState = BluetoothProfile.STATE_DISCONNECTED;
                    MyLog.i(TAG, "Disconnected from GATT server.");
                    // After the broadcast, close() releases the GATT client and sets it to null,
                    // so a later connect to the same address builds a new client instead of
                    // reusing the old one.
                    broadcastUpdate(intentAction, address);
                    // 主动关闭连接
                    close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Listeners are told about the discovery result even when it failed; only
                // GATT_SUCCESS continues to characteristic lookup.
                if (mOnServicesDiscoveredListenerList != null && mOnServicesDiscoveredListenerList.size() > 0) {
                    for (OnServicesDiscoveredListener onServicesDiscoveredListener : mOnServicesDiscoveredListenerList) {
                        onServicesDiscoveredListener.onServicesDiscovered(gatt, status);
                    }
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate("com.garsalin.upen.ble.core.ACTION_GATT_SERVICES_DISCOVERED");
                    // data service
                    targetService = gatt.getService(UUID.fromString(TARGET_SERVICE_UUID));
                    // Fallback search: for each service in order, the finders pick its first
                    // notify-or-indicate and first writable characteristic, and the loop stops at
                    // the first service that has both.
                    if (targetService == null) {
                        // 未找到指定服务时，取第一个同时具有通知和可写特征的服务
                        for (BluetoothGattService service : gatt.getServices()) {
                            targetService = service;
                            targetServiceCharacteristicForNotify = findFirstNotifyCharacteristic(targetService);
                            targetServiceCharacteristicForWrite = findFirstWritableCharacteristic(targetService);
                            if (targetServiceCharacteristicForNotify != null && targetServiceCharacteristicForWrite != null) {
                                break;
                            }
                        }
                    } else {
                        // With the preferred service present, both characteristics are looked up
                        // by fixed UUID and either can be null if the device lacks it.
                        targetServiceCharacteristicForNotify = targetService.getCharacteristic(UUID.fromString(TARGET_CHARACTERISTIC_FOR_NOTIFY_UUID));
                        targetServiceCharacteristicForWrite = targetService.getCharacteristic(UUID.fromString(TARGET_CHARACTERISTIC_FOR_WRITE_UUID));
                    }

                    // Enable notifications for this characteristic locally
                    mBluetoothGatt.setCharacteristicNotification(targetServiceCharacteristicForNotify, true);
                    // A high connection priority requests a shorter connection interval for the
                    // notification traffic that follows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    }

                    // 读取是否存在key
                    ReadKeyStatusRequest request = new ReadKeyStatusRequest();
                    // First step of the handshake; the pen's answer comes back as a notification
                    // and is routed through processResponse.
                    sendRequestToPen(request);
                } else {
                    MyLog.w(TAG, "onServicesDiscoveredSuccess received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read results are passed to data listeners only and are not parsed here.
                if (mOnDataAvailableListenerList != null && mOnDataAvailableListenerList.size() > 0) {
                    for (OnDataAvailableListener onDataAvailableListener : mOnDataAvailableListenerList) {
                        onDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                String address = gatt.getDevice().getAddress();
                // Logs each byte of the written value on its own log line together with the device
                // address.
                for (int i = 0; i < characteristic.getValue().length; i++) {
                    MyLog.i(TAG, "address: " + address + ",Write: " + characteristic.getValue()[i]);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Data listeners get the raw notification before any parsing.
                if (mOnDataAvailableListenerList != null && mOnDataAvailableListenerList.size() > 0) {
                    for (OnDataAvailableListener onDataAvailableListener : mOnDataAvailableListenerList) {
                        onDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
                    }
                }

                // ConvertTool turns the notification bytes into a Response; when it returns null,
                // nothing after this point runs for that notification.
                Response response = ConvertTool.convert(characteristic.getValue());
                if (response != null) {

                    // processResponse runs before the response listeners, so history counters and
                    // follow-up requests are already updated when listeners see the response.
                    processResponse(response);
                    if (mOnUpenResponseListenerList != null && mOnUpenResponseListenerList.size() > 0) {
                        for (OnUpenResponseListener onUpenResponseListener : mOnUpenResponseListenerList) {
                            onUpenResponseListener.onUpenResponse(response);
                        }
                    }
                    // Points reach the processor last, after processResponse has counted them
                    // toward history progress.
                    if (mPointResponseProcess != null) {
                        if (response instanceof PointResponse) {
                            Log.d(TAG, "发送到 mPointResponseProcess");
                            mPointResponseProcess.process((PointResponse) response);
                        }
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (mOnDataAvailableListenerList != null && mOnDataAvailableListenerList.size() > 0) {
                    for (OnDataAvailableListener onDataAvailableListener : mOnDataAvailableListenerList) {
                        onDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
                    }
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // RSSI results answer readRemoteRssi() and are only passed on to listeners.
                if (mOnReadRemoteRssiListenerList != null && mOnReadRemoteRssiListenerList.size() > 0) {
                    for (OnReadRemoteRssiListener onReadRemoteRssiListener : mOnReadRemoteRssiListenerList) {
                        onReadRemoteRssiListener.onReadRemoteRssi(gatt, rssi, status);
                    }
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // MTU results answer requestMtu() and are only passed on to listeners.
                if (mOnMtuChangedListenerList != null && mOnMtuChangedListenerList.size() > 0) {
                    for (OnMtuChangedListener onMtuChangedListener : mOnMtuChangedListenerList) {
                        onMtuChangedListener.onMtuChanged(gatt, mtu, status);
                    }
                }
            }
        };

        // The static instance points to this object from construction onward, before onBind has
        // run.
        instance = this;
        MyLog.d(TAG, "BleService initialized.");
    }

    /**
     * Gives code without a binder access to the service; throws NullPointerException before
     * construction and after onUnbind has cleared the instance.
     */
    public static BleService getInstance() {
        if (instance == null) {
            throw new NullPointerException("BleService is not bind.");
        }
        return instance;
    }

    /**
     * Returned by onBind so a client in the same process can call getService() and use the service
     * object directly.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new BleService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        MyLog.i(TAG, "=onBind=");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MyLog.i(TAG, "=onUnbind=");
        // Unbinding closes the GATT client and clears the static instance, so getInstance throws
        // afterwards.
        close();
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MyLog.i(TAG, "=onCreate=");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, "=onDestroy=");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLog.i(TAG, "=onStartCommand=");
        return super.onStartCommand(intent, flags, startId);
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * 判断设备是否支持蓝牙4.0
     *
     * @return boolean
     */
    public boolean isSupportBle() {
        // Checks the platform feature flag, not whether the adapter is switched on.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * 初始化服务
     *
     * @return boolean
     */
    public boolean initialize() {
        // Returns false when either the manager or the adapter is unavailable; the manager is
        // fetched once and kept, while the adapter is fetched again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                MyLog.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            MyLog.e(TAG, "Unable to initialize BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Returns true when enabling an adapter that is already on, and false when disabling one that
     * is already off; otherwise returns the adapter's enable or disable result, which only starts
     * the change.
     */
    public boolean enableBluetooth(boolean enable) {
        if (enable) {
            if (!mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.enable();
            }
            return true;
        } else {
            if (mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.disable();
            }
            return false;
        }
    }

    public boolean isEnableBluetooth() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 扫描蓝牙
     *
     * @param enable     状态
     * @param scanPeriod 扫描时间
     */
    public void scanLeDevice(final boolean enable, final long scanPeriod) {
        // Starting while a scan runs does nothing, so the first call's period stands. Starting
        // posts the timed stop, clears the device list, then begins scanning; stopping ends the
        // scan, broadcasts ACTION_SCAN_FINISHED and clears the list.
        if (enable) {
            // Stops scanning after a predefined scan period.
            if (!isScanning) {
                // The stop runs on the calling thread's looper after scanPeriod milliseconds, 5000
                // ms when started through the one-argument overload.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isScanning = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                            if (scanner != null) {
                                scanner.stopScan(mScanCallback);
                            }
                        } else {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        }
                        broadcastUpdate("com.garsalin.upen.ble.core.ACTION_SCAN_FINISHED");
                        mScanLeDeviceList.clear();
                    }
                }, scanPeriod);

                mScanLeDeviceList.clear();
                isScanning = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
                } else {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        } else {
            isScanning = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The scanner is null once Bluetooth is off, and the scan with it.
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            broadcastUpdate("com.garsalin.upen.ble.core.ACTION_SCAN_FINISHED");
            mScanLeDeviceList.clear();
        }
    }

    /**
     * Uses SCAN_PERIOD, so a scan started here stops itself after 5000 ms.
     */
    public void scanLeDevice(final boolean enable) {
        scanLeDevice(enable, SCAN_PERIOD);
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return opReturn true if the connection is initiated successfully. The connection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public boolean connect(String address) {
        // A running scan is stopped before connecting, which also broadcasts ACTION_SCAN_FINISHED.
        if (isScanning) {
            scanLeDevice(false);
        }

        if (mBluetoothAdapter == null || address == null) {
            MyLog.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothGatt != null && mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)) {
            MyLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // Reconnect path: the existing client is reused only while it exists and the address
            // matches; after a disconnect, close() has already set it to null, so a new client is
            // created instead.
            if (mBluetoothGatt.connect()) {
                mConnState = BluetoothProfile.STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice builds a device object for any valid address without checking that the
        // device is in range and throws IllegalArgumentException for a malformed one; reachability
        // shows up later in onConnectionStateChange.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            MyLog.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
        connectedDevice = device;
        // autoConnect false asks for a direct connection attempt; returning true below means only
        // that the attempt has started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);

        MyLog.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;
        mConnState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection.
     * The disconnection result is reported asynchronously through the {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    public void disconnect() {
        // Only requests the disconnect; the DISCONNECTED callback later broadcasts and calls
        // close().
        if (mBluetoothAdapter != null && mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            connectedDevice = null;
        } else {
            MyLog.e(TAG, "BluetoothAdapter not initialized.");
        }
    }

    /**
     * Can run twice for one connection, from the DISCONNECTED callback and from onUnbind; after
     * the first call the null check leaves only the isConnect reset.
     */
    public void close() {
        MyLog.i(TAG, "*******************************close***************************");
        isConnect = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Writes are posted 200 ms later on mHandler. A request is dropped without notice when no
     * write characteristic or GATT client exists at call time, and both are checked again when the
     * post runs. The write converts request.getCmd() from a hex string to bytes and uses the
     * default write-with-response type.
     */
    public void sendRequestToPen(final Request request) {
        MyLog.i(TAG, String.format("发送指令到设备，类型：%s,内容：%s", request.getClass().getSimpleName(), request.toString()));
        if (targetServiceCharacteristicForWrite != null) {
            if (mBluetoothGatt != null) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The handle is read once, as close() on a binder thread may clear it.
                        BluetoothGatt gatt = mBluetoothGatt;
                        if (targetServiceCharacteristicForWrite != null) {
                            if (gatt != null) {
                                byte[] data = UpenDecodeUtils.hexString2Bytes(request.getCmd());
                                targetServiceCharacteristicForWrite.setWriteType(
                                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                targetServiceCharacteristicForWrite.setValue(data);
                                gatt.writeCharacteristic(targetServiceCharacteristicForWrite);
                            }
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Returns false without a client; otherwise starts the read, whose result reaches the RSSI
     * listeners.
     */
    public boolean readRemoteRssi() {
        if (mBluetoothGatt == null) {
            return false;
        }
        return mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Returns false without asking when there is no client or the platform is older than Lollipop.
     */
    public boolean requestMtu(int mtu) {
        boolean isSuccess = false;
        if (mBluetoothGatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isSuccess = mBluetoothGatt.requestMtu(mtu);
            }
        }
        return isSuccess;
    }

    public boolean isConnect() {
        return isConnect;
    }

    /**
     * Device of the current GATT client, or null once close() has run.
     */
    public BluetoothDevice getConnectDevice() {
        if (mBluetoothGatt == null){
            return null;
        }
        return mBluetoothGatt.getDevice();
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Returns null without a client; otherwise the services found by the last discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    /**
     * 获取已连接的GATT设备
     *
     * @return 未初始化时为null
     */
    public List<BluetoothDevice> getConnectDevices() {
        // Returns null before initialize(); otherwise every device the manager reports as
        // connected over GATT, whose count the state-change logs print.
        if (mBluetoothManager == null) {
            return null;
        }
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }


    /**
     * 处理手写笔各种响应
     *
     * @param response 手写笔回复
     */
    private void processResponse(Response response) {
        // Each branch checks the concrete Response type and then sends the next request, updates
        // the shared history state or broadcasts. Handshake order: KeyNotExists leads to SetKey,
        // KeySetSuccess to VerifyKey, KeyVerifySuccess to a firmware read, and FirmwareVersion to
        // a power read.
        if (response != null) {
            MyLog.d(TAG, "处理响应：" + response.toString());
            if (connectedDevice != null) {
                MyLog.d(TAG, "设备名称==>a" + connectedDevice.getName());
            }

            if (response instanceof KeyNotExistsResponse) {
                // 手写笔key不存在
                SetKeyRequest request = new SetKeyRequest();
                // getKey creates and stores a key for this address when none is stored, so the
                // value sent here is the same one verified after KeySetSuccess.
                request.setValue(getKey());
                sendRequestToPen(request);
            } else if (response instanceof KeyExistsResponse) {
                // 手写笔key存在
                String key = getKey();
                // When an address is known, getKey generates a key if none is stored, so the
                // verify request is skipped only when no device address exists.
                if (key != null && !key.equals("")) {
                    VerifyKeyRequest request = new VerifyKeyRequest();
                    request.setValue(key);
                    sendRequestToPen(request);
                }
            } else if (response instanceof KeySetSuccessResponse) {
                // 密钥设置成功，立即发送key验证,此处是将本地生成的密钥发送校验
                VerifyKeyRequest request = new VerifyKeyRequest();
                // Reads the same stored key that SetKey just wrote from preferences again.
                request.setValue(getKey());
                sendRequestToPen(request);
            } else if (response instanceof KeySetFailResponse) {
                // 如果设置密钥失败，就删除本地密钥
                clearKey();
                // With the local key removed, the next KeyNotExists or KeyExists answer uses a
                // freshly generated key.
                broadcastUpdate(response);
            } else if (response instanceof KeyVerifySuccessResponse) {
                // 密钥校验成功后，读取固件版本
                sendRequestToPen(new ReadFirmwareVersionRequest());

                // This local variable hides the connectedDevice field and takes the device from
                // the current GATT client instead.
                BluetoothDevice connectedDevice = getConnectDevice();

                // This broadcast alone is restricted to this app's package; it carries the device
                // address as uuid, the key as useKey, and the device name.
                broadcastUpdate(response, getBluetoothDeviceAddress(), getKey(), connectedDevice.getName());

            } else if (response instanceof KeyVerifyFailResponse) {
                // 密钥校验失败
                broadcastUpdate(response);

            } else if (response instanceof FirmwareVersionResponse) {
                // 读取固件版本后，读取电池电量
                sendRequestToPen(new ReadPowerRequest());

                // The firmware version text goes out as the value extra.
                broadcastUpdate(response, ((FirmwareVersionResponse) response).getValue());
            } else if (response instanceof PowerResponse) {
                // The numeric power value is turned into text for the value extra.
                broadcastUpdate(response, "" + ((PowerResponse) response).getValue());
            } else if (response instanceof HistoryDataNotExistsResponse) {
                // No stored history: real-time transfer is requested at once and the request's
                // type is broadcast.
                RealTimeTransDataRequest request = new RealTimeTransDataRequest();
                sendRequestToPen(request);
                broadcastUpdate(request);
            } else if (response instanceof HistoryDataExistsResponse) {
                // Stored history present: the response is broadcast and no request is sent from
                // here.
                broadcastUpdate(response);
            } else if (response instanceof HistoryDataTransStartResponse) {
                // The total arrives as a number and is kept as text. The point and progress
                // counters restart at 0 for each transfer.
                historyTotal = "" + ((HistoryDataTransStartResponse) response).getValue();
                isHistoryData = true;
                historyIndex = 0;
                progress = 0;
                broadcastUpdate(response);
            } else if (response instanceof HistoryDataTransFinishResponse) {
                // Finishing stops point counting and asks the pen to delete the transferred
                // history; the delete answer then restarts real-time data.
                isHistoryData = false;
                historyIndex = 0;
                DeleteHistoryDataRequest request = new DeleteHistoryDataRequest();
                sendRequestToPen(request);
                broadcastUpdate(response);
                broadcastUpdate(request);
            } else if (response instanceof HistoryDataDeleteSuccessResponse) {
                // Delete success resets the counters and resumes real-time transfer, broadcasting
                // the request before the response.
                isHistoryData = false;
                historyIndex = 0;
                // 删除数据成功后，在继续发送实时数据指令
                RealTimeTransDataRequest request = new RealTimeTransDataRequest();
                sendRequestToPen(request);
                broadcastUpdate(request);
                broadcastUpdate(response);
            } else if (response instanceof PointResponse) {
                // Points count toward progress only while a history transfer is running; real-time
                // points skip this block.
                if (isHistoryData) {
                    historyIndex++;

                    Integer total = Integer.valueOf(historyTotal);
                    if (total == 0) {
                        total = 100;
                    }

                    // 每传输百分之一的历史点，广播一次进度
                    Integer singleStep = Integer.valueOf(historyTotal) / 100;
                    // Integer division drops the remainder: with a total of 250, singleStep is 2,
                    // progress reaches 100 at point 200, and points 201 to 250 raise nothing
                    // further.
                    if (singleStep == 0) {
                        singleStep = 1;
                    }

                    // historyIndex counts points since TransStart. With a total of 2500,
                    // singleStep is 25, so every 25th point raises progress by one and
                    // broadcasts it as the progress value. With a total under 100, singleStep is
                    // forced to 1 and every point raises it.
                    if (historyIndex % singleStep == 0) {
                        // progress is capped here, so progress values stay within 1 to 100.
                        if (progress < 100) {
                            // Progress goes out with HistoryDataTraningResponse as its type and
                            // the count as value; this response object is created here and never
                            // passes through processResponse.
                            progress++;
                            broadcastUpdate(new HistoryDataTraningResponse(), progress + "");
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取服务中第一个可写特征
     * method needs to be revised when use multiple characteristic
     */
    private BluetoothGattCharacteristic findFirstWritableCharacteristic(BluetoothGattService service) {
        // Returns the first characteristic with PROPERTY_WRITE, or null; a characteristic that
        // allows only write-without-response is not matched.
        BluetoothGattCharacteristic writerCharacteristic = null;
        int writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & writeProperty) != 0) {
                writerCharacteristic = c;// pick up first writable characteristic
                break;
            }
        }

        return writerCharacteristic;
    }

    /**
     * 获取服务中第一个notify特征，若无，则取第一个indicate特征
     * method needs to be revised when use multiple characteristic
     */
    private BluetoothGattCharacteristic findFirstNotifyCharacteristic(BluetoothGattService service) {
        // Returns the first characteristic with PROPERTY_NOTIFY, or null when none of them has
        // notify or indicate.
        BluetoothGattCharacteristic notifyCharacteristic = null;

        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                notifyCharacteristic = c;
                break;
            }
        }

        // Indicate is tried only when no characteristic in the service supports notify.
        if (null == notifyCharacteristic) {
            for (BluetoothGattCharacteristic c : characteristics) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    notifyCharacteristic = c;
                    break;
                }
            }
        }
        return notifyCharacteristic;
    }

    /**
     * 获取手写笔密钥，若无，随机生成12位数字密钥
     *
     * @return String
     */
    private String getKey() {
        // 必须先连接设备，才可获取key
        String key = null;
        // Keys are stored per device: the preferences file is named by the current device address,
        // so each pen has its own key.
        if (TextUtils.isEmpty(getBluetoothDeviceAddress())) {
            MyLog.w(TAG, "必须先连接设备，才可获取key");
        } else {
            SharedPreferences settings = getSharedPreferences(getBluetoothDeviceAddress(), Context.MODE_PRIVATE);
            // A missing key yields the empty default, which triggers generation below.
            key = settings.getString("key", "");//函数中的第一个参数是key 第二个参数是默认值
            if (key == null || "".equals(key)) {
                // A new key is 12 characters, each a digit from 0 to 4 from
                // SecureRandom.nextInt(5), appended to the empty string read above.
                Random r = new SecureRandom();
                for (int i = 0; i < 12; i++) {
                    key += r.nextInt(5);
                }
                // commit() writes synchronously, so the key is stored before the SetKey or
                // VerifyKey request built from it goes out.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key", key);
                editor.commit();// 提交修改
            }
        }
        return key;
    }

    private void clearKey() {
        // Without a device address, no preferences file is chosen and nothing is removed.
        if (TextUtils.isEmpty(getBluetoothDeviceAddress())) {
            MyLog.w(TAG, "必须先连接设备，才可清除key");
        } else {
            SharedPreferences settings = getSharedPreferences(getBluetoothDeviceAddress(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("key");
            editor.commit();// 提交修改
        }
    }

    /**
     * Every broadcast under UPEN_BLE_BROADCAST_ACTION names the response by its simple class name
     * in type; receivers tell the cases apart by that string.
     */
    private void broadcastUpdate(Response response, String value) {
        final Intent intent = new Intent();
        intent.setAction(UPEN_BLE_BROADCAST_ACTION);
        if (response != null) {
            intent.putExtra("type", response.getClass().getSimpleName());
            intent.putExtra("value", value);
        }
        sendBroadcast(intent);
    }

    private void broadcastUpdate(Response response, String uuid, String useKey, String deviceName) {
        final Intent intent = new Intent();
        intent.setAction(UPEN_BLE_BROADCAST_ACTION);
        // The only overload that restricts its intent to this app's package.
        intent.setPackage(getPackageName());
        if (response != null) {
            intent.putExtra("type", response.getClass().getSimpleName());
            intent.putExtra("uuid", uuid);
            intent.putExtra("useKey", useKey);
            intent.putExtra("name", deviceName);
        }
        sendBroadcast(intent);
    }

    private void broadcastUpdate(Response response) {
        final Intent intent = new Intent();
        intent.setAction(UPEN_BLE_BROADCAST_ACTION);
        if (response != null) {
            intent.putExtra("type", response.getClass().getSimpleName());
        }
        sendBroadcast(intent);
    }

    /**
     * Requests use the same action and type extra as responses, so receivers see request and
     * response names in a single stream.
     */
    private void broadcastUpdate(Request request) {
        final Intent intent = new Intent();
        intent.setAction(UPEN_BLE_BROADCAST_ACTION);
        if (request != null) {
            intent.putExtra("type", request.getClass().getSimpleName());
        }
        sendBroadcast(intent);
    }

    /**
     * Acting as notification sender
     *
     * @param action
     */
    private void broadcastUpdate(String action) {
        // Action-string overloads use their own action names and carry no type extra.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(String action, String address) {
        final Intent intent = new Intent(action);
        intent.putExtra("address", address);
        sendBroadcast(intent);
    }

    /**
     * getName() can return null for a device that advertises no name, in which case the name extra
     * is null.
     */
    private void broadcastUpdate(String action, BluetoothDevice device) {
        final Intent intent = new Intent(action);
        intent.putExtra("name", device.getName());
        intent.putExtra("address", device.getAddress());
        sendBroadcast(intent);
    }

    /**
     * Listeners are not deduplicated: adding one twice makes it called twice, and each remove
     * drops one occurrence.
     */
    public void addOnLeScanListener(OnLeScanListener l) {
        mOnLeScanListenerList.add(l);
    }

    public void removeOnLeScanListener(OnLeScanListener l) {
        mOnLeScanListenerList.remove(l);
    }

    public void addOnConnectionStateChangeListener(OnConnectionStateChangeListener l) {
        mOnConnectionStateChangeListenerList.add(l);
    }

    public void removeOnConnectionStateChangeListener(OnConnectionStateChangeListener l) {
        mOnConnectionStateChangeListenerList.remove(l);
    }

    public void addOnServicesDiscoveredListener(OnServicesDiscoveredListener l) {
        mOnServicesDiscoveredListenerList.add(l);
    }

    public void removeOnServicesDiscoveredListener(OnServicesDiscoveredListener l) {
        mOnServicesDiscoveredListenerList.remove(l);
    }

    public void addOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListenerList.add(l);
    }

    public void removeOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListenerList.remove(l);
    }

    public void addOnReadRemoteRssiListener(OnReadRemoteRssiListener l) {
        mOnReadRemoteRssiListenerList.add(l);
    }

    public void removeOnReadRemoteRssiListener(OnReadRemoteRssiListener l) {
        mOnReadRemoteRssiListenerList.remove(l);
    }

    public void addOnMtuChangedListener(OnMtuChangedListener l) {
        mOnMtuChangedListenerList.add(l);
    }

    public void removeOnMtuChangedListener(OnMtuChangedListener l) {
        mOnMtuChangedListenerList.remove(l);
    }

    /**
     * Response listeners receive every converted Response after processResponse has handled it.
     */
    public void addOnUpenResponseListener(OnUpenResponseListener l) {
        mOnUpenResponseListenerList.add(l);
    }

    public void removeOnUpenResponseListener(OnUpenResponseListener l) {
        mOnUpenResponseListenerList.remove(l);
    }
}
