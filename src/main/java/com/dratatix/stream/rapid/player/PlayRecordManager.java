package com.dratatix.stream.rapid.player;

/**
 * Keeps the play records; holds the interval, in ms, for which the ijk kernel is forced.
 */
public final class PlayRecordManager {
    private static final PlayRecordManager INSTANCE = new PlayRecordManager();

    private volatile long forceUsingIjkInterval;

    private PlayRecordManager() {
    }

    public static PlayRecordManager getInstance() {
        return INSTANCE;
    }

    public void setForceUsingIjkInterval(long forceUsingIjkInterval) {
        this.forceUsingIjkInterval = forceUsingIjkInterval;
    }
}
