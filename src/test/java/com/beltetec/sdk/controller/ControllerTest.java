/*
 * Tests how Controller picks its input device and forwards its data to native through calls
 * recorded by NativeRuntime. A bonded Oreo Bluetooth controller is used through GATT
 * notifications, and without one a handset touch overlay is used instead; setUpNativeEx and the
 * only-Oreo preference turn off that fallback. The lower-level BleDevice and BleCharacteristic are
 * also tested for service and characteristic filtering, disconnect reporting and notification
 * setup. The helpers must be called in order: bond before the code under test opens its GATT
 * connection, then connect, then change.
 */
package com.beltetec.sdk.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidHost;
import standin.NativeRuntime;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Application app;
    private BluetoothDevice oreo;
    private BluetoothGattCharacteristic data;
    private BluetoothGattCharacteristic command;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth calls made by the code under test need this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        oreo = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(oreo).setName("Oreo Controller");
        data = characteristic(Oreo.DATA_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The client configuration descriptor is what enabling notifications writes to, so the
        // data characteristic must carry it.
        data.addDescriptor(new BluetoothGattDescriptor(Oreo.CLIENT_CONFIG_UUID, 0));
        command = characteristic(Oreo.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        // Every characteristic built here has write permission; only the properties differ between
        // calls.
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        return service;
    }

    private void bond(BluetoothDevice... devices) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Calling with no devices empties the bonded set, which the tests use to cover the no-Oreo
        // branches.
        shadowOf(adapter).setBondedDevices(Set.of(devices));
    }

    /** The controller's GATT connection comes up and offers its services. */
    private BluetoothGatt connect(BluetoothGattService... services) {
        // Takes the first GATT the code under test opened on the device, so setUpNative or
        // FindOreo must have run before this.
        BluetoothGatt gatt = shadowOf(oreo).getBluetoothGatts().get(0);
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).notifyConnection(ADDRESS);
        // Discovery and the descriptor write triggered by the connection run as main-looper work
        // and finish only once it is idled.
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    private static void change(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte... value) {
        c.setValue(value);
        // Sets the value first so code that reads the characteristic, and not the callback
        // argument, also sees the new bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, value);
    }

    @Test
    public void oreoDataReachesNativeAndResetRecentersOnce() {
        bond(oreo);
        Controller controller = new Controller();
        // 42 is the native handle, and it comes back as the first argument of every forwarded data
        // call.
        controller.setUpNative(app, 42L);
        BluetoothGatt gatt = connect(service(Oreo.SERVICE_UUID, data, command));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                data.getDescriptor(Oreo.CLIENT_CONFIG_UUID).getValue());

        // Each notification is forwarded as its raw bytes.
        change(gatt, data, (byte) 1, (byte) 2, (byte) 3);
        assertEquals(List.of("doSend3dfData(42, [1, 2, 3])"), NativeRuntime.calls());

        // reset writes nothing at once; the recenter command goes out with the next data
        // notification.
        controller.reset();
        change(gatt, data, (byte) 4);
        assertArrayEquals(new byte[]{Oreo.COMMAND_RECENTER}, command.getValue());
        // The command is overwritten here so the check below can show that the following
        // notification does not send recenter again.
        command.setValue(new byte[]{0});
        change(gatt, data, (byte) 5);
        assertArrayEquals(new byte[]{0}, command.getValue());

        // Oreo reports rotation, gyro, accelerometer and recenter support, and type 0.
        assertEquals(Device.NR_CONTROLLER_AVAILABLE_STATE_ROATATION | Device.NR_CONTROLLER_AVAILABLE_STATE_GYRO
                | Device.NR_CONTROLLER_AVAILABLE_STATE_ACCEL | Device.NR_CONTROLLER_AVAILABLE_STATE_RECENTER,
                controller.getFunction());
        assertEquals(0, controller.getControllerType());
    }

    @Test
    public void withoutOreoTheHandsetTouchSendsPacketsAndVibrates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = new Controller();
        controller.setUpNative(activity, 7L);
        // With nothing bonded, the handset is chosen, with version "HandsetV2" and type 1.
        assertEquals("HandsetV2", controller.getVersion());
        assertEquals(1, controller.getControllerType());

        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        ShadowLooper.idleMainLooper();
        // The overlay is added after posted work runs, as the last child of the decor view.
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        float w = overlay.getWidth();
        // A touch at three quarters of the width at the top edge; press sends flag 1 and release
        // sends flag 0.
        AndroidHost.touch(overlay, MotionEvent.ACTION_DOWN, w * 0.75f, 0);
        AndroidHost.touch(overlay, MotionEvent.ACTION_UP, w * 0.75f, 0);
        // x 0.5f and y 1.0f as little-endian floats, then the touch flag.
        assertEquals(List.of("doSendTouchData(7, [0, 0, 0, 63, 0, 0, -128, 63, 1])",
                "doSendTouchData(7, [0, 0, 0, 63, 0, 0, -128, 63, 0])"), NativeRuntime.calls());

        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        controller.vibrate(0, 1f, 1f);
        // A zero duration does not start vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        controller.vibrate(250, 1f, 1f);
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
        controller.vibrate(new byte[]{1});
        // The byte-array form results in a 1000 ms vibration for this input.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void setUpNativeExTypesPickTheirDeviceWithoutFallback() {
        bond(oreo);
        Controller handset = new Controller();
        // Type 0 forces the handset even though an Oreo is bonded.
        handset.setUpNativeEx(app, 1L, 0);
        assertEquals("HandsetV2", handset.getVersion());

        bond();
        Controller oreoOnly = new Controller();
        oreoOnly.setUpNativeEx(app, 1L, 1);
        // Type 1 builds the Oreo controller even with nothing bonded, with no fallback to the
        // handset.
        assertEquals("default version", oreoOnly.getVersion());
        assertEquals(0, oreoOnly.getControllerType());
    }

    @Test
    public void onlyOreoSettingBuildsOreoWithoutHandsetFallback() {
        // Read as a system property here, and cleared in finally so later tests see the default.
        System.setProperty(Preference.KEY_ONLY_USE_OREO, "true");
        try {
            bond(oreo);
            new Controller().setUpNative(app, 9L);
            change(connect(service(Oreo.SERVICE_UUID, data, command)), data, (byte) 6);
            assertEquals(List.of("doSend3dfData(9, [6])"), NativeRuntime.calls());

            bond();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            int children = decor.getChildCount();
            new Controller().setUpNative(activity, 9L);
            ShadowLooper.idleMainLooper();
            // With the setting on and no Oreo bonded, no overlay is added and nothing beyond the
            // earlier data call reaches native.
            assertEquals(children, decor.getChildCount());
            assertEquals(1, NativeRuntime.calls().size());
        } finally {
            System.clearProperty(Preference.KEY_ONLY_USE_OREO);
        }
    }

    @Test
    public void bleDeviceKeepsFilteredCharacteristicsAndReportsDisconnect() {
        bond(oreo);
        final List<String> events = new ArrayList<>();
        BleDevice device = new BleDevice(app);
        device.addServiceFilter(Oreo.SERVICE_UUID);
        device.addCharacteristicFilter(Oreo.DATA_UUID);
        device.addListener(new BleDevice.Listener() {
            @Override public void onConnected(String id) { events.add("connected " + id); }
            @Override public void onDisconnected(String id) { events.add("disconnected " + id); }
            @Override public void onRssiRead(int rssi) { }
            @Override public void onDataRead(BleCharacteristic c) { }
            @Override public void onDataChange(BleCharacteristic c) { }
            // Listener ids are the device name.
            @Override public void onCharacteristicDiscovery(BleCharacteristic c) { events.add("found " + c.getUuid()); }
        });
        // FindOreo finds the bonded device and opens the GATT that connect then drives.
        assertTrue(device.FindOreo(new android.os.Handler(Looper.getMainLooper())));
        UUID other = UUID.fromString("0000aaaa-0000-1000-8000-00805f9b34fb");
        // The second service also has a data-UUID characteristic, but the service filter drops it,
        // and the characteristic filter drops command; so exactly one discovery is reported.
        BluetoothGatt gatt = connect(service(Oreo.SERVICE_UUID, data, command),
                service(other, characteristic(Oreo.DATA_UUID, 0)));
        // The link drops: the stack reports it for a connection that is already down (Robolectric's
        // own disconnect would call back before it marks itself disconnected).
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(null);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of("connected Oreo Controller", "found " + Oreo.DATA_UUID,
                "disconnected Oreo Controller"), events);
    }

    @Test
    public void enableNotificationIsNotRepeatedAndNeedsTheDescriptorWritten() {
        // Connected directly, with an empty callback, so BleCharacteristic is tested apart from
        // BleDevice.
        BluetoothGatt gatt = oreo.connectGatt(app, false, new BluetoothGattCallback() { });
        shadowOf(gatt).allowCharacteristicNotification(data);
        shadowOf(gatt).allowCharacteristicNotification(command);
        BleCharacteristic withDescriptor = new BleCharacteristic(gatt, data);
        BluetoothGattDescriptor descriptor = data.getDescriptor(Oreo.CLIENT_CONFIG_UUID);
        // The stack rejects the descriptor write of a characteristic that is in no service yet.
        assertFalse(withDescriptor.enableNotification(Oreo.CLIENT_CONFIG_UUID, true));
        // Building the service attaches data to it, which lets the descriptor write succeed.
        service(Oreo.SERVICE_UUID, data);
        assertTrue(withDescriptor.enableNotification(Oreo.CLIENT_CONFIG_UUID, true));
        descriptor.setValue(new byte[]{9});
        assertTrue(withDescriptor.enableNotification(Oreo.CLIENT_CONFIG_UUID, true));
        // Once the descriptor holds a value, another enable returns true without writing it again.
        assertArrayEquals(new byte[]{9}, descriptor.getValue());

        // The command characteristic has no such descriptor, so enabling fails.
        assertFalse(new BleCharacteristic(gatt, command).enableNotification(Oreo.CLIENT_CONFIG_UUID, true));
    }
}
