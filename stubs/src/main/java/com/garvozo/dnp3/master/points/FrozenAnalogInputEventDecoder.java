/* Stand-in for the DNP3 master library: decodes frozen analog input events (g33). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.FrozenAnalogInput;

public class FrozenAnalogInputEventDecoder extends PointDecoder<FrozenAnalogInput> {

    public FrozenAnalogInputEventDecoder() {
        super((index, value, flags, timestamp) -> new FrozenAnalogInput(index, (Number) value, flags, timestamp));
    }
}
