// Stand-in for the credentials sidecar that EmrSidecarCredentialProvider asks over HTTP: answers its
// GET with the keys it was started with, valid for a fixed time from the moment of each request.
package io.proton.stubs;

import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.fasterxml.jackson.databind.ObjectMapper;
import io.proton.shaded.com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CredentialsSidecar implements Closeable {
    private static final String[] REQUIRED_HEADERS =
            {"Emr-Sidecar-Remote-Url", "Emr-Sidecar-Remote-Redirect-Url", "Emr-Sidecar-Remote-Servername"};
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final long validMillis;
    private final HttpServer server;

    /**
     * Starts serving on a free loopback port.
     */
    public CredentialsSidecar(String accessKeyId, String secretAccessKey, String sessionToken, long validMillis)
            throws IOException {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.validMillis = validMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/credentials";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        ObjectNode body = MAPPER.createObjectNode();
        if (!"GET".equals(exchange.getRequestMethod())) {
            code = HttpURLConnection.HTTP_BAD_METHOD;
        }
        for (String header : REQUIRED_HEADERS) {
            if (exchange.getRequestHeaders().getFirst(header) == null) {
                code = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }
        if (code == HttpURLConnection.HTTP_OK) {
            long now = System.currentTimeMillis();
            // The format AssumeToken parses.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            body.putObject("ResponseMetadata").put("RequestId", UUIDUtils.random());
            body.putObject("Result")
                    .put("ExpiredTime", format.format(new Date(now + validMillis)))
                    .put("CurrentTime", format.format(new Date(now)))
                    .put("AccessKeyId", accessKeyId)
                    .put("SecretAccessKey", secretAccessKey)
                    .put("SessionToken", sessionToken);
        }
        byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
