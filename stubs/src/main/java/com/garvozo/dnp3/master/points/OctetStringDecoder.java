/* Stand-in for the DNP3 master library: decodes octet string objects (g110). */
package com.garvozo.dnp3.master.points;

import com.garvozo.dnp3.points.OctetString;

public class OctetStringDecoder extends PointDecoder<OctetString> {

    public OctetStringDecoder() {
        super((index, value, flags, timestamp) -> new OctetString(index, (String) value, flags, timestamp));
    }
}
