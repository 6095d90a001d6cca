/*
 * Drives a BLE controller through BleDevice. open narrows discovery to one service and its data
 * and command characteristics, registers this object as the listener and starts the search on the
 * main looper. When the data characteristic is found its notifications are switched on, and the
 * command characteristic is kept so reset can later write the recenter byte. Each data
 * notification is forwarded unparsed as a Bundle to the callback's on3DFEvent. close detaches the
 * listener and stops the device, undoing what open set up.
 */
package com.beltetec.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * The bonded BLE controller: its data characteristic notifies 3DF data, its command
 * characteristic takes the recenter command.
 */
public class Oreo extends Device implements BleDevice.Listener {
    static final String TAG = "Oreo";
    static final UUID SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");
    static final UUID DATA_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor; writing it is how
     * notifications are enabled on the data characteristic.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final byte COMMAND_RECENTER = 0x01;

    private final BleDevice mBleDevice;
    private BleCharacteristic mCommand;

    Oreo(Context context, IControllerEventCallback cb) {
        super(context, cb);
        mBleDevice = new BleDevice(context);
    }

    @Override
    boolean open() {
        // With Bluetooth off, no filters or listener are registered and open reports failure.
        if (!mBleDevice.isEnabled()) {
            Log.w(TAG, "bluetooth is off");
            return false;
        }
        mBleDevice.addServiceFilter(SERVICE_UUID);
        mBleDevice.addCharacteristicFilter(DATA_UUID);
        mBleDevice.addCharacteristicFilter(COMMAND_UUID);
        mBleDevice.addListener(this);
        // The handler ties BleDevice's work to the main looper, so the listener callbacks below
        // are presumably delivered there.
        return mBleDevice.FindOreo(new Handler(Looper.getMainLooper()));
    }

    @Override
    void close() {
        mBleDevice.removeListener(this);
        mBleDevice.stop();
    }

    @Override
    void reset() {
        // mCommand stays null until onCharacteristicDiscovery has seen the command characteristic,
        // so a recenter request before discovery is silently dropped.
        if (mCommand != null) {
            mCommand.setValue(new byte[]{COMMAND_RECENTER});
        }
    }

    @Override
    int getFunction() {
        // The four flags are OR-ed into one bitmask. Recenter is advertised here because reset can
        // write the recenter command.
        return NR_CONTROLLER_AVAILABLE_STATE_ROATATION | NR_CONTROLLER_AVAILABLE_STATE_GYRO
                | NR_CONTROLLER_AVAILABLE_STATE_ACCEL | NR_CONTROLLER_AVAILABLE_STATE_RECENTER;
    }

    @Override
    public void onCharacteristicDiscovery(BleCharacteristic characteristic) {
        UUID uuid = UUID.fromString(characteristic.getUuid());
        if (DATA_UUID.equals(uuid)) {
            characteristic.enableNotification(CLIENT_CONFIG_UUID, true);
        } else if (COMMAND_UUID.equals(uuid)) {
            mCommand = characteristic;
        }
    }

    @Override
    public void onDataChange(BleCharacteristic characteristic) {
        // Null characteristics and notifications from any characteristic other than the data one
        // are ignored. Only data values reach the callback, under the "data_event" key.
        if (characteristic == null || !DATA_UUID.equals(UUID.fromString(characteristic.getUuid()))) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putByteArray("data_event", characteristic.getValue());
        callback.on3DFEvent(bundle);
    }

    @Override
    public void onConnected(String id) {
        Log.i(TAG, "connected: " + id);
    }

    @Override
    public void onDisconnected(String id) {
        Log.i(TAG, "disconnected: " + id);
    }

    @Override
    public void onRssiRead(int rssi) {
        Log.i(TAG, "rssi: " + rssi);
    }

    @Override
    public void onDataRead(BleCharacteristic characteristic) {
        Log.i(TAG, "data read");
    }
}
