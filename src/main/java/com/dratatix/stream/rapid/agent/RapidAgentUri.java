package com.dratatix.stream.rapid.agent;

/**
 * A stream to play, made with its address. Its path is that address.
 */
public class RapidAgentUri extends RapidAgentSource implements Cloneable {
    private boolean microBlock;

    public RapidAgentUri(String url) {
        super(url);
    }

    public boolean isMicroBlock() {
        return microBlock;
    }

    public void setMicroBlock(boolean microBlock) {
        this.microBlock = microBlock;
    }

    /**
     * A copy of the same class, so later changes to this URI don't reach a player built from it.
     */
    public RapidAgentUri copySelf() {
        try {
            return (RapidAgentUri) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
