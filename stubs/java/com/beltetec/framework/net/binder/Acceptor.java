/*
 * Stand-in for the server app's acceptor service, which is not here. Its binder accepts a
 * connection addressed to its server name: it keeps the client's IConnection, answers with its own
 * through the client's acceptor callback, and lets a caller send the client a message, an fd or a
 * close, or end the server as its process death would.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Acceptor extends Service {
    private static final String TAG = "Acceptor";
    private final byte[] serverName;
    private final int connId;
    private IConnection client;
    private int clientConnId;
    private final List<IBinder.DeathRecipient> recipients = new ArrayList<>();

    /** The server's side of the connection: it logs what the client sends. */
    private final IConnection.Stub own = new IConnection.Stub() {
        @Override
        public void sendRecvMessage(int id, byte[] message) {
            Log.i(TAG, "message from client " + id + ": " + new String(message));
        }

        @Override
        public void sendRecvFd(int id, ParcelFileDescriptor fd, byte[] message) {
            Log.i(TAG, "fd from client " + id);
        }

        @Override
        public void sendRecvClose(int id) {
            Log.i(TAG, "close from client " + id);
            client = null;
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            recipients.add(recipient);
        }

        @Override
        public boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
            return recipients.remove(recipient);
        }
    };

    private final IConnectorOrAcceptor.Stub binder = new IConnectorOrAcceptor.Stub() {
        @Override
        public boolean connectOrAccept(byte[] remoteServerName, int remoteConnId, IConnection remoteConn,
                                       IConnectorOrAcceptor acceptor) throws RemoteException {
            if (!Arrays.equals(serverName, remoteServerName)) {
                Log.w(TAG, "refused: " + new String(remoteServerName));
                return false;
            }
            client = remoteConn;
            clientConnId = remoteConnId;
            return acceptor.connectOrAccept(serverName, connId, own, null);
        }
    };

    public Acceptor(byte[] serverName, int connId) {
        this.serverName = serverName;
        this.connId = connId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    public void sendMessage(byte[] message) throws RemoteException {
        client.sendRecvMessage(clientConnId, message);
    }

    public void sendFd(ParcelFileDescriptor fd, byte[] message) throws RemoteException {
        client.sendRecvFd(clientConnId, fd, message);
    }

    public void close() throws RemoteException {
        client.sendRecvClose(clientConnId);
        client = null;
    }

    /** Ends the server: every recipient linked to its connection is told, as binder death tells. */
    public void die() {
        for (IBinder.DeathRecipient recipient : new ArrayList<>(recipients)) {
            recipient.binderDied();
        }
        recipients.clear();
    }
}
