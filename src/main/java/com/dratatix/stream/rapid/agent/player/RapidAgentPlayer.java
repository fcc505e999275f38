package com.dratatix.stream.rapid.agent.player;

/**
 * A player handed out by RapidAgentPlayerSDK.
 */
public interface RapidAgentPlayer {
}
