package com.rapid.agent.sdk.core.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rapid.agent.config.ConfigParser;

/**
 * The SDK's own settings, merged from the gateway's sdkCfg. Each getter reads the current map, so a
 * new config reaches the next caller.
 */
public final class SdkConfig {
    public static final Map<String, Object> commonConfig = new ConcurrentHashMap<>();

    private SdkConfig() {
    }

    /** PFB: 1 keeps a non-PCT fallback client beside a PCT one. Off by default. */
    public static boolean isPctFallbackEnabled() {
        return ConfigParser.toLong(commonConfig.get("PFB"), 0) == 1;
    }

    /** HRC: attempts of a post. 3 by default. */
    public static int getRetryCount() {
        return (int) ConfigParser.toLong(commonConfig.get("HRC"), 3);
    }

    /** HRI: pause between attempts, in ms. 1000 by default. */
    public static int getRetryInterval() {
        return (int) ConfigParser.toLong(commonConfig.get("HRI"), 1000);
    }
}
