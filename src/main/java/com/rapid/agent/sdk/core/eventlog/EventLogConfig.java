package com.rapid.agent.sdk.core.eventlog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The event log's settings, from the log section of the gateway's sdkCfg. Times are in ms.
 */
public final class EventLogConfig {
    public static boolean enabled;
    public static long startTime;
    public static long endTime;
    public static int dailyCount;
    public static int maxSize;
    public static String server;
    public static int intervalSeconds;
    public static boolean active;
    public static final Set<String> events = new CopyOnWriteArraySet<>();

    private EventLogConfig() {
    }

    /**
     * Keeps the comma-separated event names.
     */
    public static void setEvents(String names) {
        events.clear();
        for (String name : names.split(",")) {
            if (!name.trim().isEmpty()) {
                events.add(name.trim());
            }
        }
    }

    /**
     * Enabled, and now within start and end.
     */
    public static boolean checkActive() {
        long now = System.currentTimeMillis();
        return enabled && now >= startTime && now <= endTime;
    }
}
