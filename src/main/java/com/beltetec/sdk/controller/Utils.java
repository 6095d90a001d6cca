package com.beltetec.sdk.controller;

/**
 * Hands controller packets to the native runtime.
 */
public class Utils {
    public static native void doSendTouchData(long handle, byte[] data);

    public static native void doSend3dfData(long handle, byte[] data);

    /**
     * The float's IEEE 754 bits, little-endian, in a new array of the given length.
     */
    public static byte[] float2byte(float value, int length) {
        int bits = Float.floatToIntBits(value);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length && i < 4; i++) {
            bytes[i] = (byte) (bits >> (8 * i));
        }
        return bytes;
    }
}
