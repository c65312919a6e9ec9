/*
 * Stands in for the factory of the application server's channel framework
 * (com.ibm.wsspi.channel.framework.ChannelFrameworkFactory): one framework
 * per JVM.
 */
package com.ibm.wsspi.channel.framework;

public final class ChannelFrameworkFactory {

    private static final ChannelFramework framework = new ChannelFramework();

    private ChannelFrameworkFactory() {
    }

    public static ChannelFramework getChannelFramework() {
        return framework;
    }
}
