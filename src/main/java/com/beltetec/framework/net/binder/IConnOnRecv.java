/*
 * Receives the remote side's binder calls and forwards each one to the given Connection: messages,
 * file descriptors, and close notices that remove the connection by id.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public class IConnOnRecv extends IConnection.Stub {
    protected Connection callback = null;

    public IConnOnRecv(Connection connection) {
        callback = connection;
    }

    @Override
    public void sendRecvMessage(int connId, byte[] message) throws RemoteException {
        callback.onMessage(connId, message);
    }

    @Override
    public void sendRecvFd(int connId, ParcelFileDescriptor fd, byte[] message) throws RemoteException {
        int fdNum = -1;
        //noinspection All
        if (fd != null) {
            // detachFd hands the raw descriptor over to the Connection; -1 marks a message sent
            // without one.
            fdNum = fd.detachFd();
        }
        callback.onFd(connId, fdNum, message);
    }

    @Override
    public void sendRecvClose(int connId) throws RemoteException {
        callback.removeConnection(connId);
    }
}
