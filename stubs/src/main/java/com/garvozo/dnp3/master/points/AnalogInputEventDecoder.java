/* Stand-in for the DNP3 master library: decodes analog input events (g32). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.AnalogInput;

public class AnalogInputEventDecoder extends PointDecoder<AnalogInput> {

    public AnalogInputEventDecoder() {
        super((index, value, flags, timestamp) -> new AnalogInput(index, (Number) value, flags, timestamp));
    }
}
