/*
 * Finds another app's package name by broadcast. A server side registers a receiver that answers
 * every request with its own package name; a client side sends requests and waits for replies.
 * StartReceiver registers the answering receiver at most once, on a shared background thread, and
 * StopReceiver unregisters it; both work under the class lock. GetServerName blocks its caller for
 * up to CLIENT_TRY_TIMES × CLIENT_WAIT_SECONDS seconds, 5 × 1 = 5 s. Replies are stored in one
 * static field, which it clears at its start and returns at its end.
 */
package com.beltetec.sparrow.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ServerNameHelper {
    private static final String TAG = "ServerHelper";

    public static final String CLIENT_RECEIVER_ID = "ai.nreal.sparrow.util.action.ClientReceiver";
    public static final String CLIENT_RECEIVER_MSGNAME = "clientName";
    public static final String SERVER_RECEIVER_ID = "ai.nreal.sparrow.util.action.ServiceReceiver";
    public static final String SERVER_RECEIVER_MSGNAME = "serverName";

    public static final int CLIENT_TRY_TIMES = 5;
    public static final int CLIENT_WAIT_SECONDS = 1;

    /**
     * Created by the first StartReceiver and reused by later calls, including those after a
     * StopReceiver.
     */
    private static HandlerThread serverNameThread;

    /**
     * Written by ClientReceiver on the per-call thread and read by GetServerName on the caller's
     * thread; a later reply overwrites an earlier one.
     */
    private static String service_package_name = "";
    private static ServiceReceiver mServiceReceiver = null;

    /**
     * Start a receiver that answers server name requests sent by GetServerName().
     * @param context App's context for the RPC
     */
    public static void StartReceiver(Context context) {
        Log.w(TAG,"StartReceiver created:" + (mServiceReceiver!=null));
        if(serverNameThread == null) {
            serverNameThread = new HandlerThread("NRSvrName");
            serverNameThread.start();
        }
        Log.w(TAG,"run on thread:" + serverNameThread.getThreadId());
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver == null) {
                mServiceReceiver = new ServiceReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(SERVER_RECEIVER_ID);
                Handler handler = new Handler(serverNameThread.getLooper());
                // Exported, so requests from other apps are delivered. onReceive runs on
                // serverNameThread rather than on the main thread.
                context.registerReceiver(mServiceReceiver,filter,null,handler, Context.RECEIVER_EXPORTED);
            }
        }
    }

    public static void StopReceiver(Context context) {
        Log.w(TAG,"StopReceiver created:" + (mServiceReceiver!=null));
        synchronized (ServerNameHelper.class) {
            if (mServiceReceiver != null) {
                context.unregisterReceiver(mServiceReceiver);
                mServiceReceiver = null;
            }
        }
    }
    /**
     * Ask the server for its package name by broadcast, CLIENT_TRY_TIMES times,
     * waiting up to CLIENT_WAIT_SECONDS for each reply.
     * @param context App's context
     * @return the last server package name received, empty if none was received
     */
    public static String GetServerName(Context context){
        // Cleared so that a call with no reply returns empty instead of an earlier call's result.
        service_package_name = "";
        HandlerThread thread = new HandlerThread("getSvrName");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        Semaphore semaphore = new Semaphore(0);
        ClientReceiver receiver = new ClientReceiver(semaphore);
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLIENT_RECEIVER_ID);
        context.registerReceiver(receiver,filter,null, handler, Context.RECEIVER_EXPORTED);
        // Each round posts one request and waits up to one second for a permit. A reply ends that
        // wait early, but the loop still runs all five rounds, so every request is sent and the
        // last reply received wins. For example, if replies arrive in rounds 1 and 3, the second
        // overwrites the first.
        for(int i = 0; i < CLIENT_TRY_TIMES; i++)
        {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(SERVER_RECEIVER_ID);
                    intent.putExtra(CLIENT_RECEIVER_MSGNAME,context.getPackageName());
                    context.sendBroadcast(intent);
                }
            });
            try {
                if(!semaphore.tryAcquire(CLIENT_WAIT_SECONDS, TimeUnit.SECONDS)){
                    Log.w(TAG, "Timeout while get server name");
                }
            } catch (Exception e) {
                Log.w(TAG, "exception while get server name");
                e.printStackTrace();
            }
        }
        // Unregistered before the thread quits; replies arriving after this point are not
        // received.
        context.unregisterReceiver(receiver);
        thread.quitSafely();
        Log.w(TAG,"Get server is:"+service_package_name);
        return service_package_name;
    }

    public static class ClientReceiver extends BroadcastReceiver {
        private Semaphore mSemaphore;
        ClientReceiver(Semaphore semaphore){
            mSemaphore = semaphore;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // A malformed reply still releases a permit below, ending that round's wait, but it
            // leaves the stored name unchanged.
            if (intent.getExtras() == null || intent.getExtras().get(SERVER_RECEIVER_MSGNAME) == null){
                Log.w(TAG,"receive error msg");
            }else {
                service_package_name = intent.getExtras().get(SERVER_RECEIVER_MSGNAME).toString();
            }
            // GetServerName always passes a semaphore, so the else branch is reached only through
            // some other construction.
            if(mSemaphore != null)
                mSemaphore.release();
            else
                Log.w(TAG,"receive other server msg?");
        }
    }

    public static class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null || intent.getExtras().get(CLIENT_RECEIVER_MSGNAME) == null)
                Log.d(TAG,"Asked by unknown");
            else
                Log.d(TAG,"Asked by:" + intent.getExtras().get(CLIENT_RECEIVER_MSGNAME).toString());
            // Answers every request, even one without a client name. The reply is a plain
            // broadcast, not sent to the asker alone, so every registered ClientReceiver gets it.
            Intent reply = new Intent();
            reply.setAction(CLIENT_RECEIVER_ID);
            reply.putExtra(SERVER_RECEIVER_MSGNAME, context.getPackageName());
            context.sendBroadcast(reply);
        }
    }
}
