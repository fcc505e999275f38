package com.rapid.agent.sdk.core.exception;

import java.io.IOException;

/**
 * The server answered with a status outside 2xx.
 */
public class HttpException extends IOException {
    public final int code;

    public HttpException(int code, String message) {
        super("http status " + code + ": " + message);
        this.code = code;
    }
}
