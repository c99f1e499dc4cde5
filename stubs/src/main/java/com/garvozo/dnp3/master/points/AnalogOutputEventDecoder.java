/* Stand-in for the DNP3 master library: decodes analog output events (g42). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.AnalogOutput;

public class AnalogOutputEventDecoder extends PointDecoder<AnalogOutput> {

    public AnalogOutputEventDecoder() {
        super((index, value, flags, timestamp) -> new AnalogOutput(index, (Number) value, flags, timestamp));
    }
}
