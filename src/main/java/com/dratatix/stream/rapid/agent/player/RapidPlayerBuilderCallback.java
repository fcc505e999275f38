/*
 * Lets a host supply the builder for each new player, with one method for stream URIs and one for
 * plain sources. DEFAULT answers both with a new DefaultPlayerBuilder on each call.
 */
package com.dratatix.stream.rapid.agent.player;

import com.dratatix.stream.rapid.agent.RapidAgentSource;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.player.DefaultPlayerBuilder;
import com.dratatix.stream.rapid.player.PlayerBuilder;

/**
 * Makes the builder of each new player.
 */
public interface RapidPlayerBuilderCallback {
    RapidPlayerBuilderCallback DEFAULT = new RapidPlayerBuilderCallback() {
        @Override
        public RapidPlayerBuilder createPlayerBuilder(RapidAgentUri uri) {
            // DefaultPlayerBuilder extends RapidPlayerBuilder, so it fits this overload's narrower
            // return type.
            return new DefaultPlayerBuilder();
        }

        @Override
        public PlayerBuilder createPlayerBuilder(RapidAgentSource source) {
            return new DefaultPlayerBuilder();
        }
    };

    /**
     * A RapidAgentUri is also a RapidAgentSource, so Java picks this overload whenever the
     * argument's static type is RapidAgentUri or a subclass of it.
     */
    RapidPlayerBuilder createPlayerBuilder(RapidAgentUri uri);

    PlayerBuilder createPlayerBuilder(RapidAgentSource source);
}
