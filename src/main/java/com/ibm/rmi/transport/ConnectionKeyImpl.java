/*
 * An immutable host and port pair used as the key of the connection table's maps.
 */
package com.ibm.rmi.transport;

/**
 * The endpoint a connection goes to: host and port.
 */
public class ConnectionKeyImpl {
    private final String host;
    private final int port;

    public ConnectionKeyImpl(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        // Host names compare with String.equals, so they are case-sensitive and "Host" and "host"
        // make different keys.
        return o instanceof ConnectionKeyImpl k && k.port == port && k.host.equals(host);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares, so equal keys always hash alike.
        return host.hashCode() * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
