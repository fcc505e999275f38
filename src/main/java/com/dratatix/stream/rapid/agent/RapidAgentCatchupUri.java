package com.dratatix.stream.rapid.agent;

/**
 * A catchup stream of an EPG programme, played with or without a time shift.
 */
public class RapidAgentCatchupUri extends RapidAgentUri {
    /** The programme's start, as decimal milliseconds since the epoch. */
    private String epgStart;
    private boolean timeShift;
    /** In seconds. */
    private int timeShiftDelay;

    public RapidAgentCatchupUri(String url) {
        super(url);
    }

    public String getEpgStart() {
        return epgStart;
    }

    public void setEpgStart(String epgStart) {
        this.epgStart = epgStart;
    }

    public boolean isTimeShift() {
        return timeShift;
    }

    public void setTimeShift(boolean timeShift) {
        this.timeShift = timeShift;
    }

    public int getTimeShiftDelay() {
        return timeShiftDelay;
    }

    public void setTimeShiftDelay(int timeShiftDelay) {
        this.timeShiftDelay = timeShiftDelay;
    }
}
