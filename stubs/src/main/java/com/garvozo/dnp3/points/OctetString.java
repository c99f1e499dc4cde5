/* Stand-in for the DNP3 master library: an octet string point (its bytes as ISO-8859-1 characters). */
package com.garvozo.dnp3.points;

import java.util.Date;
import java.util.Set;

public class OctetString extends Point<String> {

    public OctetString(int pointIndex, String pointValue, Set<Flag> flags, Date timestamp) {
        super(pointIndex, pointValue, flags, timestamp);
    }

    @Override
    public PointType getPointType() {
        return PointType.OCTET_STRING;
    }
}
