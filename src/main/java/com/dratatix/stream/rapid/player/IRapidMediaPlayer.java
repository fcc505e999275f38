package com.dratatix.stream.rapid.player;

/**
 * A player with a kernel type.
 */
public interface IRapidMediaPlayer {
    int getPlayerType();
}
