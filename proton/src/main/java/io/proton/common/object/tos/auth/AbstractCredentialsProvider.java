package io.proton.common.object.tos.auth;

import io.proton.common.conf.Conf;

/**
 * Gives the credential of one bucket, creating it on first use and again once it has expired.
 */
public abstract class AbstractCredentialsProvider {
    private Conf conf;
    private String bucket;
    private ExpireableCredential credential;

    /**
     * Must run before credential() whenever createCredential relies on conf() or bucket(), which
     * are null until then.
     */
    public void initialize(Conf conf, String bucket) {
        this.conf = conf;
        this.bucket = bucket;
    }

    /**
     * Synchronized, so concurrent callers create at most one new credential per expiry.
     */
    public synchronized ExpireableCredential credential() {
        if (credential == null || credential.isExpired()) {
            credential = createCredential();
        }
        return credential;
    }

    public Conf conf() {
        return conf;
    }

    public String bucket() {
        return bucket;
    }

    protected abstract ExpireableCredential createCredential();
}
