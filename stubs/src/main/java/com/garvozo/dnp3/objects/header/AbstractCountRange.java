/* Stand-in for the DNP3 master library: a range given as an object count. */
package com.garvozo.dnp3.objects.header;

/**
 * A range that gives the number of objects that follow.
 */
public abstract class AbstractCountRange extends AbstractRange {

    private final int count;

    protected AbstractCountRange(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int getObjectCount() {
        return count;
    }
}
