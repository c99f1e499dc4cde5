/*
 * Assembles the S7 negotiate-PDU message. The requested PDU size goes into the parameters, and the
 * header is marked REQUEST and carries the caller's sequence number.
 */
package com.garvozo.xopc.drivers.siemens.factories;

import com.garvozo.xopc.drivers.siemens.structs.S7Header;
import com.garvozo.xopc.drivers.siemens.structs.S7HeaderType;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDURequest;
import com.garvozo.xopc.drivers.siemens.structs.S7NegotiatePDURequestParameters;

public class S7NegotiatePDURequestFactory {

    public static S7NegotiatePDURequest buildRequest(short sequence, short pduSize) {
        S7NegotiatePDURequestParameters parameters = new S7NegotiatePDURequestParameters(pduSize);

        // The parameter length is taken from the built parameters, and the data length is zero
        // because this message has no data section.
        S7Header header = new S7Header(S7HeaderType.REQUEST.byteValue(), sequence, (short) parameters.length(), (short) 0);

        return new S7NegotiatePDURequest(header, parameters);
    }

}
