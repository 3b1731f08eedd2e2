package io.proton.core.meta.server;

/**
 * State of a data server as seen by the meta server: OK while it keeps ticking, EXPIRED after.
 */
public enum DataServerState {
    OK,
    /**
     * A new constant needs a case in both ProtobufUtils state converters.
     */
    EXPIRED
}
