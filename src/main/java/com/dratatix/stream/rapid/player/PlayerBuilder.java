package com.dratatix.stream.rapid.player;

/**
 * Builds a player's kernel; holds the kernel type used when none is asked for.
 */
public class PlayerBuilder {
    private int defaultPlayerType;

    public int getDefaultPlayerType() {
        return defaultPlayerType;
    }

    public void setDefaultPlayerType(int defaultPlayerType) {
        this.defaultPlayerType = defaultPlayerType;
    }
}
