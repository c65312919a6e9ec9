/*
 * Stands in for the TCP channel's read side of a connection
 * (com.ibm.wsspi.tcp.channel.TCPReadRequestContext): a read fills a new
 * buffer of the JIT allocate size with at least the bytes asked for (and
 * whatever else has arrived), leaving it in write mode; it runs on the
 * calling thread, or on a thread of the default pool that then calls back.
 */
package com.ibm.wsspi.tcp.channel;

import com.ibm.wsspi.buffermgmt.WsByteBuffer;
import com.ibm.wsspi.channel.framework.ChannelFrameworkFactory;
import com.ibm.wsspi.channel.framework.VirtualConnection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class TCPReadRequestContext {

    private final VirtualConnection vc;
    private final InputStream in;
    private WsByteBuffer[] buffers;
    private int jitAllocateSize = 1024;

    public TCPReadRequestContext(VirtualConnection vc, InputStream in) {
        this.vc = vc;
        this.in = in;
    }

    public WsByteBuffer[] getBuffers() {
        return buffers;
    }

    public void setBuffers(WsByteBuffer[] buffers) {
        this.buffers = buffers;
    }

    public void setJITAllocateSize(int size) {
        jitAllocateSize = size;
    }

    /**
     * Reads at least numBytes.
     * @param forceQueue whether to read on a pool thread and call back when done
     * @param timeout not used: reads wait until data or end of stream
     * @return vc if the bytes were read on this thread; null if the callback
     *         will be called (always, when forceQueue; on failure otherwise)
     */
    public VirtualConnection read(final int numBytes, final TCPReadCompletedCallback callback,
                                  boolean forceQueue, int timeout) {
        if (forceQueue) {
            ChannelFrameworkFactory.getChannelFramework().getDefaultThreadPool().execute(() -> {
                try {
                    fill(numBytes);
                } catch (IOException e) {
                    callback.error(vc, this, e);
                    return;
                }
                callback.complete(vc, this);
            });
            return null;
        }
        try {
            fill(numBytes);
        } catch (IOException e) {
            callback.error(vc, this, e);
            return null;
        }
        return vc;
    }

    private void fill(int numBytes) throws IOException {
        byte[] bytes = new byte[Math.max(jitAllocateSize, numBytes)];
        int got = 0;
        while (got < numBytes) {
            int n = in.read(bytes, got, bytes.length - got);
            if (n < 0) {
                throw new EOFException("connection closed by partner");
            }
            got += n;
        }
        WsByteBuffer buffer = WsByteBuffer.allocate(got);
        buffer.put(bytes, 0, got);
        buffers = new WsByteBuffer[] { buffer };
    }
}
