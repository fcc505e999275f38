package com.rapid.agent.sdk.core.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The player kernel's options from the gateway's playerCfg, one map for each ijk_ section.
 */
public final class PlayerConfig {
    public static final Map<String, Object> commonOptions = new ConcurrentHashMap<>();
    public static final Map<String, Object> formatOptions = new ConcurrentHashMap<>();
    public static final Map<String, Object> codecOptions = new ConcurrentHashMap<>();
    public static final Map<String, Object> swsOptions = new ConcurrentHashMap<>();
    public static final Map<String, Object> playerOptions = new ConcurrentHashMap<>();

    private PlayerConfig() {
    }
}
