package com.beltetec.sdk.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.UUID;

/**
 * Wraps one GATT characteristic together with the connection it came from, so reads, writes and
 * notification changes all go through that same BluetoothGatt.
 */
public class BleCharacteristic {
    public static final int FORMAT_UINT8 = 0x11;
    public static final int FORMAT_UINT16 = 0x12;
    public static final int FORMAT_UINT32 = 0x14;
    final String Tag = "OreoBleCharacteristic";
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mEnableNotify = false;
    public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
        mGatt = gatt;
        mCharacteristic = characteristic;
    }
    public String getUuid(){
        return mCharacteristic.getUuid().toString();
    }
    public byte[] getValue(){
        return mCharacteristic.getValue();
    }
    public int getIntValue(int format) {
        // Reads from offset 0. The format is one of the FORMAT_ constants above.
        return mCharacteristic.getIntValue(format, 0);
    }
    public int getIntValue() {
        int format = (mCharacteristic.getProperties() & 0x01) != 0 ?  BleCharacteristic.FORMAT_UINT16 : BleCharacteristic.FORMAT_UINT8;
        return mCharacteristic.getIntValue(format, 0);
    }
    public boolean readValue(){

        return mGatt.readCharacteristic(mCharacteristic);
    }
    public boolean setValue(byte[] value){
        mCharacteristic.setValue(value);
        mGatt.writeCharacteristic(mCharacteristic);
        return true;
    }
    public boolean enableNotification(UUID uuid,boolean enable){
        // mEnableNotify holds the last state that got through every step below. A repeat request
        // returns true without touching the GATT. A failed step, the descriptor write included,
        // leaves it unchanged, so a retry runs all the steps again.
        if (mEnableNotify == enable)
        {
            return true;
        }
        Log.d(Tag,"setCharacteristicNotification    "+enable);
        // Enable notifications for this characteristic locally
        if(!mGatt.setCharacteristicNotification(mCharacteristic,enable)){
            Log.e(Tag,"setCharacteristicNotification failed.");
            return false;
        }
        // Write on the config descriptor to be notified when the value changes
        BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(uuid);
        if (descriptor == null)
        {
            Log.e(Tag,"getDescriptor failed.");
            return false;
        }
        descriptor.setValue(enable ?         BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        if (!mGatt.writeDescriptor(descriptor)) {
            Log.e(Tag,"writeDescriptor failed.");
            return false;
        }
        mEnableNotify = enable;
        return true;
    }
}
