/* Stand-in for the DNP3 master library: decodes octet string events (g111). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.OctetString;

public class OctetStringEventDecoder extends PointDecoder<OctetString> {

    public OctetStringEventDecoder() {
        super((index, value, flags, timestamp) -> new OctetString(index, (String) value, flags, timestamp));
    }
}
