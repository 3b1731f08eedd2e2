package io.proton.stubs.examples;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.object.tos.auth.AbstractCredentialsProvider;
import io.proton.common.object.tos.auth.EmrSidecarCredentialProvider;
import io.proton.common.object.tos.auth.ExpireableCredential;
import io.proton.common.object.tos.auth.FileCredentialsProvider;
import io.proton.common.object.tos.auth.SimpleCredentialsProvider;
import io.proton.stubs.CredentialsSidecar;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;

/**
 * The three credential providers: Simple from the configuration, File from a credential file it
 * re-reads after the interval, EmrSidecar from the CredentialsSidecar stand-in.
 */
public class CredentialsExample {
    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration(false);
        conf.set(ConfKeys.ACCESS_KEY_ID.format("tos").key(), "scheme-ak");
        conf.set(ConfKeys.SECRET_ACCESS_KEY.format("tos").key(), "scheme-sk");
        conf.set(ConfKeys.TOS_BUCKET_ACCESS_KEY_ID.format("logs").key(), "logs-ak");
        conf.set(ConfKeys.TOS_BUCKET_SECRET_ACCESS_KEY.format("logs").key(), "logs-sk");
        print("Simple, bucket logs", init(new SimpleCredentialsProvider(), conf, "logs"));
        print("Simple, bucket other", init(new SimpleCredentialsProvider(), conf, "other"));

        Path file = Files.createTempFile("credentials", ".xml");
        writeCredentials(file, "file-ak-1");
        conf.set(ConfKeys.TOS_CREDENTIAL_FILE_PATH.key(), file.toString());
        conf.setLong(ConfKeys.TOS_CREDENTIAL_FILE_REFRESH_INTERVAL.key(), 1000);
        AbstractCredentialsProvider fileProvider = init(new FileCredentialsProvider(), conf, "logs");
        print("File", fileProvider);
        writeCredentials(file, "file-ak-2");
        print("File, just after an edit", fileProvider);
        Thread.sleep(1100);
        print("File, after the 1000 ms interval", fileProvider);
        Files.delete(file);

        try (CredentialsSidecar sidecar = new CredentialsSidecar("sidecar-ak", "sidecar-sk", "sidecar-token", 3600_000)) {
            conf.set(InternalConfKeys.BUCKET_PATTERN.key(), "data-.*");
            conf.set(InternalConfKeys.SIDECAR_URL.key(), sidecar.url());
            conf.set(InternalConfKeys.REMOTE_URL.key(), "http://remote.example/");
            conf.set(InternalConfKeys.REDIRECT_URL.key(), "http://redirect.example");
            conf.set(InternalConfKeys.REDIRECT_PATH.key(), "/buckets/");
            conf.set(InternalConfKeys.REMOTE_SERVER_NAME.key(), "remote.example");
            print("EmrSidecar, bucket data-logs", init(new EmrSidecarCredentialProvider(), conf, "data-logs"));
            try {
                init(new EmrSidecarCredentialProvider(), conf, "my-data-logs").credential();
            } catch (IllegalStateException e) {
                System.out.println("EmrSidecar, bucket my-data-logs: " + e.getMessage());
            }
        }
    }

    private static AbstractCredentialsProvider init(AbstractCredentialsProvider provider, Configuration conf,
                                                    String bucket) {
        provider.initialize(Conf.copyOf(conf), bucket);
        return provider;
    }

    private static void print(String what, AbstractCredentialsProvider provider) {
        ExpireableCredential c = provider.credential();
        System.out.printf("%s: %s / %s, token '%s', expires %s%n", what, c.accessKeyId(), c.accessKeySecret(),
                c.sessionToken(), c.expireTimeMills() == Long.MAX_VALUE ? "never" : new Date(c.expireTimeMills()));
    }

    private static void writeCredentials(Path file, String accessKey) throws Exception {
        Configuration creds = new Configuration(false);
        creds.set(ConfKeys.TOS_BUCKET_ACCESS_KEY_ID.format("logs").key(), accessKey);
        creds.set(ConfKeys.TOS_BUCKET_SECRET_ACCESS_KEY.format("logs").key(), "file-sk");
        try (OutputStream out = Files.newOutputStream(file)) {
            creds.writeXml(out);
        }
    }
}
