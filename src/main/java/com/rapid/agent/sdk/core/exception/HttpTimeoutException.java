package com.rapid.agent.sdk.core.exception;

import java.io.IOException;

/**
 * A connect or read timeout ran out.
 */
public class HttpTimeoutException extends IOException {
    public HttpTimeoutException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
