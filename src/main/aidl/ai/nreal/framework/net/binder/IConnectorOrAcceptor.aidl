package ai.nreal.framework.net.binder;

import ai.nreal.framework.net.binder.IConnection;

interface IConnectorOrAcceptor {
    boolean connectOrAccept(in byte[] remoteServerName, int connId, IConnection remoteConn,
            IConnectorOrAcceptor acceptor);
}
