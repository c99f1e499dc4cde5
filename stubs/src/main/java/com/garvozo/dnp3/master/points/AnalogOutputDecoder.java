/* Stand-in for the DNP3 master library: decodes analog output status objects (g40). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.AnalogOutput;

public class AnalogOutputDecoder extends PointDecoder<AnalogOutput> {

    public AnalogOutputDecoder() {
        super((index, value, flags, timestamp) -> new AnalogOutput(index, (Number) value, flags, timestamp));
    }
}
