/*
 * Robolectric tests that drive BLEService directly: each test builds a created but not yet started
 * service with BLE, an accelerometer and an enabled adapter, then checks it through the shadows of
 * the adapter, GATT, sensor manager and alarm manager, and through the broadcasts it sent. The car
 * module is simulated by a built GATT service, and delayed work is run by advancing the main
 * looper.
 */
package com.velrolor.zhilian.common.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;

import com.velrolor.zhilian.R;
import com.velrolor.zhilian.activity.IndexActivity;
import com.velrolor.zhilian.common.bluetooth.request.BleRequest;
import com.velrolor.zhilian.common.bluetooth.scan.ScanMode;
import com.velrolor.zhilian.util.CarInfoStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String VIN = "LVSHCAMB1CE012345";
    /**
     * Prefixes of the service's own status broadcasts and of the response broadcasts that
     * BleIntentFactory builds; tests append the action name.
     */
    private static final String ACTION = "com.velrolor.zhilian.common.bluetooth.BluetoothService.";
    private static final String RESPONSE = "com.velrolor.zhilian.common.bluetooth.response.";
    /**
     * Standard descriptor UUIDs for a characteristic's user description and for its client
     * characteristic configuration.
     */
    private static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Application app;
    private SensorManager sensorManager;
    private ServiceController<BLEService> controller;
    private BLEService service;

    /**
     * An advertisement that lists one service UUID, as a 128-bit AD structure.
     */
    public static byte[] advertisement(UUID uuid) {
        // Layout: a length byte of 17 that covers the type plus 16 data bytes, type 0x07 for a
        // complete 128-bit list, then the low and high halves little-endian, which is the order
        // ScanRecordParser reads back.
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits()).array();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer must exist for the service to register its shake listener, which the
        // start test checks.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Connections are static: none is left from another test.
        BLEService.connections.clear();
        BLEService.disconnectAll();
        // Only create runs here, so onStartCommand is left to the tests that call it.
        controller = Robolectric.buildService(BLEService.class).create();
        service = controller.get();
    }

    private static void idleFor(long millis) {
        // Advances the main looper clock and runs delayed messages as they fall due, so
        // millisecond boundaries can be tested exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<Intent> sent(String action) {
        List<Intent> intents = new ArrayList<>();
        // The shadow records every broadcast the application sent since the test began, so counts
        // include earlier steps.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private void broadcast(Intent intent) {
        // Idling delivers the broadcast to registered receivers before the test looks at the
        // effect.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean scanning() {
        // A scan counts as running while the service's callback is registered with the adapter.
        return shadowOf(service.bluetoothAdapter).getLeScanCallbacks().contains(service.leScanCallback);
    }

    /**
     * Connects to the car's module: its GATT offers the RXTX service with RX (when asked, with a
     * user description before its client configuration), UNLOCK, LOCK and TX, and the link comes up.
     */
    private BluetoothGatt connectModule(boolean withRx) {
        // connect must succeed and leave a ConnectionInfo whose gatt the shadow controls.
        assertTrue(service.connect(ADDRESS));
        BluetoothGatt gatt = BLEService.connections.get(ADDRESS).gatt;
        BluetoothGattService rxtx = BluetoothGattServiceBuilder.newBuilder().setUuid(BLEService.serviceUuid).build();
        List<UUID> uuids = new ArrayList<>(Arrays.asList(BLEService.unlockUuid, BLEService.lockUuid, BLEService.txUuid));
        if (withRx) {
            uuids.add(BLEService.rxUuid);
        }
        for (UUID uuid : uuids) {
            rxtx.addCharacteristic(BluetoothGattCharacteristicBuilder.newBuilder().setUuid(uuid)
                    .setProperties(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY).build());
        }
        // A discoverable service is what this GATT returns when the service asks it to discover
        // services.
        shadowOf(gatt).addDiscoverableService(rxtx);
        if (withRx) {
            BluetoothGattCharacteristic rx = rxtx.getCharacteristic(BLEService.rxUuid);
            BluetoothGattDescriptor description = new BluetoothGattDescriptor(USER_DESCRIPTION, BluetoothGattDescriptor.PERMISSION_READ);
            description.setValue("RX".getBytes());
            // The description is added before the configuration descriptor and holds its own
            // value, so connectDiscoversServicesEnablesRxAndBindsTheAddress can check that only
            // the configuration descriptor is written.
            rx.addDescriptor(description);
            rx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            // Without this, the shadow refuses to turn on notifications for RX.
            shadowOf(gatt).allowCharacteristicNotification(rx);
        }
        // Reports the link as up, which starts the service's handling of the new connection.
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    @Test
    public void startRunsInTheForegroundAndKeepsItselfAlive() {
        assertTrue(service.isBluetoothEnabled());
        // Creating the service alone takes a wake lock, registers the shake listener and the exit
        // and screen receivers, and sends no unsupported-BLE broadcast.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(sensorManager).hasListener(service.shakeListener));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.velrolor.zhilian.exitapp")));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        assertTrue(sent(ACTION + "ACTION_DEVICE_NOT_SUPPORT_BLE").isEmpty());

        // Starting returns START_STICKY and posts a foreground notification titled with the app
        // name that opens IndexActivity when tapped.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, BLEService.class), 0, 1));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(IndexActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // Example: the restart alarm fires 5000 ms after the clock reading at start and targets
        // BLEService itself.
        assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
        assertEquals(BLEService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Removing the task reschedules the restart for 1000 ms later.
        service.onTaskRemoved(null);
        assertEquals(SystemClock.elapsedRealtime() + 1000, shadowOf(alarmManager).getNextScheduledAlarm().triggerAtTime);

        // A second service created without the BLE feature sends exactly one unsupported
        // broadcast.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Robolectric.buildService(BLEService.class).create();
        assertEquals(1, sent(ACTION + "ACTION_DEVICE_NOT_SUPPORT_BLE").size());
    }

    /**
     * With the alarm service removed, getSystemService gives null for it, and starting must still
     * return START_STICKY.
     */
    @Test
    public void aFailedAlarmStillLeavesTheServiceRunning() throws InterruptedException {
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).removeSystemService(Context.ALARM_SERVICE);
        int[] result = new int[1];
        // On its own thread, so a start that never returns fails here instead of stalling the run.
        Thread start = new Thread(() -> result[0] = service.onStartCommand(new Intent(app, BLEService.class), 0, 1));
        start.setDaemon(true);
        start.start();
        // If the start never finishes, result[0] keeps its initial 0, which is not START_STICKY,
        // so the assertion fails; as a daemon, a stuck thread does not keep the JVM alive.
        start.join(5000);
        assertEquals(Service.START_STICKY, result[0]);
    }

    @Test
    public void scanReportsTheCarModuleOnceAndIgnoresOthers() {
        service.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanning());

        BluetoothDevice other = service.bluetoothAdapter.getRemoteDevice("66:55:44:33:22:11");
        // An advertisement with a random service UUID is ignored and the scan goes on.
        service.leScanCallback.onLeScan(other, -70, advertisement(UUID.randomUUID()));
        assertTrue(scanning());

        BluetoothDevice car = service.bluetoothAdapter.getRemoteDevice(ADDRESS);
        // The car's advertisement stops the scan and yields exactly one DEVICE_DISCOVERED
        // broadcast carrying the device.
        service.leScanCallback.onLeScan(car, -60, advertisement(BLEService.serviceUuid));
        assertFalse(scanning());
        List<Intent> found = sent(ACTION + "DEVICE_DISCOVERED");
        assertEquals(1, found.size());
        assertEquals(car, found.get(0).getParcelableExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE"));
    }

    @Test
    public void scanStopsAfterItsDurationOrWhenStopped() {
        service.startScan();
        // Normal mode scans for 10000 ms: the scan is still on at 9999 and off at exactly 10000.
        idleFor(9999);
        assertTrue(scanning());
        idleFor(1);
        assertFalse(scanning());

        service.startScan();
        shadowOf(Looper.getMainLooper()).idle();
        // stopScan ends a running scan at once, without waiting for the duration.
        service.stopScan();
        assertFalse(scanning());
    }

    /**
     * Delivers one accelerometer reading to the registered listeners and runs whatever they post.
     */
    private void shake(float x, float y, float z) {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, z}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeSwitchesToFastAndStartsTheScan() {
        // This reading leaves the mode Normal, with duration 10000, and starts no scan.
        shake(0, 3, 9.8f);
        assertFalse(scanning());
        assertEquals(10000, service.scanController.getScanConfig().getScanDuration());

        // This reading counts as a shake: the mode turns Fast, its 30000 ms duration applies and a
        // scan starts.
        shake(10, 6, 6);
        assertTrue(scanning());
        assertEquals(30000, service.scanController.getScanConfig().getScanDuration());
    }

    @Test
    public void onlyARealModeChangeRestartsTheScanAndAFoundDeviceEndsFastQuietly() {
        // The first shake switches to Fast and scans; after stopScan, a second shake finds the
        // mode already Fast, so no observer is told and no scan starts.
        shake(10, 6, 6);
        service.stopScan();
        shake(10, 6, 6);
        assertFalse(scanning());

        // Finding the car puts the mode back to Normal without a notification, so no scan begins,
        // yet the next shake is a real Normal-to-Fast change and scans again.
        service.leScanCallback.onLeScan(service.bluetoothAdapter.getRemoteDevice(ADDRESS), -60,
                advertisement(BLEService.serviceUuid));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scanning());
        assertEquals(10000, service.scanController.getScanConfig().getScanDuration());
        shake(10, 6, 6);
        assertTrue(scanning());
    }

    @Test
    public void connectDiscoversServicesEnablesRxAndBindsTheAddress() {
        // The current VIN is written straight into the car_info file under current_vin, the same
        // file and key that CarInfoStore reads.
        app.getSharedPreferences("car_info", Context.MODE_PRIVATE).edit().putString("current_vin", VIN).commit();
        assertNull(CarInfoStore.getCarVin(VIN));
        BluetoothGatt gatt = connectModule(true);
        BluetoothGattCharacteristic rx = gatt.getService(BLEService.serviceUuid).getCharacteristic(BLEService.rxUuid);
        // The description keeps its value while the client configuration holds
        // ENABLE_NOTIFICATION_VALUE, so only the configuration descriptor was written.
        assertArrayEquals("RX".getBytes(), rx.getDescriptor(USER_DESCRIPTION).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, rx.getDescriptor(CLIENT_CONFIG).getValue());
        assertEquals(1, sent(ACTION + "ACTION_DEVICE_CONNECT").size());
        assertEquals(1, sent(ACTION + "ACTION_GATT_SERVICES_DISCOVERED").size());
        assertTrue(service.isConnected());
        // Once the link is up and services are discovered, the address is bound to the stored VIN,
        // so getCarVin now returns it.
        assertEquals(VIN, CarInfoStore.getCarVin(VIN));
    }

    @Test
    public void withoutRxTheModuleIsNotConnected() {
        connectModule(false);
        // Discovery is still reported, but without RX the service does not count the link as
        // connected.
        assertEquals(1, sent(ACTION + "ACTION_GATT_SERVICES_DISCOVERED").size());
        assertFalse(service.isConnected());
    }

    @Test
    public void dataFromTheCarBecomesResponseBroadcasts() {
        BluetoothGatt gatt = connectModule(true);
        BluetoothGattService rxtx = gatt.getService(BLEService.serviceUuid);
        BluetoothGattCharacteristic rx = rxtx.getCharacteristic(BLEService.rxUuid);
        rx.setValue(new byte[] {1, 2});
        // A change on RX becomes one DATA_AVAILABLE broadcast carrying the module address and the
        // new bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        List<Intent> data = sent(RESPONSE + "ACTION_DATA_AVAILABLE");
        assertEquals(1, data.size());
        assertEquals(ADDRESS, data.get(0).getStringExtra("com.velrolor.zhilian.bluetooth.EXTRA_ADDRESS"));
        assertArrayEquals(new byte[] {1, 2}, data.get(0).getByteArrayExtra("com.velrolor.zhilian.bluetooth.EXTRA_DATA"));

        // Writing UNLOCK leads to one ACTION_UNLOCK broadcast whose data is the written byte.
        BLEService.writeCharacteristic(new BleRequest(ADDRESS, BLEService.unlockUuid, new byte[] {7}));
        List<Intent> unlock = sent(RESPONSE + "ACTION_UNLOCK");
        assertEquals(1, unlock.size());
        assertArrayEquals(new byte[] {7}, unlock.get(0).getByteArrayExtra("com.velrolor.zhilian.bluetooth.EXTRA_DATA"));

        int before = shadowOf(app).getBroadcastIntents().size();
        BluetoothGattCharacteristic tx = rxtx.getCharacteristic(BLEService.txUuid);
        tx.setValue(new byte[] {3});
        // TX has no response action, so its change sends nothing and the broadcast count stays the
        // same.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
        assertEquals(before, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void commandsReachTheRequestedCharacteristic() {
        BluetoothGatt gatt = connectModule(true);
        // The write reaches the LOCK characteristic on the module's GATT.
        BLEService.writeCharacteristic(new BleRequest(ADDRESS, BLEService.lockUuid, new byte[] {5}));
        assertArrayEquals(new byte[] {5}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[] {5}, gatt.getService(BLEService.serviceUuid).getCharacteristic(BLEService.lockUuid).getValue());

        BLEService.readCharacteristic(new BleRequest(ADDRESS, BLEService.lockUuid, null));
        assertArrayEquals(new byte[] {5}, shadowOf(gatt).getLatestReadBytes());
        // There are two ACTION_LOCK broadcasts, one for the write and one for the read.
        assertEquals(2, sent(RESPONSE + "ACTION_LOCK").size());

        // A request for an address with no connection leaves the last written bytes as they were.
        BLEService.writeCharacteristic(new BleRequest("66:55:44:33:22:11", BLEService.lockUuid, new byte[] {9}));
        assertArrayEquals(new byte[] {5}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disconnectAllClosesEachGattHalfASecondLater() {
        assertTrue(service.connect(ADDRESS));
        BluetoothGatt gatt = BLEService.connections.get(ADDRESS).gatt;
        // Example: the GATT stays open 499 ms after disconnectAll and is closed at 500 ms.
        BLEService.disconnectAll();
        idleFor(499);
        assertFalse(shadowOf(gatt).isClosed());
        idleFor(1);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLostLinkIsDroppedAndScannedForAfterTheRetryDelay() {
        BluetoothGatt gatt = connectModule(true);
        // A dropped link removes its entry, clears the connected state and sends one disconnect
        // broadcast; the rescan then waits the Normal retry delay of 5000 ms, so it is off at 4999
        // and on at 5000.
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        assertFalse(BLEService.connections.containsKey(ADDRESS));
        assertFalse(service.isConnected());
        assertEquals(1, sent(ACTION + "ACTION_DEVICE_DISCONNECT").size());
        idleFor(4999);
        assertFalse(scanning());
        idleFor(1);
        assertTrue(scanning());
    }

    @Test
    public void appBroadcastsDriveTheService() {
        // Adapter on starts a scan and adapter off stops it, through BleStateReceiver.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(scanning());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(scanning());

        // Comfortable entry switches to Fast, with 30000 ms scans, and the mode change starts a
        // scan.
        broadcast(new Intent(RESPONSE + "ACTION_COMFORTABLE_ENTER"));
        assertEquals(30000, service.scanController.getScanConfig().getScanDuration());
        assertTrue(scanning());

        // The exit broadcast makes the service stop itself.
        broadcast(new Intent("com.velrolor.zhilian.exitapp"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void destroyDisconnectsUnregistersAndStartsAgain() {
        // The screen broadcasts reach the service's receivers before destroy.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        connectModule(true);
        service.startScan();
        shadowOf(Looper.getMainLooper()).idle();

        // Destroying stops the scan, releases the wake lock and removes the shake listener.
        controller.destroy();
        assertFalse(scanning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(sensorManager).hasListener(service.shakeListener));
        // A mode change followed by 5000 ms starts no scan, so after destroy the service neither
        // reacts to the controller nor leaves a delayed rescan.
        service.scanController.setScanMode(ScanMode.Fast);
        idleFor(5000);
        assertFalse(scanning());
        // The open link is reported lost once and removed, the app receivers are gone, and the
        // service asks to be started again.
        assertEquals(1, sent(ACTION + "ACTION_DEVICE_DISCONNECT").size());
        assertFalse(BLEService.connections.containsKey(ADDRESS));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.velrolor.zhilian.exitapp")));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertEquals(BLEService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void statusAndTheStoredCar() {
        // No address is reported before any connect.
        assertEquals("", BLEService.getConnectedAddress());
        app.getSharedPreferences("car_info", Context.MODE_PRIVATE).edit().putString("current_vin", VIN).commit();
        assertTrue(service.connect(ADDRESS));
        assertEquals(ADDRESS, BLEService.getConnectedAddress());
        // connect records the address at once, but the link counts as connected only after it is
        // up and RX is found.
        assertFalse(service.isConnected());

        // Clearing carVin first shows that loadUuids reloads the VIN from CarInfoStore.
        BLEService.carVin = null;
        BLEService.loadUuids();
        assertEquals(VIN, BLEService.carVin);

        // isBluetoothEnabled follows the adapter's current state.
        shadowOf(service.bluetoothAdapter).setEnabled(false);
        assertFalse(service.isBluetoothEnabled());
    }
}
