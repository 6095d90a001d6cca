/*
 * Base ServiceConnection holding the server name and native connector handle that a subclass's
 * binding callbacks read.
 */
package com.beltetec.framework.net.binder;

import android.content.ServiceConnection;

public abstract class IConnector implements ServiceConnection {
    protected long connectorHandle = 0;
    protected byte[] serverName = null;

    public IConnector(byte[] name, long connector) {
        serverName = name;
        this.connectorHandle = connector;
    }
}
