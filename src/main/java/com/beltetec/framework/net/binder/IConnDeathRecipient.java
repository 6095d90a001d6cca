/*
 * Removes its Connection by that connection's own id when the remote process holding the binder
 * dies.
 */
package com.beltetec.framework.net.binder;

import android.os.IBinder;

public class IConnDeathRecipient implements IBinder.DeathRecipient {
    protected Connection conn = null;

    public IConnDeathRecipient(Connection conn) {
        this.conn = conn;
    }

    @Override
    public void binderDied() {
        conn.removeConnection(conn.getConnId());
    }
}
