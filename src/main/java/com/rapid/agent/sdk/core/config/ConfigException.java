package com.rapid.agent.sdk.core.config;

/**
 * The gateway answered with a non-zero code.
 */
public class ConfigException extends Exception {
    public final int code;
    public final String msg;

    public ConfigException(int code, String msg, String message) {
        super(message);
        this.code = code;
        this.msg = msg;
    }
}
