/*
 * Marks a stream as live; it adds nothing to RapidAgentUri.
 */
package com.dratatix.stream.rapid.agent;

/**
 * A live stream.
 */
public class RapidAgentLiveUri extends RapidAgentUri {
    public RapidAgentLiveUri(String url) {
        super(url);
    }
}
