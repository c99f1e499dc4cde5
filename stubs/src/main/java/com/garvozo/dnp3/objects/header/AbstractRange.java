/* Stand-in for the DNP3 master library: the range field of an object header. */
package com.garvozo.dnp3.objects.header;

import io.netty.buffer.ByteBuf;

/**
 * The range part of an object header's qualifier (the lower nibble) and the range bytes that follow it.
 */
public abstract class AbstractRange {

    /**
     * @return the range specifier code (lower nibble of the qualifier).
     */
    public abstract int getRangeCode();

    /**
     * @return how many objects the header covers (0 for a header without a range).
     */
    public abstract int getObjectCount();

    /**
     * @return the index of the first object when the range gives one, else 0.
     */
    public int getStartIndex() {
        return 0;
    }

    public abstract void encode(ByteBuf buffer);
}
