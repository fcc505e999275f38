package com.dratatix.stream.rapid.player;

/**
 * A player's statistics.
 */
public class DefaultPlayerStatistic {
}
