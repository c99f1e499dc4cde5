/* Stand-in for the DNP3 master library: the internal indications object, g80v1. */
package com.garvozo.dnp3.objects.g80;

import com.garvozo.dnp3.objects.PackedBits;

/**
 * The internal indication bits, one per index (index 4 NEED_TIME, index 7 DEVICE_RESTART); writing a false bit
 * clears it.
 */
public class Group80Variation1 extends PackedBits {

    public Group80Variation1(boolean[] bits) {
        super(80, 1, toValues(bits));
    }
}
