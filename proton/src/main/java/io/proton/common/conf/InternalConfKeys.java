/*
 * Declares deployment-level settings as static ConfKeys read through Conf: how credentials are
 * looked up for buckets, and which connection factory reaches the data servers.
 */
package io.proton.common.conf;

/**
 * Settings of the deployment rather than of a user.
 */
public class InternalConfKeys {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private InternalConfKeys() {
    }

    /**
     * No default, so an unset pattern reads null; the value is a regular expression over bucket
     * names.
     */
    public static final ConfKey<String> BUCKET_PATTERN = ConfKey.stringType().key("fs.tos.sidecar.bucket-pattern")
            .doc("The buckets whose credentials come from the sidecar, as a regular expression.").build();

    /**
     * None of the sidecar keys has a default, so each reads null when unset.
     */
    public static final ConfKey<String> SIDECAR_URL = ConfKey.stringType().key("fs.tos.sidecar.url")
            .doc("The URL of the credentials sidecar.").build();

    public static final ConfKey<String> REMOTE_URL = ConfKey.stringType().key("fs.tos.sidecar.remote-url")
            .doc("The remote URL the sidecar asks.").build();

    public static final ConfKey<String> REDIRECT_PATH = ConfKey.stringType().key("fs.tos.sidecar.redirect-path")
            .doc("The path, before the bucket, of the redirect URL.").build();

    public static final ConfKey<String> REDIRECT_URL = ConfKey.stringType().key("fs.tos.sidecar.redirect-url")
            .doc("The redirect URL the sidecar asks.").build();

    public static final ConfKey<String> REMOTE_SERVER_NAME = ConfKey.stringType().key("fs.tos.sidecar.remote-server-name")
            .doc("The server name the sidecar asks.").build();

    /**
     * The default names a class in this client; a replacement needs a public constructor taking a
     * Conf.
     */
    public static final ConfKey<String> PEER_FACTORY_IMPL = ConfKey.stringType().key("proton.client.peer-factory.impl")
            .defaultValue("io.proton.core.data.client.PeerFactory")
            .doc("The ConnFactory of data server connections, with a public (Conf) constructor.").build();
}
