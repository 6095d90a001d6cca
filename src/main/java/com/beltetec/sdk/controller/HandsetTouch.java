/*
 * Turns the phone's own screen into a controller. open lays a full-window FrameLayoutForTouch over
 * the activity's decor view, and every touch on it becomes a 9-byte packet sent through
 * callback.onTouchEvent. The same touch is also dispatched to the activity's content view, so the
 * app's own UI keeps responding underneath. Vibration requests go to the system Vibrator after a
 * check for the VIBRATE permission.
 */
package com.beltetec.sdk.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class HandsetTouch extends Device {
    static final String TAG = "HandsetTouch";
    /**
     * Bytes 0 to 3 hold X and bytes 4 to 7 hold Y, each written from Utils.float2byte with length
     * 4; byte 8 holds the touch-down flag.
     */
    public static final int PACKET_LENGTH = 8+1;
    private float touchX;
    private float touchY;
    private int touchAction;
    /**
     * A single buffer is refilled for every touch rather than allocated per event.
     */
    private byte[] bytes = new byte[PACKET_LENGTH];
    FrameLayout touchframe;
    private Vibrator vibrator;

    HandsetTouch(Context context, IControllerEventCallback c)
    {
        super(context, c);
        Log.d(TAG,"HandsetTouch");
        mType = HANDSET;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        touchframe = new FrameLayoutForTouch(context);
        touchAction = MotionEvent.ACTION_UP;
        touchX = 0f;
        touchY = 0f;
    }

    /**
     * effectData is ignored: every call gives a one-second one-shot at default amplitude, as long
     * as VIBRATE is granted and the device has a vibrator.
     */
    @Override
    void hapticVibrate(byte[] effectData){
        if(mContext.getPackageManager().checkPermission(Manifest.permission.VIBRATE, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            boolean hasVibrator = vibrator.hasVibrator();
            if (hasVibrator) {
                VibrationEffect effect = VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE);
                vibrator.vibrate(effect);
            } else {
                Log.w(TAG,"no vibrator");
            }
        }else {
            Log.w(TAG,"Vibrate deny");
        }
    }

    /**
     * Only the duration is used, and amplitude and frequency are ignored; a duration of zero or
     * less does nothing.
     */
    @Override
    void hapticVibrate(long millisecond, float amplitude, float frequency) {
        if(mContext.getPackageManager().checkPermission(Manifest.permission.VIBRATE, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            boolean hasVibrator = vibrator.hasVibrator();
            if (hasVibrator) {
                if(millisecond>0) {
                    VibrationEffect effect = VibrationEffect.createOneShot(millisecond, VibrationEffect.DEFAULT_AMPLITUDE);
                    vibrator.vibrate(effect);
                }
            } else {
                Log.w(TAG,"no vibrator!");
            }
        }else {
            Log.w(TAG,"Vibrate deny!");
        }
    }

    @Override
    boolean open() {
        // Adding the view has to run on the UI thread, so it is posted there. open returns true in
        // every case, even when the context is not an Activity and nothing is added, so callers
        // cannot learn from it whether the overlay exists.
        if (mContext instanceof Activity)
        {
            Activity activity = (Activity)mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = (FrameLayout)activity.getWindow().getDecorView();
                    viewGroup.addView(touchframe, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER));
                }
            });
        }else{
            Log.w(TAG,"can not add touchframe");
        }
        return true;
    }

    @Override
    void close() {
        // Removal is also posted to the UI thread; with a non-Activity context nothing was added,
        // so nothing is removed.
        if (mContext instanceof Activity)
        {
            Activity activity = (Activity)mContext;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ViewGroup viewGroup = (FrameLayout)activity.getWindow().getDecorView();
                    viewGroup.removeView(touchframe);
                }
            });
        }
    }

    @Override
    void reset() {
        return;
    }

    @Override
    int getFunction() {
        return Device.NR_CONTROLLER_AVAILABLE_STATE_ROATATION
                | Device.NR_CONTROLLER_AVAILABLE_STATE_GYRO
                | Device.NR_CONTROLLER_AVAILABLE_STATE_HAPTIC_VIBRATE
                | Device.NR_CONTROLLER_AVAILABLE_STATE_TIMESTAMP; //0x0306
    }

    @Override
    String  getVersion(){
        return "HandsetV2";
    }

    class FrameLayoutForTouch extends FrameLayout{
        Context mContext;
        Handler handler;
        private boolean logTouch = false;
        public FrameLayoutForTouch(final Context context) {
            super(context);
            mContext = context;
            handler = new Handler(context.getMainLooper());
            // These flags ask for the view to be laid out as if the status and navigation bars
            // were hidden.
            this.setSystemUiVisibility(this.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

           this.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // X and Y are mapped to the range -1 to 1, with 0 at the centre and Y flipped
                    // so that up is positive. For example, on a 1000×2000 view a touch at (750,
                    // 500) gives X = (0.75−0.5)×2 = 0.5 and Y = −(0.25−0.5)×2 = 0.5.
                    touchX = (event.getX() / FrameLayoutForTouch.this.getWidth() - 0.5f) * 2.0f;
                    touchY = -(event.getY() / FrameLayoutForTouch.this.getHeight() - 0.5f) * 2.0f;
                    touchAction = event.getAction();
                    // Forwarding the same event to the content view lets the normal UI receive
                    // touches that the overlay consumes; any failure there is only logged.
                    if (mContext instanceof Activity){
                        try {
                            ((Activity)mContext).findViewById(android.R.id.content).dispatchTouchEvent(event);
                        }catch (Exception e){
                            Log.w(TAG,"touch exception "+e.toString());
                        }
                    }else {
                        // logTouch limits this message to the first touch.
                        if (!logTouch){
                            Log.d(TAG,"context is not activity");
                            logTouch = true;
                        }

                    }
                    Bundle bundle = new Bundle();
                    System.arraycopy(Utils.float2byte(touchX,4), 0, bytes, 0, 4);
                    System.arraycopy(Utils.float2byte(touchY,4), 0, bytes, 4, 4);


                        // Compares the raw getAction value. ACTION_UP and ACTION_CANCEL end the
                        // touch and clear byte 8 to 0; every other action, MOVE included, sets bit 0.
                        if (touchAction == MotionEvent.ACTION_UP || touchAction == MotionEvent.ACTION_CANCEL) {
                            bytes[8] = (byte) (bytes[8] & ~0xff);
                        } else {
                            bytes[8] = (byte) (bytes[8] | 0x01);
                        }
                    bundle.putByteArray("touch_event", bytes);
                    if(callback!=null) {
                        callback.onTouchEvent(bundle);
                    }else{
                        Log.w(TAG,"null callback");
                    }
                    // Returning true consumes the event, so the overlay keeps receiving the rest
                    // of the gesture.
                    return true;
                }
            });
        }

    }
}
