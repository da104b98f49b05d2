package com.selbevan.logging;

/**
 * An analytics event: what happened, its outcome, and a flag sent along with it.
 */
public class TrackingEvent {

    private final String name;
    private final String outcome;
    private final boolean flag;

    public TrackingEvent(String name, String outcome, boolean flag) {
        this.name = name;
        this.outcome = outcome;
        this.flag = flag;
    }

    public String getName() {
        return name;
    }

    public String getOutcome() {
        return outcome;
    }

    public boolean getFlag() {
        return flag;
    }
}
