/*
 * Runs the add-lamp screen: it connects to one lamp from AppState.lamps, verifies it over BLE, and
 * lets the user test, name and keep it. onCreate binds RQBLEService and registers a receiver, and
 * helper classes in app.lamp.ui call back through the static methods. A connect request arms a
 * 6-second timeout, and status 10 triggers a read of characteristic 6. onBleResult answers the
 * first 17-byte reply with a check command; result 7 sets pending and re-reads, and verifyState
 * then marks the lamp connected (state 80) or removes it. Once a lamp is at state 80, further
 * connect requests send switch commands instead.
 */
package com.normevo.ble.lamp;

import app.lamp.ui.LampInfo;
import app.lamp.ui.LampAddDelayRunnable;
import app.lamp.ui.LampAddLeScanCallback;
import app.lamp.ui.LampAddReceiver;
import app.lamp.ui.LampAddRefreshRunnable;
import app.lamp.ui.LampAddServiceConnection;
import app.lamp.ui.LampAddStartRunnable;
import app.lamp.ui.LampAddTimeoutRunnable;
import app.lamp.ui.AddDeviceClickListener;
import app.lamp.ui.ClearTextClickListener;
import app.lamp.ui.AppState;
import app.lamp.ui.GroupDatabase;
import app.lamp.ui.NameSaveClickListener;
import app.lamp.ui.NameUpdateClickListener;
import app.lamp.ui.ResetClickListener;
import app.lamp.ui.ScanListener;
import app.lamp.ui.ScanResultHandler;
import app.lamp.ui.BleScanner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.normevo.ble.lamp.sys.RQBLEService;

import java.util.Arrays;

/**
 * RQ_LampAdd - 添加设备界面
 *
 * 处理蓝牙设备添加逻辑,包括:
 * - 设备搜索和扫描
 * - 连接和验证
 * - 测试命令发送
 * - 设备命名
 */
public class RQ_LampAdd extends Activity {

    // ==================== UI 组件 ====================

    private TextView infoText;
    private Button addButton;
    private Button cancelButton;
    private EditText nameEdit;
    private ImageButton closeButton;
    private ImageButton testButton;
    /**
     * Created by connectLamp; dismissProgress nulls it, so a second dismissal does nothing.
     */
    private ProgressDialog progressDialog;

    // ==================== 数据 ====================

    private int lampIndex;
    /**
     * Starts as the AppState.lamps entry at lampIndex, but setLamp can replace it. That is why the
     * verify-success path writes state 80 to both this field and the list entry.
     */
    private LampInfo lamp;
    private GroupDatabase lampDb;

    // 系统服务引用
    private RQBLEService bleService;
    /**
     * Only assigned in finishWithResult, where it is an empty intent returned with RESULT_OK.
     */
    private Intent resultIntent;

    // ==================== 状态标志 ====================

    private boolean scanning = false;        // 正在扫描
    /**
     * Set after the connect request is sent and cleared by the first valid 17-byte read reply.
     */
    private boolean connecting = false;      // 正在连接
    /**
     * Blocks sendSwitchCommand while a switch write is outstanding. onTestTimeout,
     * setScanning(true), connectLamp and the verify outcomes clear it.
     */
    private boolean waiting = false;         // 等待响应
    private boolean verifyFailed = false;    // 验证失败
    /**
     * False means the next read reply sends a check command. Result 7 sets it, so the following
     * reply is judged by verifyState.
     */
    private boolean pending = false;         // 状态确认中
    private boolean destroyed = false;       // Activity 已销毁
    private boolean dialogSuppressed = false; // 对话框被抑制

    // 计数器
    private int toggleCount = 1;             // 开关测试次数
    private int iconRes = 0;                 // 图标资源
    /**
     * Counts verifyState-0 replies within one connect attempt.
     */
    private int attemptCount = 0;            // 尝试次数

    // Handler 和 Runnable
    private Handler scanHandler;
    /**
     * Posted 5 seconds after a scan starts and removed when scanning is turned off.
     */
    private Runnable scanStopRunnable;

