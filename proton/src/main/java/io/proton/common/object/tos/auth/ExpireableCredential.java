/*
 * Holds an access key pair, a session token and an absolute expiry in epoch milliseconds, the
 * scale of System.currentTimeMillis. AbstractCredentialsProvider asks isExpired before reusing a
 * credential and creates a new one once it returns true.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.object.tos.token.AssumeToken;

public class ExpireableCredential {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String sessionToken;
    protected final long expireTimeMills;

    /**
     * Static keys: no session token, never expires.
     */
    public ExpireableCredential(String accessKeyId, String accessKeySecret) {
        this(accessKeyId, accessKeySecret, "", Long.MAX_VALUE);
    }

    public ExpireableCredential(String accessKeyId, String accessKeySecret, String sessionToken,
                                long expireTimeMills) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.sessionToken = sessionToken;
        this.expireTimeMills = expireTimeMills;
    }

    public String accessKeyId() {
        return accessKeyId;
    }

    public String accessKeySecret() {
        return accessKeySecret;
    }

    public String sessionToken() {
        return sessionToken;
    }

    public long expireTimeMills() {
        return expireTimeMills;
    }

    /**
     * Counts as expired 60 seconds early, like AssumeToken, so it is replaced before requests fail.
     */
    public boolean isExpired() {
        // Subtracting before comparing keeps Long.MAX_VALUE from overflowing: the difference stays
        // a large positive number, so the static-key form never expires. A gap equal to the
        // interval already counts as expired.
        return expireTimeMills - System.currentTimeMillis() <= AssumeToken.EXPIRED_INTERVAL_MILLIS;
    }
}
