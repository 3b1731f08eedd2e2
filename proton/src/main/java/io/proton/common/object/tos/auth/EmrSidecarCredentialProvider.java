/*
 * Fetches temporary credentials over HTTP from a sidecar endpoint, but only for buckets whose name
 * fully matches a configured pattern. initialize sets enabled from that match. When enabled, it
 * also loads five endpoint settings and checks that none is null. createCredential needs that
 * enabled state: it builds a GET request carrying those settings as headers and sends it through
 * HttpTool with the configured retry count. It then maps the JSON Result object into an
 * ExpireableCredential whose expiry is parsed by AssumeToken.convertTo.
 */
package io.proton.common.object.tos.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.object.tos.token.AssumeToken;
import io.proton.common.util.HttpTool;
import io.proton.shaded.com.fasterxml.jackson.annotation.JsonProperty;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.tos.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.proton.shaded.tos.okhttp3.Request;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmrSidecarCredentialProvider extends AbstractCredentialsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EmrSidecarCredentialProvider.class);

    private String sidecarUrl;
    private String sidecarRemoteUrl;
    private String redirectPath;
    private String redirectUri;
    private String remoteServerName;
    /**
     * Set only by initialize and false until then, so createCredential fails its state check on a
     * provider that was never initialized or whose bucket did not match.
     */
    private boolean enabled = false;

    @Override
    public void initialize(Conf conf, String bucket) {
        super.initialize(conf, bucket);
        String matchedBucketPattern = conf().get(InternalConfKeys.BUCKET_PATTERN);
        // Both the bucket and the pattern must be present; a missing one fails with
        // NullPointerException before the pattern is compiled.
        Preconditions.checkNotNull(bucket(), "No accessed bucket found.");
        Preconditions.checkNotNull(matchedBucketPattern, "No bucket pattern configuration found.");
        Pattern pattern = Pattern.compile(matchedBucketPattern);

        // matches() requires the whole bucket name to match, not a substring: pattern "logs-.*"
        // enables bucket "logs-a" but not "my-logs-a".
        enabled = pattern.matcher(bucket()).matches();

        if (enabled) {
            sidecarUrl = conf().get(InternalConfKeys.SIDECAR_URL);
            sidecarRemoteUrl = conf().get(InternalConfKeys.REMOTE_URL);
            redirectPath = conf().get(InternalConfKeys.REDIRECT_PATH);
            redirectUri = conf().get(InternalConfKeys.REDIRECT_URL);
            remoteServerName = conf().get(InternalConfKeys.REMOTE_SERVER_NAME);

            // These checks run only in the enabled branch, so a non-matching bucket needs none of
            // the sidecar keys configured.
            Preconditions.checkNotNull(sidecarUrl, "%s cannot be null", InternalConfKeys.SIDECAR_URL.key());
            Preconditions.checkNotNull(sidecarRemoteUrl, "%s cannot be null", InternalConfKeys.REMOTE_URL.key());
            Preconditions.checkNotNull(redirectPath, "%s cannot be null", InternalConfKeys.REDIRECT_PATH.key());
            Preconditions.checkNotNull(redirectUri, "%s cannot be null", InternalConfKeys.REDIRECT_URL.key());
            Preconditions.checkNotNull(remoteServerName, "%s cannot be null", InternalConfKeys.REMOTE_SERVER_NAME.key());
        } else {
            // A non-matching bucket is not an error; the provider just stays disabled.
            LOG.debug("The access bucket {} doesn't match the pattern {}, skip this credential provider.", bucket(),
                    matchedBucketPattern);
        }
    }

    @Override
    protected ExpireableCredential createCredential() {
        Preconditions.checkState(enabled, "EmrSidecarCredentialProvider is not enabled.");
        // The Expires header is the current epoch second plus 60, e.g. 1000000 gives 1000060. The
        // redirect header joins redirectUri, redirectPath and the bucket name with no separator
        // added, so any slash has to be in the configured values.
        Request request = new Request.Builder()
                .url(sidecarUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                // Expires timestamp, 60 seconds later.
                .addHeader("Expires", String.valueOf(System.currentTimeMillis() / 1000L + 60L))
                // Whether to parse the cluster id
                .addHeader("Emr-Sidecar-Is-Parse-Cluster-Id", "true")
                // EMR remote url servername
                .addHeader("Emr-Sidecar-Remote-Servername", remoteServerName)
                // EMR remote redirect url
                .addHeader("Emr-Sidecar-Remote-Redirect-Url", redirectUri + redirectPath + bucket())
                // EMR remote url
                .addHeader("Emr-Sidecar-Remote-Url", sidecarRemoteUrl)
                .build();
        // The response body is deserialized into ApiResponse, with the configured TOS maximum
        // retry count passed to HttpTool; only the Result object feeds the credential.
        EcsCredentials credentials =
                HttpTool.send(request, ApiResponse.class,
                        conf().get(ConfKeys.TOS_REQUEST_MAX_RETRY_TIMES).intValue())
                        .result;
        return credentials.toCredentials();
    }

    /**
     * JSON envelope of the sidecar response: request metadata under ResponseMetadata and the
     * credential under Result.
     */
    @JsonIgnoreProperties
    static class ApiResponse {
        @JsonProperty("ResponseMetadata")
        MetaData metaData;
        @JsonProperty("Result")
        EcsCredentials result;
    }

    /**
     * Fields mapped from ResponseMetadata; Deprecated stays false when the field is absent.
     */
    @JsonIgnoreProperties
    static class MetaData {
        @JsonProperty("RequestId")
        private String requestId;
        @JsonProperty("Action")
        private String action;
        @JsonProperty("Version")
        private String version;
        @JsonProperty("Service")
        private String service;
        @JsonProperty("Region")
        private String region;
        @JsonProperty("Error")
        private Object error;
        @JsonProperty("Deprecated")
        private Boolean deprecated = Boolean.FALSE;
    }

    /**
     * Uses the same JSON field names as AssumeToken; ExpiredTime is kept as text and parsed only
     * when converting.
     */
    @JsonIgnoreProperties
    static class EcsCredentials {
        @JsonProperty("ExpiredTime")
        String expiredTime;
        @JsonProperty("CurrentTime")
        String currentTime;
        @JsonProperty("AccessKeyId")
        String accessKeyId;
        @JsonProperty("SecretAccessKey")
        String secretAccessKey;
        @JsonProperty("SessionToken")
        String sessionToken;

        /**
         * Throws IllegalArgumentException if ExpiredTime does not fit AssumeToken's pattern;
         * CurrentTime is not carried into the credential.
         */
        ExpireableCredential toCredentials() {
            return new ExpireableCredential(accessKeyId, secretAccessKey, sessionToken,
                    AssumeToken.convertTo(expiredTime));
        }
    }
}
