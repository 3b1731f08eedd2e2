package io.proton.stubs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.object.tos.auth.EmrSidecarCredentialProvider;
import io.proton.common.object.tos.auth.ExpireableCredential;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class EmrSidecarCredentialProviderTest {
    @Test
    public void matchingBucketGetsTheSidecarCredentialOthersAreDisabled() throws IOException {
        try (CredentialsSidecar sidecar = new CredentialsSidecar("ak", "sk", "token", 3_600_000)) {
            Configuration conf = new Configuration(false);
            conf.set(InternalConfKeys.BUCKET_PATTERN.key(), "data-.*");
            conf.set(InternalConfKeys.SIDECAR_URL.key(), sidecar.url());
            conf.set(InternalConfKeys.REMOTE_URL.key(), "http://remote.example/");
            conf.set(InternalConfKeys.REDIRECT_URL.key(), "http://redirect.example");
            conf.set(InternalConfKeys.REDIRECT_PATH.key(), "/buckets/");
            conf.set(InternalConfKeys.REMOTE_SERVER_NAME.key(), "remote.example");
            EmrSidecarCredentialProvider provider = new EmrSidecarCredentialProvider();
            provider.initialize(Conf.copyOf(conf), "data-logs");
            long expected = System.currentTimeMillis() + 3_600_000;
            ExpireableCredential credential = provider.credential();
            assertEquals("ak/sk/token", credential.accessKeyId() + "/" + credential.accessKeySecret() + "/"
                    + credential.sessionToken());
            assertTrue(Math.abs(credential.expireTimeMills() - expected) < 2000);

            EmrSidecarCredentialProvider other = new EmrSidecarCredentialProvider();
            other.initialize(Conf.copyOf(conf), "my-data-logs");
            assertThrows(IllegalStateException.class, other::credential);
        }
    }
}
