package com.beltetec.framework.net.binder;

/**
 * Names the server app's acceptor service, which Connector binds to.
 */
public class Util {
    public static Class<?> getAcceptorClass() {
        return Acceptor.class;
    }
}
