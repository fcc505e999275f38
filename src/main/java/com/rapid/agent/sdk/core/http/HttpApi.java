package com.rapid.agent.sdk.core.http;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Map;

/**
 * An HTTP client that RapidHttpClient posts through.
 */
public interface HttpApi {
    /**
     * Posts body with the given headers and returns the response body. A status outside 2xx throws
     * HttpException, a timeout HttpTimeoutException, any other failure a plain IOException.
     */
    String post(String url, @Nullable Map<String, String> header, String body) throws IOException;
}
