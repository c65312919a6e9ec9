/*
 * Stands in for the channel framework's connection object
 * (com.ibm.wsspi.channel.framework.VirtualConnection): one accepted socket,
 * its read context, at most one read at a time, and its output.
 */
package com.ibm.wsspi.channel.framework;

import com.ibm.wsspi.tcp.channel.TCPReadRequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class VirtualConnection {

    private final Socket socket;
    private final TCPReadRequestContext readContext;
    private boolean reading;

    public VirtualConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.readContext = new TCPReadRequestContext(this, socket.getInputStream());
    }

    /** Whether a read may start: false while another read is under way. */
    public synchronized boolean requestPermissionToRead() {
        if (reading) {
            return false;
        }
        reading = true;
        return true;
    }

    public synchronized void setReadStateToDone() {
        reading = false;
    }

    public TCPReadRequestContext getReadInterface() {
        return readContext;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public String getRemoteHost() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public boolean isClosed() {
        return socket.isClosed();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
