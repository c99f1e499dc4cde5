/* Stand-in for the DNP3 master library: a range given as start and stop index. */
package com.garvozo.dnp3.objects.header;

/**
 * A range that gives the first and last index of the objects that follow.
 */
public abstract class AbstractStartStopRange extends AbstractRange {

    private final int start;
    private final int stop;

    protected AbstractStartStopRange(int start, int stop) {
        this.start = start;
        this.stop = stop;
    }

    @Override
    public int getStartIndex() {
        return start;
    }

    public int getStopIndex() {
        return stop;
    }

    @Override
    public int getObjectCount() {
        return stop - start + 1;
    }
}