    private Handler timeoutHandler;
    /**
     * Armed for 6 seconds in connectLamp and cancelled by result 7, onConnectFailed and onDestroy.
     */
    private Runnable timeoutRunnable;

    private Handler testHandler = null;
    /**
     * Armed for 2 seconds by enableTestAfterDelay and removed by onTestTimeout.
     */
    private Runnable testRunnable = null;

    // 蓝牙相关
    private BluetoothManager bluetoothManager;
    /**
     * Used for scanning only below Android 5.0. Newer versions go through scanHelper.
     */
    private BluetoothAdapter bluetoothAdapter;

    // ==================== 回调和服务 ====================

    private ServiceConnection serviceConnection = new LampAddServiceConnection(this);
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while the screen
     * exists.
     */
    private final BroadcastReceiver receiver = new LampAddReceiver(this);

    // 蓝牙扫描回调 (Android 默认)
    private BluetoothAdapter.LeScanCallback scanCallback = new LampAddLeScanCallback(this);

    // 连接监听器
    private ScanListener connectListener = new ScanResultHandler(this);

    // L5.0+ 新 API 辅助类
    private BleScanner scanHelper;

    // ==================== 静态访问方法 ====================

    public static int getLampIndex(RQ_LampAdd activity) {
        // These static methods give the helper classes access to this activity's private state.
        // Each one takes the activity as its argument.
        return activity.lampIndex;
    }

    public static void setLamp(RQ_LampAdd activity, LampInfo device) {
        activity.lamp = device;
    }

    public static LampInfo getLamp(RQ_LampAdd activity) {
        return activity.lamp;
    }

    public static boolean isScanning(RQ_LampAdd activity) {
        return activity.scanning;
    }

    public static void setLampDb(RQ_LampAdd activity, GroupDatabase db) {
        activity.lampDb = db;
    }

    public static GroupDatabase getLampDb(RQ_LampAdd activity) {
        return activity.lampDb;
    }

    public static void setBleService(RQ_LampAdd activity, RQBLEService service) {
        activity.bleService = service;
    }

    public static RQBLEService getBleService(RQ_LampAdd activity) {
        return activity.bleService;
    }

    public static void markVerifyFailed(RQ_LampAdd activity) {
        // The next status-21 callback then consumes this flag instead of restarting the scan.
        activity.verifyFailed = true;
    }

    public static boolean isWaiting(RQ_LampAdd activity) {
        return activity.waiting;
    }

    public static void clearWaiting(RQ_LampAdd activity) {
        activity.waiting = false;
    }

    public static boolean isDestroyed(RQ_LampAdd activity) {
        return activity.destroyed;
    }

    public static EditText getNameEdit(RQ_LampAdd activity) {
        return activity.nameEdit;
    }

    public static void resetToggleCount(RQ_LampAdd activity) {
        // Restarting at 1 gives the switch test a fresh run of five results.
        activity.toggleCount = 1;
    }

    // ==================== 生命周期 ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lampadd);

        // 初始化 UI 组件
        infoText = (TextView) findViewById(R.id.tv_lampadd_info);
        addButton = (Button) findViewById(R.id.btn_lampadd_add);
        cancelButton = (Button) findViewById(R.id.btn_lampdd_cancle);
        nameEdit = (EditText) findViewById(R.id.et_lampadd_name);
        closeButton = (ImageButton) findViewById(R.id.ibtn_lampadd_close);
        testButton = (ImageButton) findViewById(R.id.ibtn_lampadd_test);

        // 获取 Intent 数据
        Intent intent = getIntent();
        // The extra must be present, and its value must be a valid index into AppState.lamps
        // when this screen opens.
        lampIndex = intent.getExtras().getInt("com.normevo.ble.lamp.EXTRA_DATA");
        lamp = AppState.lamps.get(lampIndex);

