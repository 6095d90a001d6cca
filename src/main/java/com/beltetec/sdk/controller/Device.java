/*
 * Base type for controller input sources: subclasses open and close the source, report capability
 * bits and push events to the shared callback. getFunction returns an OR of the
 * NR_CONTROLLER_AVAILABLE_STATE_* flags, each a separate bit, so a caller tests one flag with AND.
 * Vibration, version and setHmdRotPos have do-nothing defaults that subclasses override where they
 * support them.
 */
package com.beltetec.sdk.controller;

import android.content.Context;

abstract public class Device {
    /**
     * Returned by getDataType; it stays 0 unless a subclass sets it, as HandsetTouch does with
     * HANDSET.
     */
    int mType = 0; // 0 : init  1: HandsetTouch
    Context mContext;

    public static final int NR_CONTROLLER_AVAILABLE_STATE_NONE = 0x0;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_POSITION = 0x1;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_ROATATION = 0x2;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_GYRO = 0x4;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_ACCEL = 0x8;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_MAG = 0x10;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_BATTERY_LEVEL = 0x20;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_CHARGING = 0x40;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_RECENTER = 0x80;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE = 0x100;
    public static final int NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP = 0x200;
    public static final int HANDSET = 0x1;


    protected IControllerEventCallback callback;

    Device(Context context, IControllerEventCallback cb){
        mContext = context;
        callback = cb;
    }

    int getDataType(){ return mType; }

    abstract boolean open();

    abstract void close();

    abstract void reset();

    abstract int getFunction();

    String  getVersion(){
        return "default version";
    }

    void hapticVibrate(long millisecond, float amplitude, float frequency) {}

    void hapticVibrate(byte[] effectData){}

    void setHmdRotPos(byte[] p){}
}
