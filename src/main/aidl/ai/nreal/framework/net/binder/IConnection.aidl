package ai.nreal.framework.net.binder;

interface IConnection {
    void sendRecvMessage(int connId, in byte[] message);
    void sendRecvFd(int connId, in ParcelFileDescriptor fd, in byte[] message);
    void sendRecvClose(int connId);
}