        // 初始化组件
        scanHandler = new Handler();
        // The adapter is only used on the pre-5.0 scan path.
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Android 5.0+ 初始化扫描辅助类
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // scanHelper exists only on 5.0 and later. setScanning checks the same SDK condition
            // before using it.
            scanHelper = new BleScanner(this);
            if (!scanHelper.initialize()) {
                finish();
            }
            scanHelper.setScanListener(connectListener);
        }

        // 初始状态禁用控件,等待连接
        setControlsEnabled(false);

        // 绑定 BLE 服务
        Intent serviceIntent = new Intent(this, RQBLEService.class);
        // The service is bound through the application context, and onDestroy unbinds it through
        // the same context. bleService stays null until setBleService is called, and every read,
        // write and connect below goes through it.
        getApplicationContext().bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);

        // 注册广播接收器
        registerReceiver(receiver, MainActivity.buildActionFilter());

        // 注册按钮事件
        closeButton.setOnClickListener(new NameSaveClickListener(this));
        testButton.setOnClickListener(new ResetClickListener(this));
        nameEdit.setOnClickListener(new ClearTextClickListener(this));
        addButton.setOnClickListener(new AddDeviceClickListener(this));
        cancelButton.setOnClickListener(new NameUpdateClickListener(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Helper classes can check isDestroyed to skip work once teardown has begun.
        destroyed = true;

        if (scanning) {
            setScanning(false);
        }
        // Stops a pending 6-second connect timeout from firing after the screen is gone.
        cancelTimeout();

        unregisterReceiver(receiver);
        getApplicationContext().unbindService(serviceConnection);
    }

    // ==================== 事件处理 ====================

    /**
     * 显示设备名称,未连接时开始连接,否则刷新界面
     */
    public static void refreshView(RQ_LampAdd activity) {
        // State 80 is the value this screen writes after a verifyState-1 read reply. Any other state
        // starts a new connect.
        activity.nameEdit.setText(activity.lamp.name);
        // Selecting the whole name lets typing replace it outright.
        activity.nameEdit.selectAll();

        if (activity.lamp.state != 80) {
            activity.connectLamp();
        } else {
            activity.infoText.setText(R.string.tv_lamp_connected);
            activity.setControlsEnabled(true);
            activity.updateIcon();
        }
    }

    /**
     * 发送读取特征请求
     */
    private void sendReadRequest() {
        // The reply comes back through onBleResult as resultCode 6, with the bytes under the READ6
        // extra.
        bleService.readCharacteristic(6, lamp.mac);
    }

    /**
     * 设备状态变化回调
     */
    public static void onStatusChange(RQ_LampAdd activity, int status, String address) {
        // 更新设备状态
        for (int i = 0; i < AppState.lamps.size(); i++) {
            // Only the first lamp with a matching address is updated. When no address matches, the
            // list is unchanged, but the status is still acted on below.
            if (AppState.lamps.get(i).mac.equals(address)) {
                AppState.lamps.get(i).state = status;
                break;
            }
        }

        // Statuses other than 10 and 21 only update the list entry.
        switch (status) {
            case 10:
                // Clearing pending means the next 17-byte read reply sends the check command
                // instead of acting on verifyState.
                activity.pending = false;
                activity.sendReadRequest();
                break;

            // Status 21 restarts scanning unless a verify failure was flagged. The flag is cleared
            // here, so it suppresses only one restart.
            case 21:
                if (!activity.verifyFailed) {
                    activity.setScanning(true);
                } else {
                    activity.verifyFailed = false;
                }
                break;
        }
    }

    /**
     * 蓝牙操作结果回调
     */
    public static void onBleResult(RQ_LampAdd activity, int resultCode, Intent intent) {
        // Taken from the intent rather than lamp.mac. The check command and the failure handling
        // both act on this address.
        String address = intent.getStringExtra("com.normevo.ble.lamp.BLEADDRESS");

        // Later branches index AppState.lamps by lampIndex, so an empty list ends handling
        // here.
        if (AppState.lamps.size() == 0) {
            return;
        }

        switch (resultCode) {
            case 6:
                byte[] data = intent.getByteArrayExtra("com.normevo.ble.lamp.READ6");
                // Null replies and replies of any other length are ignored and change no flags.
                if (data == null || data.length != 17) {
                    break;
                }

                // 解析设备状态
                activity.lamp.firm = data[9];
                // Offsets used: 9 is firm, 10 is type, 11 is verifyState, and the on flag is true
                // only when byte 6 equals 1.
                activity.lamp.type = data[10];
                activity.lamp.verifyState = data[11];
                activity.lamp.isOn = (data[6] == 1);

                // These bytes are signed. A value of 0x80 reads as -128 and passes the tests
                // below, forcing verifyState 1, as firmware up to 2.3 (such as 1.9) does.
                byte major = data[15];
                byte minor = data[16];

                // 修正模式
                if (major < 2 || major == 2 && minor <= 3) {
                    activity.lamp.verifyState = 1;
                }

                if (activity.connecting) {
                    activity.connecting = false;
                }

                // Two phases. Without pending, a check command is sent. Once result 7 sets
                // pending, the reported verifyState decides the outcome.
                if (!activity.pending) {
                    // 构造并发送校验命令
                    int code = activity.lamp.firm;
                    // Command layout: byte 0 is the seed's low 8 bits, and bytes 1 to 4 are the
                    // first four bytes of the auth code.
                    int seed = AppState.randomSeed();

                    byte[] keyBytes = AppState.hexToBytes("0201060302515206");
                    byte[] encrypted = AppState.buildAuthCode(code, seed, keyBytes);
                    byte[] command = new byte[5];
                    // For example, a seed of 419 (0x1A3) gives a first byte of 0xA3.
                    command[0] = (byte) seed;
                    System.arraycopy(encrypted, 0, command, 1, 4);

                    // The check goes to characteristic 6, the same one that is read. The device's
                    // answer arrives as result 7.
                    activity.bleService.writeCharacteristic(6, address, command);
                } else {
                    // 根据设备模式处理
                    switch (activity.lamp.verifyState) {
                        case 0:
                            // attemptCount is reset in connectLamp. verifyState-0 replies 1 to 5 re-read,
                            // and the 6th gives up.
                            if (++activity.attemptCount >= 6) {
                                if (activity.waiting) {
                                    activity.waiting = false;
                                }
                                if (!activity.dialogSuppressed) {
                                    activity.dismissProgress();
                                } else {
                                    activity.dialogSuppressed = false;
                                }
                                AppState.showToast(activity, R.string.toast_search_verifyfail);
                                activity.verifyFailed = true;
                                // The address is added to ignoredAddresses, disconnected, and
                                // removed from the list at lampIndex before the screen closes with
                                // RESULT_OK. Removing the entry shifts any later entries down by
                                // one index.
                                AppState.ignoredAddresses.add(address);
                                activity.bleService.disconnect(address);
                                AppState.lamps.remove(activity.lampIndex);
                                activity.finishWithResult();
                            } else {
                                activity.sendReadRequest();
                            }
                            break;

                        // verifyState 1 means success. Both the field and the list entry are set
                        // to state 80, so refreshView and connectLamp treat the lamp as connected
                        // from now on.
                        case 1: // 连接成功
                            if (activity.waiting) {
                                activity.waiting = false;
                            }
                            if (!activity.dialogSuppressed) {
                                activity.dismissProgress();
                            } else {
                                activity.dialogSuppressed = false;
                            }
                            activity.setControlsEnabled(true);
                            activity.updateIcon();
                            activity.lamp.state = 80;
                            AppState.lamps.get(activity.lampIndex).state = 80;
                            activity.infoText.setText(R.string.tv_lamp_connected);
                            AppState.showToast(activity, R.string.toast_search_connok);
                            break;

                        // This is the same teardown as the sixth verifyState-0 reply, reached
                        // after a single reply. Other verifyState values fall through without any
                        // action.
                        case 2: // 验证失败
                            if (activity.waiting) {
                                activity.waiting = false;
                            }
                            if (!activity.dialogSuppressed) {
                                activity.dismissProgress();
                            } else {
                                activity.dialogSuppressed = false;
                            }
                            AppState.showToast(activity, R.string.toast_search_verifyfail);
                            activity.verifyFailed = true;
                            AppState.ignoredAddresses.add(address);
                            activity.bleService.disconnect(address);
                            AppState.lamps.remove(activity.lampIndex);
                            activity.finishWithResult();
                            break;
                    }
                }
                break;

            // Results of the switch command (opType 1 or 2). The lamp's on flag is inverted
            // through the lamp itself, since a lamp just added has left the registry.
            case 1:
            case 2:
                activity.lamp.isOn = !activity.lamp.isOn;

                // toggleCount starts at 1 and resetToggleCount sets it back to 1. Results 1 to 4
                // schedule a delayed step, and the 5th reaches 6 and ends the test.
                if (++activity.toggleCount >= 6) {
                    activity.onTestTimeout();
                    activity.updateIcon();
                } else {
                    // Results 1 to 4 schedule the next delayed test step on the UI thread.
                    activity.runOnUiThread(new LampAddDelayRunnable(activity));
                }
                break;

            case 7:
                // The device has answered the check command, so the timeout is cancelled. The
                // re-read that follows enters the verifyState phase.
                if (!activity.pending) {
                    activity.pending = true;
                }
                activity.cancelTimeout();
                activity.sendReadRequest();
                break;
        }
    }

    // ==================== 连接和操作 ====================

    /**
     * 连接设备
     */
    public static void connectAdd(RQ_LampAdd activity) {
        activity.connectLamp();
    }

    private void connectLamp() {
        // At state 80 the connection is already verified, so a request here toggles the lamp
        // instead.
        if (lamp.state != 80) {
            // With six or more GATT connections open, every connection is dropped. Every lamp,
            // including this one, is marked 21 before the new connect starts.
            if (RQBLEService.gatts.size() >= 6) {
                bleService.disconnectAll();
                for (LampInfo device : AppState.lamps) {
                    device.state = 21;
                }
            }

            infoText.setText(R.string.tv_lamp_conning);
            // The last argument makes the dialog cancelable, so the user can dismiss it with back
            // while the connect continues.
            progressDialog = ProgressDialog.show(this, "",
                    getResources().getString(R.string.toast_search_connbegin), true, true);

            // Resetting here gives each connect attempt its own count of five verifyState-0
            // re-reads.
            attemptCount = 0;
            waiting = false;

            // 设置超时
            timeoutHandler = new Handler();
            timeoutRunnable = new LampAddTimeoutRunnable(this);
            timeoutHandler.postDelayed(timeoutRunnable, 6000L);

            bleService.connect(lamp.mac);
            // The flag is set only after the request is sent. The first valid read reply clears
            // it.
            connecting = true;
        } else {
            sendSwitchCommand();
        }
    }

    public static void sendSwitchCommandOf(RQ_LampAdd activity) {
        activity.sendSwitchCommand();
    }

    /**
     * 发送开关命令
     */
    private void sendSwitchCommand() {
        // A second tap while a write is outstanding is ignored until waiting is cleared.
        if (!waiting) {
            waiting = true;

            byte[] command = null;
            // opType selects the write target, and the device's reply comes back as resultCode 1
            // or 2.
            int opType = 1;

            switch (lamp.type) {
                case 0:
                    // For type 0, a lamp that is off gets FF FF 01, and a lamp that is on gets 00
                    // 00 01.
                    command = new byte[3];
                    if (!lamp.isOn) {
                        Arrays.fill(command, (byte) 0xFF);
                    }
                    command[2] = 0x01;
                    break;

                case 1:
                case 2:
                case 3:
                    // For types 1 to 3, a lamp that is off gets FF FF FF FF 01, and a lamp that is
                    // on gets 00 00 00 00 01. These are written with opType 2.
                    command = new byte[5];
                    if (!lamp.isOn) {
                        Arrays.fill(command, (byte) 0xFF);
                    }
                    command[4] = 0x01;
                    opType = 2;
                    break;
            }

            bleService.writeCharacteristic(opType, lamp.mac, command);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * closeButton is not in this group, so it stays usable while a connect is in progress.
     */
    private void setControlsEnabled(boolean enabled) {
        testButton.setEnabled(enabled);
        nameEdit.setEnabled(enabled);
        addButton.setEnabled(enabled);
        cancelButton.setEnabled(enabled);
    }

    private void updateIcon() {
        // Type 1, and any type not listed, uses the colour-light images.
        switch (lamp.type) {
            case 0:
                iconRes = lamp.isOn ? R.drawable.img_yellowlight_open : R.drawable.img_yellowlight_close;
                break;
            case 2:
                iconRes = lamp.isOn ? R.drawable.img_sidelight_open : R.drawable.img_sidelight_close;
                break;
            case 3:
                iconRes = lamp.isOn ? R.drawable.img_alllight_open : R.drawable.img_alllight_close;
                break;
            default:
                iconRes = lamp.isOn ? R.drawable.img_colorlight_open : R.drawable.img_colorlight_close;
                break;
        }
        testButton.setBackgroundResource(iconRes);
    }

    public static void finishAdd(RQ_LampAdd activity) {
        activity.finishWithResult();
    }

    private void finishWithResult() {
        // The verify-failure paths also end here, so RESULT_OK alone does not tell the caller the
        // lamp was added.
        resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * 切换扫描状态
     */
    public static void toggleScan(RQ_LampAdd activity, boolean start) {
        activity.setScanning(start);
    }

    private void setScanning(boolean start) {
        if (start) {
            // A new main-looper handler is made on each start. The stop branch removes the
            // runnable only while this handler is set.
            scanHandler = new Handler(getMainLooper());
            scanStopRunnable = new LampAddStartRunnable(this);
            scanHandler.postDelayed(scanStopRunnable, 5000L);

            scanning = true;
            // Starting a scan also clears any outstanding switch-write guard.
            waiting = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(scanCallback);
            } else {
                scanHelper.startScan();
            }
        } else {
            // The handler is null unless a start posted the runnable, so a stop without a prior
            // start skips the removal.
            if (scanHandler != null) {
                scanHandler.removeCallbacks(scanStopRunnable);
                scanStopRunnable = null;
                scanHandler = null;
            }

            scanning = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(scanCallback);
            } else {
                scanHelper.stopScan();
            }
        }
    }

    /**
     * 禁用测试按钮,延时后再处理
     */
    public static void enableTestAfterDelay(RQ_LampAdd activity) {
        // The test button stays disabled for 2 seconds, until LampAddRefreshRunnable runs or
        // onTestTimeout re-enables the button and cancels the runnable.
        activity.testButton.setEnabled(false);
        activity.testHandler = new Handler();
        activity.testRunnable = new LampAddRefreshRunnable(activity);
        activity.testHandler.postDelayed(activity.testRunnable, 2000L);
    }

    public static void handleTestTimeout(RQ_LampAdd activity) {
        activity.onTestTimeout();
    }

    private void onTestTimeout() {
        // Clearing waiting lets the next switch command through.
        if (waiting) {
            waiting = false;
        }
        testButton.setEnabled(true);
        if (testHandler != null) {
            testHandler.removeCallbacks(testRunnable);
            testRunnable = null;
            testHandler = null;
        }
    }

    /**
     * Nulling the handler makes later calls do nothing until connectLamp arms a new timeout.
     */
    private void cancelTimeout() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
            timeoutHandler = null;
        }
    }

    /**
     * The screen finishes without setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    public static void onConnectFailed(RQ_LampAdd activity) {
        AppState.showToast(activity, R.string.tv_lamp_connfail);
        activity.cancelTimeout();
        activity.dismissProgress();
        activity.finish();
    }
}
