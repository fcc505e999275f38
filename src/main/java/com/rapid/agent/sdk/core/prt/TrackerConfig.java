package com.rapid.agent.sdk.core.prt;

import com.rapid.agent.sdk.core.config.ServerConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PRT engine's servers for each kind of stream, its settings and its token secret.
 */
public final class TrackerConfig {
    public static final ServerConfig liveServer = new ServerConfig();
    public static final ServerConfig vodServer = new ServerConfig();
    public static final ServerConfig catchupServer = new ServerConfig();
    public static final Map<String, Object> engineConfig = new ConcurrentHashMap<>();
    public static String secretKey;

    private TrackerConfig() {
    }
}
