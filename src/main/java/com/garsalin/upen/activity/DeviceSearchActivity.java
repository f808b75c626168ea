/*
 * Lists nearby pens found by a Bluetooth LE scan and connects to the one the user taps. When the
 * binding in BleBaseActivity completes, afterBleServiceBind registers a scan listener and starts
 * scanning. Each device whose name starts with UPEN is appended to deviceList, and its label and
 * RSSI are appended to deviceData; a handler message then rebuilds the list adapter on the main
 * thread. Because both lists grow together, a tapped row's position indexes its BluetoothDevice.
 * Broadcasts report the end of the scan, close the screen on a RealTimeTransDataRequest type and
 * report key-verification failure, while a timer alternates the hint bar.
 */
package com.garsalin.upen.activity;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garsalin.upen.R;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.ble.core.BleListener;
import com.garsalin.upen.ble.core.BleService;
import com.garsalin.upen.ble.request.RealTimeTransDataRequest;
import com.garsalin.upen.ble.response.KeyVerifyFailResponse;
import com.garsalin.upen.model.db.Pen;
import com.garsalin.upen.utils.MyLog;
import com.garsalin.upen.view.IconText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceSearchActivity extends BleBaseActivity {

    private static final String TAG = DeviceSearchActivity.class.getSimpleName();

    //设备列表
    private List<HashMap<String, Object>> deviceData;
    //已经扫描到的设备
    private List<BluetoothDevice> deviceList;

    /**
     * Pens stored for the current user, loaded once in onCreate and used only to attach remarks to
     * scanned names.
     */
    private List<Pen> penList;

    private IconText reflashBtn;
    private TextView tintView;
    private ListView   deviceScannerView;
    private LinearLayout deviceSearchNoDataView;

    //设备列表Adapter
    private SimpleAdapter deviceAdapter;
    private IconText dsBack;
    /**
     * Selects which of the two hint texts the next timer tick shows; only handler case 2 changes
     * it.
     */
    private boolean useTitleOne=true;
    /**
     * Created with the activity and cancelled in onDestroy. A cancelled Timer cannot be
     * rescheduled, so the hint rotation runs once per activity instance.
     */
    private Timer timer=new Timer();
    private ProgressDialog reflashDeviceDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_search);
        //4.4以上状态栏透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        reflashDeviceDialog = new ProgressDialog(this);
        reflashDeviceDialog.setMessage(getResources().getString(R.string.reflash_now_time));
        reflashDeviceDialog.setCancelable(false);
        // An empty number format hides the progress count text.
        reflashDeviceDialog.setProgressNumberFormat("");
        deviceSearchNoDataView = findViewById(R.id.device_search_no_data_view);
        reflashBtn = findViewById(R.id.reflash_btn);
        //刷新设备
        reflashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IconText mIcon=(IconText)v;
                //刷新图标动画
                ObjectAnimator oa = ObjectAnimator.ofFloat(mIcon, "alpha", 1, 0.5f, 0.25f, 0.5f, 1f);
                oa.setDuration(800);
                oa.start();

                ObjectAnimator objAnim = ObjectAnimator.ofFloat(mIcon, "rotation", 0f,-30f,0f);
                objAnim.setDuration(800);
                objAnim.start();

                // Rescans without clearing earlier results; before the service is bound, the scan
                // that the binding starts serves. The dialog is hidden when a matching device is
                // found or the scan-finished broadcast arrives.
                if (mBleService != null) {
                    mBleService.scanLeDevice(true);
                }
                reflashDeviceDialog.show();
            }
        });
        tintView=findViewById(R.id.reflash_tint_tv);
        //蓝牙列表展示
        deviceScannerView = findViewById(R.id.device_scanner_view);
        //头部返回按钮

        dsBack=findViewById(R.id.dsa_come_back_btn);
        TimerTask task=new TimerTask()
        {
            public void run()
            {
                // The task runs on the Timer's own thread, so it only posts message 2 and leaves
                // the view changes to myHandler.
                Message message=new Message();
                message.what=2;
                myHandler.sendMessage(message);
            }
        };
        // Every 5 s after a first 5 s delay, message 2 flips the hint text and colour between two
        // states, until onDestroy cancels the timer.
        timer.schedule(task,5000,5000);
        /**
         * 返回按钮响应
         */
        dsBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //返回图标动画
                IconText mIcon=(IconText)view;
                ObjectAnimator objAnim = ObjectAnimator.ofFloat(mIcon, "rotation", 0f,-30f,0f);

                objAnim.setDuration(400);
                objAnim.start();
                Intent intent=new Intent();
                intent.setClass(DeviceSearchActivity.this, UpenActivity.class);
                // After the 400 ms icon animation, the runnable opens UpenActivity and dismisses
                // the dialog before this window finishes.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        startActivity(intent);
                        if (reflashDeviceDialog != null){
                            reflashDeviceDialog.dismiss();
                        }
                        DeviceSearchActivity.this.finish();
                        // The transition is set right after finish() so the slide replaces the
                        // default exit animation.
                        if(Integer.valueOf(android.os.Build.VERSION.SDK)>=Build.VERSION_CODES.ECLAIR){
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                    }
                }, 400);
            }
        });

        /**
         * 蓝牙列表点击连接响应
         */
        deviceScannerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                // Positions line up because onLeScan appends to deviceList and deviceData
                // together. Rows exist only after the scan listener has run, which happens only
                // once the service is bound.
                if (deviceList != null && deviceList.size() > 0){
                    BluetoothDevice btDev = deviceList.get(position);
                    if (btDev != null){
                        // Connects by MAC address; the outcome is not returned here.
                        mBleService.connect(btDev.getAddress());
                    }
                }



            }
        });
        // Both lists are created in onCreate. The scan listener that fills them is added only
        // after binding, which completes after onCreate returns.
        deviceData = new ArrayList<HashMap<String, Object>>();
        deviceList = new ArrayList<BluetoothDevice>();
        //查找当前用户备注的笔
        penList = UpenApplication.getDatabaseUtil().getAllPensWithOwnerId(UpenApplication.getCurrentUserId());
    }

    @Override
    protected void afterBleServiceBind() {
        MyLog.i(TAG,"==蓝牙service 绑定好后回调==");
        // Removed again in beforeBleServiceUnBind, so the service does not keep calling this
        // listener after the activity is destroyed.
        mBleService.addOnLeScanListener(onLeScanListener);
        //开启扫描
        mBleService.scanLeDevice(true);
    }
    @Override
    protected void onDestroy() {
        // Stops further hint ticks before the base class unbinds and unregisters.
        timer.cancel();
        super.onDestroy();
    }
    @Override
    protected void beforeBleServiceUnBind() {
        MyLog.i(TAG,"==蓝牙解绑前回调==");
        mBleService.removeOnLeScanListener(onLeScanListener);
    }
    /**
     * 蓝牙扫描到新设备监听
     */
    private BleListener.OnLeScanListener onLeScanListener = new BleListener.OnLeScanListener() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            MyLog.i(TAG, "====onLeScan====" + device.getName());
            String deviceName = device.getName();
            String deviceAddress = device.getAddress();
            // Devices with no name, or a name not starting with UPEN, are dropped. Nothing checks
            // for duplicates, so a device reported twice is listed twice.
            if(deviceName == null || !deviceName.startsWith("UPEN")){
                return;
            }
                deviceList.add(device);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        //关闭无设备提示
                        deviceSearchNoDataView.setVisibility(View.GONE);
                        if (reflashDeviceDialog != null){
                            // hide rather than dismiss, so the refresh button can show the same
                            // dialog again.
                            reflashDeviceDialog.hide();
                        }
                    }
                });

                String name = deviceName;
                //如果本地有绑定此蓝牙设备则显示用户备注的名称
                if (penList != null && penList.size() > 0){
                    for (Pen pen : penList){
                        if (pen.getId().equals(deviceAddress) && !TextUtils.isEmpty(pen.getRemark())){
                            name = String.format("%s (%s)", pen.getRemark(), deviceName);
                            break;
                        }
                    }

                }
                HashMap<String , Object> mapObj = new HashMap<String, Object>();
                mapObj.put("deviceName", name);
                mapObj.put("rssi","RSSI:" + rssi);
                // Stored in the row map but not shown, because the adapter binds only deviceName
                // and rssi.
                mapObj.put("uuid", device.getUuids());
                deviceData.add(mapObj);
                // Message 0 goes to myHandler, which rebuilds the adapter from the whole
                // deviceData list.
                Message msg = myHandler.obtainMessage();
                msg.what = 0;
                myHandler.sendMessage(msg);
        }
    };

    /**
     * ble 服务界面更新UI的处理
     */
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Case 0 builds a new SimpleAdapter over the shared deviceData list each time, so the
            // view shows every row collected so far. Case 2 alternates between two text and colour
            // pairs.
            switch (msg.what) {
                case 0:
                    deviceAdapter = new SimpleAdapter(DeviceSearchActivity.this, deviceData, R.layout.device_search_item,
                            new String[]{"deviceName", "rssi"},
                            new int[]{R.id.device_name_tv, R.id.device_rssi_tv});
                    deviceScannerView.setAdapter(deviceAdapter);
                    deviceAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    if(useTitleOne){
                        tintView.setText(getResources().getString(R.string.tint_do_pen));
                        tintView.setBackgroundColor(getResources().getColor(R.color.I_2));
                        useTitleOne=false;
                    }else{
                        tintView.setText(getResources().getString(R.string.reflash_tint));
                        tintView.setBackgroundColor(getResources().getColor(R.color.I_4));
                        useTitleOne=true;
                    }
                    break;
                default:
                    break;
            }

        };
    };
    @Override
    protected void onBleBroadcast(Intent intent) {
        String action  = intent.getAction();
        //自定义广播
        if (BleService.UPEN_BLE_BROADCAST_ACTION.equals(action)) {
            String type = intent.getStringExtra("type");
            if (RealTimeTransDataRequest.class.getSimpleName().equals(type)){
                // Dismissed before finish() so the dialog is not left attached to a closed window.
                if (reflashDeviceDialog != null){
                    reflashDeviceDialog.dismiss();
                }
                finish();
            }
            if (KeyVerifyFailResponse.class.getSimpleName().equals(type)) {
                verifyFail();
            }
        }
        // When the scan ends, the dialog hides. An empty deviceList shows the no-device view, a
        // toast and the same text in the hint bar; any collected pen keeps the empty view hidden.
        if ("com.garsalin.upen.ble.core.ACTION_SCAN_FINISHED".equals(action)){
            reflashDeviceDialog.hide();
            if (deviceList != null && deviceList.size() > 0) {
                //关闭无设备提示
                deviceSearchNoDataView.setVisibility(View.GONE);
            } else {
                deviceSearchNoDataView.setVisibility(View.VISIBLE);
                Toast.makeText(this, getResources().getString(R.string.no_found_device), Toast.LENGTH_SHORT).show();
                tintView.setText(getResources().getString(R.string.no_found_device));
            }
        }
    }

    //密钥认证校验码错误之后的处理
    private void verifyFail() {
        // Reports a failed key verification as both a toast and hint-bar text. The hint timer's
        // next tick overwrites that text.
        Toast.makeText(this, getResources().getString(R.string.verify_fail_hint), Toast.LENGTH_SHORT).show();
        tintView.setText(getResources().getString(R.string.verify_fail_hint));
    };

}
