/* Stand-in for the DNP3 master library: decodes frozen analog input objects (g31). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.FrozenAnalogInput;

public class FrozenAnalogInputDecoder extends PointDecoder<FrozenAnalogInput> {

    public FrozenAnalogInputDecoder() {
        super((index, value, flags, timestamp) -> new FrozenAnalogInput(index, (Number) value, flags, timestamp));
    }
}
