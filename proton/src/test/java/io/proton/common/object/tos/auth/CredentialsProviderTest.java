/*
 * Tests three credential providers. The simple provider resolves keys with a per-bucket setting
 * winning over the per-scheme one. The file provider re-reads a Hadoop XML credentials file only
 * after its refresh interval. The abstract base reuses a created credential until it nears expiry.
 * Each test builds its Conf from alternating keys and values through the conf helper.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class CredentialsProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments are taken in pairs as key then value, so their count must be even.
     * Configuration(false) loads no default resources, so only the given keys are present.
     */
    private static Conf conf(String... keyValues) {
        Configuration conf = new Configuration(false);
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.set(keyValues[i], keyValues[i + 1]);
        }
        return Conf.copyOf(conf);
    }

    @Test
    public void simplePrefersTheBucketKeyOverTheSchemeKey() {
        Conf conf = conf(ConfKeys.ACCESS_KEY_ID.format("tos").key(), "scheme-ak",
                ConfKeys.TOS_BUCKET_ACCESS_KEY_ID.format("logs").key(), "logs-ak",
                ConfKeys.SESSION_TOKEN.format("tos").key(), "token");
        SimpleCredentialsProvider logs = new SimpleCredentialsProvider();
        // The "logs" bucket has its own access key, which wins over the scheme-level one.
        logs.initialize(conf, "logs");
        SimpleCredentialsProvider other = new SimpleCredentialsProvider();
        // Bucket "other" has no bucket key and falls back to the scheme key. The session token is
        // set only per scheme, yet "other" still sees it.
        other.initialize(conf, "other");
        assertEquals("logs-ak", logs.credential().accessKeyId());
        assertEquals("scheme-ak", other.credential().accessKeyId());
        assertEquals("token", other.credential().sessionToken());
    }

    /**
     * Writes the file as Hadoop configuration XML under the scheme-level access key name, which is
     * the form the file provider reads.
     */
    private static void writeAccessKey(File file, String accessKey) throws IOException {
        Configuration creds = new Configuration(false);
        creds.set(ConfKeys.ACCESS_KEY_ID.format("tos").key(), accessKey);
        try (OutputStream out = new FileOutputStream(file)) {
            creds.writeXml(out);
        }
    }

    @Test
    public void fileEditShowsAfterTheInterval() throws Exception {
        File file = tmp.newFile("creds.xml");
        writeAccessKey(file, "ak-1");
        FileCredentialsProvider provider = new FileCredentialsProvider();
        provider.initialize(conf(ConfKeys.TOS_CREDENTIAL_FILE_PATH.key(), file.getAbsolutePath(),
                ConfKeys.TOS_CREDENTIAL_FILE_REFRESH_INTERVAL.key(), "200"), "logs");
        assertEquals("ak-1", provider.credential().accessKeyId());
        writeAccessKey(file, "ak-2");
        // The edit is still unseen, because the 200 ms refresh interval has not passed since the
        // first load.
        assertEquals("ak-1", provider.credential().accessKeyId());
        // Sleeping 250 ms outlasts the 200 ms interval, so the next call reloads the file and sees
        // "ak-2".
        Thread.sleep(250);
        assertEquals("ak-2", provider.credential().accessKeyId());
    }

    @Test
    public void credentialIsCreatedAgainOnceWithinSixtySecondsOfExpiry() throws InterruptedException {
        AbstractCredentialsProvider provider = new AbstractCredentialsProvider() {
            @Override
            protected ExpireableCredential createCredential() {
                // Expiry is 60.1 s away, just 100 ms outside the sixty-second window. The first
                // credential is therefore reused at once, and after the 150 ms sleep it is inside
                // the window and a new one is created.
                return new ExpireableCredential("ak", "sk", "token", System.currentTimeMillis() + 60_100);
            }
        };
        ExpireableCredential first = provider.credential();
        assertSame(first, provider.credential());
        Thread.sleep(150);
        assertNotSame(first, provider.credential());
    }
}
