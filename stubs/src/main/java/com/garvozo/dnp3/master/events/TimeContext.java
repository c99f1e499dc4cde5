/* Stand-in for the DNP3 master library: the common time of occurrence that relative event times count from. */
package com.garvozo.dnp3.master.events;

/**
 * Holds the last common time of occurrence (g51) seen while decoding a response, for the events with a relative
 * time that follow it.
 */
public class TimeContext {

    private volatile long commonTimeOfOccurrence;

    public TimeContext() {
        this(0L);
    }

    public TimeContext(long commonTimeOfOccurrence) {
        this.commonTimeOfOccurrence = commonTimeOfOccurrence;
    }

    public long getCommonTimeOfOccurrence() {
        return commonTimeOfOccurrence;
    }

    public void setCommonTimeOfOccurrence(long commonTimeOfOccurrence) {
        this.commonTimeOfOccurrence = commonTimeOfOccurrence;
    }
}
