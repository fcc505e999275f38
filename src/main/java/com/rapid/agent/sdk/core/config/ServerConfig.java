/*
 * Holds one stream kind's default PRT, tracker and turbo servers, each as an insertion-ordered map
 * from address to id, plus their comma-joined lists. joinServers builds such a list from a map's
 * keys. update copies another config's values while holding this object's lock.
 */
package com.rapid.agent.sdk.core.config;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One kind of stream's servers, each map from address to id, and each list the addresses joined
 * with commas.
 */
public class ServerConfig {
    public final Map<String, String> defaultPrtServers = new LinkedHashMap<>();
    public final Map<String, String> trackerServers = new LinkedHashMap<>();
    public final Map<String, String> turboServers = new LinkedHashMap<>();
    public String defaultPrtList;
    public String trackerList;
    public String turboList;

    /**
     * Keys keep insertion order, so {a=1, b=2} joins to "a,b"; an empty map gives an empty string.
     */
    public static String joinServers(Map<String, String> servers) {
        return TextUtils.join(",", servers.keySet());
    }

    /**
     * Takes all of other's values.
     */
    public synchronized void update(ServerConfig other) {
        // Each map is cleared before it is refilled, so addresses missing from other are dropped
        // rather than merged.
        defaultPrtServers.clear();
        defaultPrtServers.putAll(other.defaultPrtServers);
        trackerServers.clear();
        trackerServers.putAll(other.trackerServers);
        turboServers.clear();
        turboServers.putAll(other.turboServers);
        defaultPrtList = other.defaultPrtList;
        trackerList = other.trackerList;
        turboList = other.turboList;
    }

    @Override
    public synchronized String toString() {
        return "ServerConfig{defaultPrt=" + defaultPrtList + ", tracker=" + trackerList + ", turbo=" + turboList + '}';
    }
}
