/*
 * Runs as a sticky foreground Android service that holds a partial wake lock. It scans for
 * Bluetooth LE devices advertising the configured service UUID, opens GATT connections to them and
 * reads or writes their characteristics. Some connection and scan state lives in static fields,
 * such as the connections map keyed by address, scannedAddresses and the loaded UUIDs, so the
 * static read/write helpers and the package's helper classes can reach it without an instance.
 * ScreenStateReceiver, LeScanReceiver, SensorShakeListener, ScanModeHandler and
 * GattCallbackHandler each hold a back reference to this service and act through its
 * package-private fields and scanHandler. onStartCommand and onTaskRemoved schedule one-shot
 * alarms that start the service again, and onDestroy starts it anew.
 */
package com.velrolor.zhilian.common.bluetooth;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.velrolor.zhilian.R;
import com.velrolor.zhilian.activity.IndexActivity;
import com.velrolor.zhilian.bean.CarInfo;
import com.velrolor.zhilian.config.UuidConfig;
import com.velrolor.zhilian.common.bluetooth.request.BleRequest;
import com.velrolor.zhilian.common.bluetooth.scan.ScanController;
import com.velrolor.zhilian.common.bluetooth.scan.ScanModeObserver;
import com.velrolor.zhilian.util.CarInfoStore;
import com.velrolor.zhilian.util.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙连接service
 * <p/>
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BLEService extends Service {
    /**
     * 连接锁
     */
    private static final Object lock = new Object();

    /**
     * 存储已经连接的map，模块地址->连接信息
     */
    static final Map<String, ConnectionInfo> connections = new ConcurrentHashMap<String, ConnectionInfo>();
    /**
     * Holds the addresses already reported in the current scan round, so LeScanReceiver announces
     * a device only once per round. scanLeDevice clears it on every start and stop, and
     * LeScanReceiver clears it when it stops the scan itself.
     */
    static final Set<String> scannedAddresses = new HashSet<>();
    /**
     * 当前已经连接的蓝牙设备
     */
    private static BluetoothDevice connectedDevice;
    /**
     * 自动重连标志位
     */
    private final boolean autoReconnect = true;
    /**
     * 是否正在扫描蓝牙设备
     */
    boolean scanning = false;
    /**
     * 连接状态
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * onBind returns this same binder to every client that binds.
     */
    private final IBinder binder = new BleBinder(this);
    private final Handler handler = new Handler();
    /**
     * Bound to the thread that constructs the service. It receives message 100 from startScan,
     * ScanModeHandler and the disconnect path in GattCallbackHandler, and message 101 after each
     * scan start; onDestroy drops every pending message.
     */
    final BleHandler scanHandler = new BleHandler(this);

    /**
     * 扫描相关
     */
    final ScanController scanController = ScanController.getInstance();
    /**
     * wakelock
     */
    private PowerManager.WakeLock wakeLock = null;

    private PowerManager powerManager = null;

    /**
     * 安卓蓝牙适配器
     */
    BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    /**
     * 亮屏、灭屏广播
     */
    private final BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    /**
     * 晃动受到的传感器及监听
     */
    private SensorManager sensorManager;
    /**
     * Registered for the default accelerometer in onCreate and unregistered in onDestroy; a strong
     * shake switches ScanController to fast mode.
     */
    final SensorEventListener shakeListener = new SensorShakeListener(this);

    /**
     * 搜索蓝牙设备的回调监听
     */
    final BluetoothAdapter.LeScanCallback leScanCallback = new LeScanReceiver(this);

    /**
     * Added as a ScanController observer in onCreate and removed in onDestroy; each mode change
     * replaces any pending message 100 with a fresh one.
     */
    private final ScanModeObserver scanModeHandler = new ScanModeHandler(this);

    /**
     * The same callback object is passed to every connectGatt call, so events from all devices
     * arrive there and are told apart by gatt.getDevice().
     */
    private final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    /**
     * 蓝牙状态广播
     */
    private final BroadcastReceiver bleStateReceiver = new BleStateReceiver(this);

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "BleService created");

        // 注册广播监听：主要是退出app
        IntentFilter intentFilter = new IntentFilter();
        // bleStateReceiver gets these two app-defined actions plus adapter on/off changes;
        // onDestroy unregisters it.
        intentFilter.addAction("com.velrolor.zhilian.exitapp");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("com.velrolor.zhilian.common.bluetooth.response.ACTION_COMFORTABLE_ENTER");
        this.registerReceiver(bleStateReceiver, intentFilter);

        // A device without BLE only triggers a broadcast; setup continues, so the later steps
        // still run.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            broadcastAction("com.velrolor.zhilian.common.bluetooth.BluetoothService.ACTION_DEVICE_NOT_SUPPORT_BLE");
        }

        // 申请电源锁
        powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            // 这里采用PARTIAL_WAKE_LOCK而不是SCREEN_DIM_WAKE_LOCK
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "yueyunzhilian_le_lock");
            // Without reference counting, a single release in onDestroy frees the lock however
            // many times acquire has been called.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }

        // For API level 18 and above, get a reference to BluetoothAdapter
        // through
        // BluetoothManager.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // A null adapter is broadcast but is not fatal: scanLeDevice, connect and
        // isBluetoothEnabled check bluetoothAdapter for null and back out.
        if (bluetoothAdapter == null) {
            broadcastAction("com.velrolor.zhilian.common.bluetooth.BluetoothService.ACTION_SUPPORT_BLUETOOTH");
        }

        scanController.addObserver(scanModeHandler);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            // Shake detection is enabled in ScanController before the listener starts delivering
            // accelerometer events.
            scanController.startShakeDetection();
            sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }

        // Here we register for ScreenOn and ScreenOff intents rather than
        // declaring them in the manifest
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Links are dropped before anything else is released; disconnectAll posts a GattCloser for
        // each link 500 ms later.
        disconnectAll();

        unregisterReceiver(bleStateReceiver);
        unregisterReceiver(screenReceiver);

        // What onCreate started is released too, so the destroyed service neither keeps the CPU
        // awake nor scans again.
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(shakeListener);
        }
        scanController.removeObserver(scanModeHandler);
        // Clearing every pending message keeps a queued 100 or 101 from being handled after the
        // service is gone.
        scanHandler.removeCallbacksAndMessages(null);
        // Stops any running scan and clears scannedAddresses; it does nothing if the adapter is
        // null.
        scanLeDevice(false);

        // 防止服务彻底退出，再次启动服务
        startService(new Intent(getApplicationContext(), BLEService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command re-posts the ongoing foreground notification, whose tap opens
        // IndexActivity.
        Intent notificationIntent = new Intent(this, IndexActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder mBuilder = new Notification.Builder(this);
        mBuilder.setContentTitle(getText(R.string.app_name)).setWhen(System.currentTimeMillis()).setOngoing(true)
                .setContentIntent(pendingIntent).setSmallIcon(android.R.drawable.stat_sys_data_bluetooth);

        startForeground(-1, mBuilder.build());

        if (intent != null && intent.getExtras() != null) {
            LogUtil.info("com.velrolor.zhilian.common.bluetooth.BLEService", "bleService onStartCommand:" + intent.getExtras());
        }

        try {
            // 闹钟任务 防止service死亡，每隔5秒检测一次
            Intent alarmIntent = new Intent(getApplicationContext(), getClass());
            alarmIntent.setPackage(getPackageName());
            // Each delivery of this one-shot alarm starts the service again, and onStartCommand
            // then schedules the next alarm, forming a chain about 5 s apart. Request code 1 is
            // shared with onTaskRemoved, so both target the same PendingIntent.
            PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, alarmIntent,
                    PendingIntent.FLAG_ONE_SHOT);
            AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, so while it sleeps the alarm waits until
            // the next wake-up.
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pi);

            // We want this service to continue running until it is explicitly
            // stopped, so return sticky.
            return Service.START_STICKY;
        } catch (Exception e) {
            // Without the alarm the service still runs; only the 5 s restart is missing.
            LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", "set alarm failed: " + e);
            return Service.START_STICKY;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a one-shot alarm restarts the service after 1 s, using
        // the same request code 1 as the alarm in onStartCommand.
        Intent alarmIntent = new Intent(getApplicationContext(), getClass());
        alarmIntent.setPackage(getPackageName());
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 1, alarmIntent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pi);
    }

    /**
     * loadUuids replaces this map as a whole; scanLeDevice will not start a scan while it is
     * empty.
     */
    private static Map<String, UUID> uuidMap = new HashMap<String, UUID>();
    /**
     * 蓝牙通讯服务UUID
     */
    public static UUID serviceUuid;
    /**
     * 通讯接收数据的UUID
     */
    public static UUID rxUuid;
    /**
     * 通讯写数据的UUID
     */
    public static UUID txUuid;
    /**
     * 开锁数据的UUID
     */
    public static UUID unlockUuid;
    /**
     * 关锁数据的UUID
     */
    public static UUID lockUuid;
    /**
     * 修改蓝牙名称的UUID
     */
    public static UUID bleNameUuid;
    /**
     * 当前蓝牙设备关联车辆的VIN号码
     */
    public static String carVin;
    static {
        // Runs once when the class loads, so the UUID fields are set before any helper reads them;
        // calling loadUuids again picks up changed configuration.
        loadUuids();
    }

    /**
     * 加载服务UUID
     */
    public static void loadUuids() {
        synchronized (uuidMap) {
            // Any key read below that is missing from UuidConfig's map leaves its UUID field null.
            uuidMap = UuidConfig.getUuidMap();
            unlockUuid = uuidMap.get("UNLOCK_UUID");
            lockUuid = uuidMap.get("LOCK_UUID");
            serviceUuid = uuidMap.get("RXTX_SERVICE_UUID");
            rxUuid = uuidMap.get("RX_UUID");
            txUuid = uuidMap.get("TX_UUID");
            bleNameUuid = uuidMap.get("BLENAME_UUID");

            // carVin is updated only when car info is stored; otherwise it keeps its earlier
            // value, which is null at first.
            CarInfo carInfo = CarInfoStore.getCarInfo();
            if (carInfo != null) {
                carVin = CarInfoStore.getCarVin(carInfo.getVin());
            }
        }
    }

    /**
     * 向指定的蓝牙设备写入数据
     *
     * @param request
     */
    public static void writeCharacteristic(BleRequest request) {
        // The shared lock serializes every read and write across all devices. The 200 ms sleep
        // runs inside the lock even when nothing was written, so each call blocks its thread for
        // about 200 ms and back-to-back requests are spaced at least that far apart.
        synchronized (lock) {
            String address = request.getAddress();
            UUID uuid = request.getUuid();
            byte[] value = request.getValue();
            // The request address must match the key connect stored, which is the string passed to
            // connect; an unknown address writes nothing.
            ConnectionInfo conn = connections.get(address);
            if (conn != null) {
                if (conn.gatt != null) {
                    // Only characteristics under the single serviceUuid service can be targeted;
                    // the request UUID picks the characteristic inside it.
                    BluetoothGattService service = conn.gatt.getService(serviceUuid);
                    if (service == null) {
                        LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", " service not found when writeCharacteristic!");
                    } else {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                        if (characteristic == null) {
                            LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", "write charateristic not found!");
                        } else {
                            characteristic.setValue(value);
                            // status only says whether the write was queued; its outcome arrives
                            // in GattCallbackHandler.onCharacteristicWrite.
                            boolean status = conn.gatt.writeCharacteristic(characteristic);

                            LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "write " + characteristic.getUuid().toString()
                                    + " - status=" + status);
                        }
                    }
                }
            }

            try {
                // 写完数据后休眠200ms 再执行下一个命令，必须的
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 读取某个蓝牙设备的数据
     *
     * @param request
     */
    public static void readCharacteristic(BleRequest request) {
        // Uses the same lookup and spacing as writeCharacteristic. The value is delivered later to
        // onCharacteristicRead, which broadcasts it.
        synchronized (lock) {
            String address = request.getAddress();
            UUID uuid = request.getUuid();
            ConnectionInfo conn = connections.get(address);
            if (conn != null) {
                if (conn.gatt != null) {
                    BluetoothGattService service = conn.gatt.getService(serviceUuid);
                    if (service == null) {
                        LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", " service not found when readCharacteristic!");
                    } else {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                        if (characteristic == null) {
                            LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", "read charateristic not found!");
                        } else {
                            boolean status = conn.gatt.readCharacteristic(characteristic);
                            LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "read " + characteristic.getUuid().toString() + " - status="
                                    + status);
                        }
                    }
                }
            }

            try {
                // 读完数据后休眠200ms 再执行下一个命令，必须的
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

        }
    }

    private void broadcastAction(final String action) {
        final Intent intent = new Intent(action);
        // Limiting the broadcast to this package means only this app's receivers get it.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Both starting and stopping clear scannedAddresses first, so every new round can report each
     * device again.
     */
    void scanLeDevice(boolean isStart) {
        if (bluetoothAdapter == null) {
            Log.e("com.velrolor.zhilian.common.bluetooth.BLEService", "scanLeDevice err, BluetoothAdapter not initialize");
            return;
        }

        scannedAddresses.clear();

        if (isStart) {
            // A start is ignored when no UUIDs are loaded or a scan is already running, so a
            // repeated start neither restarts the scan nor posts a second message 101.
            if (uuidMap.isEmpty() || scanning)
                return;

            // 扫描超时消息
            scanHandler.sendEmptyMessageDelayed(101, scanController.getScanConfig()
                    .getScanDuration());

            // scanning is set before startLeScan, so a result that arrives at once already sees it
            // as true. Message 101 is queued getScanDuration() milliseconds ahead; for example,
            // 10000 delivers it 10 s later.
            scanning = true;

            bluetoothAdapter.startLeScan(leScanCallback);

        } else {
            // Stopping leaves any queued message 101 in place.
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread. Entries stay in connections here; GattCallbackHandler
     * removes each one when its disconnect is reported.
     */
    public static void disconnectAll() {
        Handler h = new Handler();
        for (Entry<String, ConnectionInfo> en : connections.entrySet()) {
            ConnectionInfo con = en.getValue();
            if (con != null) {
                if (con.gatt != null) {
                    try {
                        con.gatt.disconnect();
                        // disconnect is asynchronous, and close is left to a GattCloser posted 500
                        // ms later rather than run right after it.
                        h.postDelayed(new GattCloser(con), 500);
                        LogUtil.debug("com.velrolor.zhilian.common.bluetooth.BLEService", "disconnect:" + con.address);
                    } catch (Exception e) {
                        LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", e.getMessage());
                    }
                }
            }
        }
        // After this, getConnectedAddress returns an empty string.
        connectedDevice = null;
    }

    public static String getConnectedAddress() {
        return connectedDevice == null ? "" : connectedDevice.getAddress();
    }

    /**
     * Only CONNECTED and DISCONNECTED are set here; CONNECTING is set only by connect.
     */
    public final void setConnected(boolean connected) {
        if (connected) {
            connectionState = BluetoothProfile.STATE_CONNECTED;
        } else {
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The
     * connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public final boolean connect(final String address) {
        boolean result = false;
        if (bluetoothAdapter == null || address == null) {
            LogUtil.warn("com.velrolor.zhilian.common.bluetooth.BLEService", "BluetoothAdapter not initialized or unspecified address.");
            result = false;
        } else {
            // An existing link to the same address is disconnected, then closed after a 500 ms
            // sleep on the calling thread, before a new one replaces it in connections.
            ConnectionInfo conn = connections.get(address);
            if (conn != null) {
                if (conn.gatt != null) {
                    conn.gatt.disconnect();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        LogUtil.error("com.velrolor.zhilian.common.bluetooth.BLEService", e.getMessage());
                    }

                    if (conn.gatt != null) {
                        conn.gatt.close();
                    }
                }
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
            // returning null.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                LogUtil.warn("com.velrolor.zhilian.common.bluetooth.BLEService", "Device not found.  Unable to connect.");
                result = false;
            } else {
                connectionState = BluetoothProfile.STATE_CONNECTING; // we are now trying to connect...

                // Scanning is stopped before connecting, which also clears scannedAddresses.
                scanLeDevice(false);
                // We want to directly connect to the device, so we are
                // setting the
                // autoConnect
                // parameter to false.

                BluetoothGatt gatt = device.connectGatt(this, false, gattCallback);
                LogUtil.info("com.velrolor.zhilian.common.bluetooth.BLEService", "Trying to create a new connection for " + device.getName());

                conn = new ConnectionInfo(this);
                conn.address = device.getAddress();
                conn.gatt = gatt;
                connections.put(address, conn);

                // connectedDevice is set when the connection is requested, not when it succeeds,
                // so getConnectedAddress can name a device that is still connecting.
                connectedDevice = device;

                // 记录当前连接的蓝牙地址
                CarInfo carInfo = CarInfoStore.getCarInfo();
                if (carInfo != null) {
                    // The address is saved against the stored car's VIN; with no car info, nothing
                    // is saved.
                    CarInfoStore.saveBoundAddress(carInfo.getVin(), address);
                }

                // true only means connectGatt was issued; isConnected turns true later, after
                // GattCallbackHandler enables notifications.
                result = true;
            }
        }
        return result;
    }

    /**
     * 扫描蓝牙设备
     */
    public final void startScan() {
        // Only posts message 100 and returns; the scan starts when scanHandler handles the
        // message.
        scanHandler.sendEmptyMessage(100);
    }

    /**
     * 手动停止蓝牙扫描
     */
    public final void stopScan() {
        // Stops scanning at once on the calling thread, unlike startScan.
        scanLeDevice(false);
    }

    /**
     * 蓝牙是否已经启动
     *
     * @return
     */
    public final boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * 是否已经连接
     *
     * @return
     */
    public final boolean isConnected() {
        // Stays false while connecting. It turns true only after onServicesDiscovered has enabled
        // notifications on the rx characteristic, and false again on any disconnect.
        return this.connectionState == BluetoothProfile.STATE_CONNECTED;
    }
}
