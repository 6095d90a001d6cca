/*
 * Binds to a remote acceptor service, sets up a two-way binder connection, and reports the outcome
 * to native code through two callback handles. connect creates one IConnector and one
 * single-thread executor on first use, so binding callbacks run on that executor thread. When the
 * service connects, a fresh Connection is handed to the remote connectOrAccept together with a
 * reply stub. The remote's call on that stub completes the Connection and calls
 * nativeNewConnection. A false or failed handshake, or a dead binding, calls nativeConnectFailed.
 */
package com.beltetec.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;
import ai.nreal.framework.net.binder.IConnectorOrAcceptor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Connector {
  private final static String TAG = "Connector";
  private IConnector connector = null;
  private Connection conn = null;
  /**
   * Passed back to native code unchanged; set these before the service connects, because the
   * callbacks read them at that moment.
   */
  private long nativeNewConnectionCallback = 0L;
  private long nativeConnectFailedCallback = 0L;
  private Executor executor = null;

  public void disconnect(Context context) {
    // Unbinds only if connect has created the connection object, which is kept, so a later connect
    // reuses it.
    if (connector != null) {
      Log.d(TAG, "disconnect");
      context.unbindService(this.connector);
    }

  }

  public boolean connect(Context context, String packageName, byte[] byteServerName, long connector) {
    Log.d(TAG, "connect");
    Intent intent = new Intent();
    intent.setClassName(packageName, Util.getAcceptorClass().getCanonicalName());
    return this.connect(context, intent, byteServerName, connector);
  }

  public boolean connect(final Context context, Intent intent, final byte[] byteServerName,
      final long connector) {
    // Built only on the first call; later calls reuse it, so their byteServerName and connector
    // arguments are not used.
    if (this.connector == null) {
      //noinspection Convert2Lambda
      this.connector = new IConnector(byteServerName, connector) {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          Log.d(TAG, "onServiceConnected");
          IConnectorOrAcceptor connectorOrAcceptor = IConnectorOrAcceptor.Stub.asInterface(service);
          conn = new Connection();
          conn.setConnId(0);
          conn.setConnOnRecv(new IConnOnRecv(conn));
          conn.setConnOnDeath(new IConnDeathRecipient(conn));
          boolean result = false;
          try {
            //noinspection Convert2Lambda
            result = connectorOrAcceptor.connectOrAccept(serverName, conn.getConnId(),
                conn.getConnOnRecv(), new IConnectorOrAcceptor.Stub() {
                  @Override
                  public boolean connectOrAccept(byte[] remoteServerName, int connId, IConnection remoteConn,
                                                 IConnectorOrAcceptor acceptor)
                      throws RemoteException {
                    Log.d(TAG, "recv connection");
                    conn.setRemoteConnId(connId);
                    conn.setConnForSend(remoteConn);
                    conn.linkToDeath();
                    Connector.nativeNewConnection(nativeNewConnectionCallback, connectorHandle,
                        conn);
                    return true;
                  }
                });
          } catch (RemoteException e) {
          }

          // result stays false when the remote call throws RemoteException, so that case also
          // reports failure.
          if (!result) {
            Connector.nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
          }

        }

        public void onServiceDisconnected(ComponentName name) {
          Log.d(TAG, "onServiceDisconnected");
        }

        public void onBindingDied(ComponentName name) {
          Log.d(TAG, "onBindingDied");
          Connector.nativeConnectFailed(nativeConnectFailedCallback, connectorHandle);
        }

        public void onNullBinding(ComponentName name) {
          Log.d(TAG, "onNullBinding");
        }
      };
    }

    if (this.executor == null){
      executor = Executors.newSingleThreadExecutor();
    }
    Log.d(TAG, "Executor Connect");
    return context.bindService(intent, Context.BIND_AUTO_CREATE, executor, this.connector);
  }

  public void setNativeNewConnectionCallback(long nativeNewConnectionCallback) {
    this.nativeNewConnectionCallback = nativeNewConnectionCallback;
  }

  public void setNativeConnectFailedCallback(long nativeConnectFailedCallback) {
    this.nativeConnectFailedCallback = nativeConnectFailedCallback;
  }

  public static native void nativeNewConnection(long callback, long connectorHandle, Object connection);

  public static native void nativeConnectFailed(long callback, long connectorHandle);
}
