/* Stand-in for the DNP3 master library: the pattern mask (PCM), g12v3. */
package com.garvozo.dnp3.objects.g12;

import com.garvozo.dnp3.objects.PackedBits;

/**
 * The pattern mask that follows a pattern control block: one bit per index of its range, set for the outputs the
 * block acts on.
 */
public class Group12Variation3 extends PackedBits {

    public Group12Variation3(boolean[] mask) {
        super(12, 3, toValues(mask));
    }
}
