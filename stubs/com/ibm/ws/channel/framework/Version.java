/*
 * Stands in for the version class of the application server's channel
 * framework, which is not part of this project. The broker only prints its
 * level next to its own; without the framework there is no level to report.
 */
package com.ibm.ws.channel.framework;

/**
 * Level of the channel framework.
 */
public final class Version {

    /** The framework's level: none, as the framework is not present. */
    public static final String versionString = "none";

    private Version() {
    }
}
