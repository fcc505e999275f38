/*
 * Posts through one OkHttpClient, built with the given connect and read timeouts and reused for
 * every call. Each header is set with header(), which replaces any earlier value of the same name.
 * A response that is not successful throws HttpException, and a socket timeout becomes
 * HttpTimeoutException.
 */
package com.rapid.agent.sdk.core.http;

import com.rapid.agent.sdk.core.exception.HttpException;
import com.rapid.agent.sdk.core.exception.HttpTimeoutException;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HttpApi over okhttp3.
 */
public class OkHttpApi implements HttpApi {
    private final OkHttpClient client;

    public OkHttpApi(int connectTimeoutMs, int readTimeoutMs) {
        client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public String post(String url, @Nullable Map<String, String> header, String body) throws IOException {
        // The body carries no media type of its own, so a Content-Type in header is sent as given.
        Request.Builder request = new Request.Builder().url(url).post(RequestBody.create(body, null));
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // isSuccessful is true only for 200–299, which matches HttpApi's 2xx rule.
            if (!response.isSuccessful()) {
                throw new HttpException(response.code(), response.message());
            }
            ResponseBody responseBody = response.body();
            // A missing body gives an empty string; try-with-resources closes the response on
            // every path.
            return responseBody == null ? "" : responseBody.string();
        } catch (SocketTimeoutException ex) {
            throw new HttpTimeoutException(ex);
        }
    }
}
