/*
 * Sends an HTTP request through one shared OkHttp client and maps the JSON reply to a class with
 * one shared Jackson mapper. Transport errors and non-success statuses are retried at once, with
 * no pause; a reply that fails to parse is not retried.
 */
package io.proton.common.util;

import io.proton.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.proton.shaded.tos.okhttp3.OkHttpClient;
import io.proton.shaded.tos.okhttp3.Request;
import io.proton.shaded.tos.okhttp3.Response;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpTool {

    private static final Logger LOG = LoggerFactory.getLogger(HttpTool.class);
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpTool() {
    }

    /**
     * Sends the request, retrying a failed one up to maxRetryTimes times, and parses the JSON body
     * into type. Failures come out as UncheckedIOException.
     */
    public static <T> T send(Request request, Class<T> type, int maxRetryTimes) {
        String body = null;
        IOException failure = null;
        // Stops at the first body read; maxRetryTimes 2 means at most three attempts.
        for (int i = 0; i <= maxRetryTimes && body == null; i++) {
            // The try-with-resources closes each response, releasing its connection back to the
            // shared client.
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A non-success status becomes an IOException so it takes the same retry path
                    // as a transport error.
                    throw new IOException("HTTP " + response.code() + " from " + request.url());
                }
                body = response.body().string();
            } catch (IOException e) {
                LOG.warn("Request {} failed, attempt {} of {}", request.url(), i + 1, maxRetryTimes + 1, e);
                failure = e;
            }
        }
        if (body == null) {
            throw new UncheckedIOException(failure);
        }
        try {
            return MAPPER.readValue(body, type);
        } catch (IOException e) {
            throw new UncheckedIOException("Unparsable response from " + request.url(), e);
        }
    }
}
