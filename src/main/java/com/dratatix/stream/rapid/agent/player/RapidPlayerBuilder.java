package com.dratatix.stream.rapid.agent.player;

import com.dratatix.stream.rapid.player.PlayerBuilder;

/**
 * The builder of a player for a RapidAgentUri.
 */
public class RapidPlayerBuilder extends PlayerBuilder {
}
