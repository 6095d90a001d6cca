/*
 * Finds a bonded Bluetooth device by one of two fixed names, opens a GATT connection to it and
 * wraps only the characteristics the caller has listed in its filters. The caller adds service and
 * characteristic UUID filters and listeners, then calls FindOreo. From there the GATT callback
 * drives the work: on connect it reads RSSI and starts service discovery. Discovery fills
 * mAllCharacteristics with BleCharacteristic wrappers for filter matches, and read and change
 * events reach listeners through that map. Filters therefore have to be in place before discovery
 * finishes, and stop clears the filters, the map and the connection together.
 */
package com.beltetec.sdk.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleDevice {

    private static final String TAG = "OreoBleDevice";
    private static final String NREAL_BLE_JOY_NEW = "NrealLight-Con";
    private static final String NREAL_BLE_CONTROLLER = "Oreo Controller";

    private BluetoothDevice mBluetoothDevice;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private List<UUID> mServiceFilters = new ArrayList<>();
    private List<UUID> mCharacteristicFilters = new ArrayList<>();
    /**
     * Keyed by characteristic UUID alone, so a UUID found in two matching services keeps the
     * wrapper from whichever service was visited last; it is emptied and rebuilt on every
     * discovery event.
     */
    private Map<UUID, BleCharacteristic> mAllCharacteristics = new HashMap<>();
    Context mContext;
    Handler mHandler;

    public BleDevice(Context context) {
        mContext = context;
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }


    /**
     * The linear check keeps each UUID once; a duplicate would make discovery match the same
     * service twice and notify listeners twice per characteristic.
     */
    public void addServiceFilter(UUID uuid) {
        for (UUID item : mServiceFilters) {
            if (item.equals(uuid)) {
                return;
            }
        }
        mServiceFilters.add(uuid);
    }

    public void addCharacteristicFilter(UUID uuid) {
        for (UUID item : mCharacteristicFilters) {
            if (item.equals(uuid)) {
                return;
            }
        }
        mCharacteristicFilters.add(uuid);
    }

    private boolean mScanning = false;

    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Receives the events of the connected device.
     */
    public interface Listener {

        void onConnected(String id);

        void onDisconnected(String id);

        void onRssiRead(int rssi);

        void onDataRead(BleCharacteristic characteristic);

        void onDataChange(BleCharacteristic characteristic);

        void onCharacteristicDiscovery(BleCharacteristic characteristic);
    }

    /**
     * The handler is stored and passed to connectGatt, so GATT callbacks run on its thread. Among
     * the bonded devices, the last one whose name equals either constant is kept. True only means
     * a connection attempt was started; the outcome arrives later through onConnectionStateChange.
     * Any exception thrown along the way is logged and gives false.
     */
    public boolean FindOreo(Handler handler) {
        Log.d(TAG, "begin to find oreo device in Adapter");
        try {
            mHandler = handler;
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
 
            Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                if (NREAL_BLE_CONTROLLER.equals(device.getName()) || NREAL_BLE_JOY_NEW.equals(device.getName())) {
                    mBluetoothDevice = device;
                }
            }

            // The loop never resets mBluetoothDevice, so a device found by an earlier call still
            // counts, and this check fails only if no call has ever matched.
            if (mBluetoothDevice == null) {
                Log.e(TAG, "can not find Bonded Device");
                return false;
            }

            mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_AUTO, BluetoothDevice.PHY_LE_1M_MASK, mHandler);

            return true;
        } catch (Exception e) {
            Log.e(TAG, "Oreo Exception:" + e.getMessage());
        }
        return false;
    }

    private final List<Listener> listeners = new ArrayList<>();

    void addListener(Listener l) {
        listeners.add(l);
    }

    void removeListener(Listener l) {
        listeners.remove(l);
    }


    private BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    super.onConnectionStateChange(gatt, status, newState);
                    Log.d(TAG, "onConnectionStateChange    status=" + status + "    newState=" + newState);
                    // Takes the callback's gatt only when no handle is held, so that later
                    // wrappers and disconnectGatt have one to use.
                    if (mBluetoothGatt == null) {
                        mBluetoothGatt = gatt;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        for (Listener listener : listeners) {
                            listener.onConnected(mBluetoothDevice.getName());
                        }
                        // A connection triggers both an RSSI read and service discovery; the
                        // discovery results come back in onServicesDiscovered.
                        gatt.readRemoteRssi();
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On disconnect, the gatt passed in is disconnected and closed before
                        // listeners are told.
                        gatt.disconnect();
                        gatt.close();
                        for (Listener listener : listeners) {
                            listener.onDisconnected(mBluetoothDevice.getName());
                        }
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    Log.d(TAG, "onServicesDiscovered    status=" + status);

                    // The map is cleared before the address check, so a discovery event for a
                    // different device still empties it.
                    mAllCharacteristics.clear();
                    String address = gatt.getDevice().getAddress();
                    if (!mBluetoothDevice.getAddress().equals(address)) {
                        return;
                    }
                    // Only a successful discovery refills the map. The nested loops keep a
                    // characteristic only when both its service UUID and its own UUID appear in
                    // the filters. Each wrapper is bound to mBluetoothGatt rather than to the
                    // callback's gatt, and listeners hear of each match right after it is stored.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        for (BluetoothGattService service : services) {
                            for (UUID serviceUUID : mServiceFilters) {
                                if (serviceUUID.equals(service.getUuid())) {
                                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                                        for (UUID characterUUID : mCharacteristicFilters) {
                                            if (characterUUID.equals(characteristic.getUuid())) {
                                                mAllCharacteristics.put(characterUUID,
                                                        new BleCharacteristic(mBluetoothGatt, characteristic));
                                                for (Listener l : listeners) {
                                                    l.onCharacteristicDiscovery(mAllCharacteristics.get(characterUUID));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                    // The wrapper is looked up by UUID, so a characteristic not stored during
                    // discovery reaches listeners as null; the status is not passed on.
                    for (Listener l : listeners) {
                        l.onDataRead(mAllCharacteristics.get(characteristic.getUuid()));
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    super.onCharacteristicChanged(gatt, characteristic);
                    for (Listener l : listeners) {
                        l.onDataChange(mAllCharacteristics.get(characteristic.getUuid()));
                    }

                }

                @Override
                public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                    Log.d(TAG, "oreo rssi "+ rssi + "status " + status);
                }
            };

    /**
     * Nulling the handle after close lets onConnectionStateChange adopt the gatt of a later
     * connection.
     */
    public void disconnectGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Besides disconnecting, this drops the filters and the stored wrappers, so filters must be
     * added again before the next discovery.
     */
    public void stop() {
        disconnectGatt();
        mServiceFilters.clear();
        mCharacteristicFilters.clear();
        mAllCharacteristics.clear();
    }

    public int getConnectionState() {
        return mBluetoothGatt.getConnectionState(mBluetoothDevice);
    }

    public boolean suspend() {
        return true;
    }

    public boolean resume() {
        return true;
    }

    public String getDeviceName() {
        return mBluetoothDevice.getName();
    }

    public String getDeviceAddress() {
        return mBluetoothDevice.getAddress();
    }

    public int getDeviceBondState() {
        return mBluetoothDevice.getBondState();
    }

    /**
     * characteristicUUID must be one stored by a completed discovery. descriptorUUID names the
     * descriptor that BleCharacteristic.enableNotification writes, and that call's result is
     * returned unchanged.
     */
    public boolean enableNotification(UUID characteristicUUID, UUID descriptorUUID, boolean enable) {
        return mAllCharacteristics.get(characteristicUUID).enableNotification(descriptorUUID, enable);
    }

    public int getBatteryLevel() {
        return 0;
    }
}
