/* Stand-in for the DNP3 master library: a DNP3 object (one group and variation). */
package com.garvozo.dnp3.objects;

import io.netty.buffer.ByteBuf;

/**
 * An object of one group and variation, able to write its own bytes.
 */
public interface Dnp3Object {

    int getGroup();

    int getVariation();

    void encode(ByteBuf buffer);
}
