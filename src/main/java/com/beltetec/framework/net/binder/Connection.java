/*
 * Keeps one binder link between this process and a peer. The setters fill in the ids, the
 * receiving callback, the death recipient and the remote IConnection, and only then can
 * linkToDeath watch the remote binder. Incoming messages and file descriptors go straight to
 * native code, tagged with a connection id. removeConnection undoes the death link before it tells
 * native code the connection is gone.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * One binder connection: receives through its IConnOnRecv, sends through the remote IConnection,
 * and hands what it receives to native code.
 */
public class Connection {
    private static final String TAG = "Connection";
    /**
     * Local id returned by getConnId; the connId passed to onMessage, onFd and removeConnection is
     * a separate argument and need not match it.
     */
    private int connId = 0;
    private int remoteConnId = 0;
    private IConnOnRecv connOnRecv = null;
    private IConnDeathRecipient connOnDeath = null;
    private IConnection connForSend = null;

    public void setConnId(int connId) {
        this.connId = connId;
    }

    public int getConnId() {
        return connId;
    }

    public void setRemoteConnId(int remoteConnId) {
        this.remoteConnId = remoteConnId;
    }

    public void setConnOnRecv(IConnOnRecv connOnRecv) {
        this.connOnRecv = connOnRecv;
    }

    public IConnOnRecv getConnOnRecv() {
        return connOnRecv;
    }

    public void setConnOnDeath(IConnDeathRecipient connOnDeath) {
        this.connOnDeath = connOnDeath;
    }

    public void setConnForSend(IConnection connForSend) {
        this.connForSend = connForSend;
    }

    /**
     * Links the death recipient to the remote connection's binder.
     */
    public void linkToDeath() {
        // connForSend and connOnDeath must both be set before this call. If the remote is already
        // dead, the recipient is told at once, because no death callback would ever arrive.
        try {
            connForSend.asBinder().linkToDeath(connOnDeath, 0);
        } catch (RemoteException e) {
            Log.w(TAG, "linkToDeath failed, remote is dead: " + remoteConnId);
            connOnDeath.binderDied();
        }
    }

    public void removeConnection(int connId) {
        Log.d(TAG, "removeConnection: " + connId);
        if (connForSend != null) {
            IBinder binder = connForSend.asBinder();
            // Unlinking with the same recipient and flags that linkToDeath used stops a late
            // binderDied for a torn-down connection. Nulling the sender afterwards makes a repeat
            // call skip straight to the native step.
            binder.unlinkToDeath(connOnDeath, 0);
            connForSend = null;
        }
        nativeRemoveConnection(connId);
    }

    public void onMessage(int connId, byte[] message) {
        nativeOnMessage(connId, message);
    }

    public void onFd(int connId, int fd, byte[] message) {
        nativeOnFd(connId, fd, message);
    }

    private native void nativeOnMessage(int connId, byte[] message);

    private native void nativeOnFd(int connId, int fd, byte[] message);

    private native void nativeRemoveConnection(int connId);
}
