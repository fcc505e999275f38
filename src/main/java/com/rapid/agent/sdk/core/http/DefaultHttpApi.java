/*
 * Posts a body over HttpURLConnection with the configured timeouts and headers. The loop
 * reconnects once after a ConnectException when retryOnConnectionFailure is set, and follows one
 * redirect across protocols, which the platform does not follow itself. A non-2xx status throws
 * HttpException, a SocketTimeoutException becomes HttpTimeoutException, and the whole response
 * body is read as UTF-8. Each pass opens a new connection and disconnects it once the response has
 * been handled.
 */
package com.rapid.agent.sdk.core.http;

import com.rapid.agent.sdk.core.exception.HttpException;
import com.rapid.agent.sdk.core.exception.HttpTimeoutException;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HttpApi over the platform's HttpURLConnection.
 */
public class DefaultHttpApi implements HttpApi {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean followSslRedirects;
    private final boolean followRedirects;
    private final boolean retryOnConnectionFailure;

    public DefaultHttpApi(int connectTimeoutMs, int readTimeoutMs, boolean followSslRedirects, boolean followRedirects, boolean retryOnConnectionFailure) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.followSslRedirects = followSslRedirects;
        this.followRedirects = followRedirects;
        this.retryOnConnectionFailure = retryOnConnectionFailure;
    }

    @Override
    public String post(String url, @Nullable Map<String, String> header, String body) throws IOException {
        URL target = new URL(url);
        // Starts true when retry is off, so the first ConnectException is rethrown; otherwise one
        // reconnect is allowed and the next ConnectException is thrown.
        boolean connectRetried = !retryOnConnectionFailure;
        // One switch of protocol is followed, so two servers redirecting to each other can't loop.
        boolean protocolSwitched = !(followRedirects && followSslRedirects);
        try {
            while (true) {
                // A new connection on each pass, because an HttpURLConnection cannot be reused
                // after it has connected.
                HttpURLConnection connection = (HttpURLConnection) target.openConnection();
                connection.setConnectTimeout(connectTimeoutMs);
                connection.setReadTimeout(readTimeoutMs);
                // HttpURLConnection follows redirects within one protocol only.
                connection.setInstanceFollowRedirects(followRedirects);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (header != null) {
                    for (Map.Entry<String, String> entry : header.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                try {
                    connection.connect();
                } catch (ConnectException ex) {
                    if (connectRetried) {
                        throw ex;
                    }
                    connectRetried = true;
                    // Tries the same target again on a fresh connection; connect failed, so there
                    // is no open connection to close.
                    continue;
                }
                try {
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    if (code / 100 == 3 && location != null && !protocolSwitched) {
                        // Resolved against the current target, so a relative Location such as /x
                        // keeps the current host and protocol.
                        URL next = new URL(target, location);
                        if (!next.getProtocol().equals(target.getProtocol())) {
                            protocolSwitched = true;
                            target = next;
                            continue;
                        }
                    }
                    // Any status outside 200–299, including an unfollowed 3xx, ends here.
                    if (code / 100 != 2) {
                        throw new HttpException(code, connection.getResponseMessage());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            result.write(buffer, 0, len);
                        }
                        // Decodes the buffered bytes as UTF-8, whatever charset the response
                        // declares.
                        return result.toString(StandardCharsets.UTF_8.name());
                    }
                } finally {
                    // Runs on return, on throw and on the redirect continue alike.
                    connection.disconnect();
                }
            }
        } catch (SocketTimeoutException ex) {
            // Timeouts on connect, write or read all become HttpTimeoutException; other
            // IOExceptions pass through unchanged.
            throw new HttpTimeoutException(ex);
        }
    }
}
