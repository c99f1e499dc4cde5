/* Stand-in for the DNP3 master library: decodes analog input objects (g30). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.AnalogInput;

public class AnalogInputDecoder extends PointDecoder<AnalogInput> {

    public AnalogInputDecoder() {
        super((index, value, flags, timestamp) -> new AnalogInput(index, (Number) value, flags, timestamp));
    }
}
