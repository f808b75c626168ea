/*
 * Base for screens that use the Bluetooth LE service. onCreate binds BleService and registers one
 * receiver for the service's scan, connection and custom broadcasts; onDestroy undoes both. When
 * binding completes, the connection callback stores the service and installs a default point
 * processor if none is set. If no pen is connected, it also initializes Bluetooth, enables it and
 * asks for location permission. Subclasses are called through afterBleServiceBind,
 * beforeBleServiceUnBind just before unbinding, and onBleBroadcast for every received broadcast.
 * mBleService is null before binding completes and after unbinding.
 */
package com.garsalin.upen.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.garsalin.upen.ble.core.BleService;
import com.garsalin.upen.listener.CustomPointResponseProcess;
import com.garsalin.upen.utils.MyLog;

public abstract class BleBaseActivity extends AppCompatActivity {
    private static final String TAG=BleBaseActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions with the two location permissions.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    protected BleService mBleService;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (mBleService != null){
                // Set only when absent, so a processor installed earlier is kept when another
                // screen binds.
                if (mBleService.getmPointResponseProcess() == null){
                    mBleService.setmPointResponseProcess(new CustomPointResponseProcess());
                }
                // Skipped while a pen is connected, so binding from a new screen does not
                // reinitialize or re-enable the adapter.
                if (!mBleService.isConnect()){
                    if (mBleService.initialize()){
                        // Permission is requested only when enabling returns true. If
                        // initialization succeeds but enabling fails, nothing is shown.
                        if (mBleService.enableBluetooth(true)){
                            verifyIfRequestPermission();
                            MyLog.i(TAG, "Bluetooth was opened");
                        }
                    }else{
                        Toast.makeText(BleBaseActivity.this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
                    }
                }
                MyLog.i(TAG, "已经绑定到 ");
                // Runs whenever the service reference is non-null, whether or not Bluetooth was
                // enabled above.
                afterBleServiceBind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is cleared, doUnBindService sees null and skips both the subclass hook and
            // unbindService.
            mBleService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent bindIntent = new Intent(this, BleService.class);
        // Binding is asynchronous, and onServiceConnected runs only after onCreate returns.
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.garsalin.upen.ble.core.ACTION_BLUETOOTH_DEVICE");
        intentFilter.addAction("com.garsalin.upen.ble.core.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.garsalin.upen.ble.core.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.garsalin.upen.ble.core.ACTION_SCAN_FINISHED");
        intentFilter.addAction(BleService.UPEN_BLE_BROADCAST_ACTION);
        // Registered for the whole create-to-destroy span, so broadcasts still arrive while the
        // activity is in the background.
        registerReceiver(bleReceiver, intentFilter);

    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is released before the receiver, while mBleService is still set, so
        // subclasses can use it in beforeBleServiceUnBind.
        doUnBindService();
        unregisterReceiver(bleReceiver);
    }

    /**
     * The null check keeps a binding that never completed, or already ended, from being unbound.
     * The subclass hook runs before the reference is cleared.
     */
    private void doUnBindService(){
        if (mBleService != null){
            beforeBleServiceUnBind();
            unbindService(serviceConnection);
            mBleService = null;
        }
    }



    /**
     * 如果没有权限, 申请权限
     */
    private void verifyIfRequestPermission(){
        //检查申请的权限 android 6.0之上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            MyLog.i(TAG,"onCreate: checkSelfPermission");
            // Only the coarse-location grant is checked, although both location permissions are
            // requested below.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                MyLog.i( TAG,"onCreate: Android 6.0 动态申请权限");
                // When this check returns true, only a toast is shown and no permission request is
                // made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CONTACTS)) {
                    MyLog.i(TAG,"*********onCreate: shouldShowRequestPermissionRationale**********");
                    Toast.makeText(this,"只有允许访问位置才能搜索到蓝牙设备",Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
            }
        }
    }


    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action in the filter is forwarded without filtering; subclasses decide by
            // intent.getAction().
            onBleBroadcast(intent);
        }
    };

    /**
     * 蓝牙服务绑定后的回调
     */
    protected abstract void afterBleServiceBind();


    /**
     * 蓝牙服务解绑前的回调
     */
    protected abstract void beforeBleServiceUnBind();


    /**
     * 接受ble的广播
     * @param intent
     */
    protected  void onBleBroadcast(Intent intent){
        // The default only logs, so overriding methods need not call it.
        MyLog.i(TAG,"==收到来自蓝牙的广播==" + intent.getAction());
    }

}
