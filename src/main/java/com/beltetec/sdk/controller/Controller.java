/*
 * Picks and owns the single Device that supplies controller input, an Oreo or, as a fallback, a
 * HandsetTouch, and routes its events. setUp passes events to a Java callback, while setUpNativeEx
 * wraps them so that touch and 3DF byte arrays go to Utils together with the native handle. The
 * remaining public methods delegate to mDevice, so one of the setUp variants has to run first.
 * reset only raises a flag under resetLock; the device reset itself happens inside the next 3DF
 * event.
 */
package com.beltetec.sdk.controller;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Controller {

    private static final String TAG = "NRControllerJAVA";

    private Context mContext;

    private Device mDevice;

    private long mNativeHandle;

    /**
     * Creates a fresh lock and clears the reset flag, then takes the callback-less path, which
     * installs a callback that ignores every event.
     */
    public void setUp(Object context){
        resetLock = new Object();
        needResetAlgorithm = false;
        setUp((Context) context, null);
    }

    public void setUp(Context context, IControllerEventCallback callback){
        mContext = context;
        if(callback == null){
           Log.w(TAG,"NRController setup none callback");
            callback = new IControllerEventCallback() {
                @Override
                public void onTouchEvent(Bundle bundle) {

                }

                @Override
                public void on3DFEvent(Bundle bundle) {

                }
            };
        }
        // Oreo is tried first. If its open fails, it is closed and replaced by HandsetTouch, whose
        // open result is not checked.
        mDevice = new Oreo(mContext,callback);
        if(!mDevice.open()){
            mDevice.close();
            Log.w(TAG,"Oreo init faild and use handset."+2);
            mDevice = new HandsetTouch(mContext,callback);
            mDevice.open();
        }
    }

    public void setUpNativeEx(Context context, long nativeRef, int type ){
        mContext = context;
        mNativeHandle = nativeRef;
        IControllerEventCallback callback = new IControllerEventCallback() {
            @Override
            public void onTouchEvent(Bundle bundle) {
                Utils.doSendTouchData(mNativeHandle, bundle.getByteArray("touch_event"));
            }

            @Override
            public void on3DFEvent(Bundle bundle) {
                Utils.doSend3dfData(mNativeHandle, bundle.getByteArray("data_event"));
                // Testing and clearing the flag under the same lock that reset uses means one
                // reset request produces one mDevice.reset call, made on the thread that delivers
                // 3DF events.
                synchronized (resetLock) {
                    if (needResetAlgorithm) {
                        needResetAlgorithm = false;
                        mDevice.reset();
                    }
                }
            }
        };
        resetLock = new Object();
        needResetAlgorithm = false;
        // 0: handset, 1: Oreo, otherwise chosen by preference
        if ( type == 0 ){
            mDevice = new HandsetTouch(mContext,callback);
        }else if (type ==   1){
            mDevice = new Oreo(mContext,callback);
        }else {
            if ( Preference.isOnlyUseOreo() ){
                mDevice = new Oreo(mContext,callback);
            }else {
                mDevice = new Oreo(mContext,callback);
            }
        }

        // The fallback to HandsetTouch happens only when type is 2 and the preference allows
        // devices other than Oreo. For any other type, a device that failed to open stays in
        // mDevice after being closed.
        if(mDevice.open()){
            Log.i(TAG,"open device:"+type+" success.");
        }else {
            Log.w(TAG,"open device:"+type+" failed.");
            mDevice.close();
            if ( !Preference.isOnlyUseOreo() && type == 2 ){
                Log.i(TAG,"try to use handset");
                mDevice = new HandsetTouch(mContext,callback);
                mDevice.open();
            }
        }
    }

    public void setUpNative(Context context, long nativeRef) {
        setUpNativeEx(context, nativeRef, 2);
    }

    public void close(){
        if(mDevice!=null) {
            mDevice.close();
        }
    }

    /**
     * Safe to call from another thread because it only sets the flag. The reset takes effect only
     * in on3DFEvent, and HandsetTouch sends touch events alone.
     */
    public void reset() {
        synchronized (resetLock) {
            needResetAlgorithm = true;
        }
    }

    public int getFunction(){
        return mDevice.getFunction();
    }

    public int getControllerType(){
        return mDevice.getDataType();
    }

    public void vibrate(long millisecond, float amplitude, float frequency){
        mDevice.hapticVibrate(millisecond, amplitude, frequency);
    }

    public void vibrate(byte[] effectData){
        mDevice.hapticVibrate(effectData);
    }

    public String getVersion(){
        return mDevice.getVersion();
    }

    /**
     * Replaced by each setUp variant before any device can deliver events.
     */
    private Object resetLock = new Object();
    private boolean needResetAlgorithm;
}
