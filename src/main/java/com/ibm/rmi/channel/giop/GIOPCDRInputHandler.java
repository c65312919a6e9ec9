package com.ibm.rmi.channel.giop;

import com.ibm.jtc.orb.iiop.MessageHandler;

/**
 * Gives a message being decoded its data: one handler per thread, set to
 * the message's data while it is read.
 */
public class GIOPCDRInputHandler {
    /**
     * Each thread gets its own handler on its first getHandler call.
     */
    private static final ThreadLocal<GIOPCDRInputHandler> handlers =
        ThreadLocal.withInitial(GIOPCDRInputHandler::new);

    private MessageHandler dataHandler;

    public static GIOPCDRInputHandler getHandler() {
        return handlers.get();
    }

    public void setDataHandler(MessageHandler dataHandler) {
        this.dataHandler = dataHandler;
    }

    public MessageHandler getDataHandler() {
        return dataHandler;
    }

    /**
     * Call once the message is read, so a pooled thread does not keep the last message's data.
     */
    public void unsetDataHandler() {
        dataHandler = null;
    }
}
