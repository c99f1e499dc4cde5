/*
 * Turns a comma-separated list of port and address pairs into CIP port segments. parse wraps
 * parseUnsafe and returns empty on any failure.
 */
package com.garvozo.xopc.drivers.logix.util;

import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Optional;

@SuppressWarnings("Guava")
public class ConnectionPathParser {

    public static Optional<ImmutableList<EPathSegment>> parse(String connectionPath) {
        try {
            return Optional.of(parseUnsafe(connectionPath));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static ImmutableList<EPathSegment> parseUnsafe(String connectionPath) {
        var ss = connectionPath.split(",");

        // Empty input splits to one element, so it fails here too.
        if (ss.length % 2 != 0) {
            throw new IllegalArgumentException("missing path component, count=" + ss.length);
        }

        var segments = new ArrayList<PortSegment>();

        for (int i = 0; i < ss.length; i += 2) {
            int portId = Integer.parseInt(ss[i]);
            String address = ss[i + 1];

            try {
                // A decimal address is cast to one byte, so 300 keeps only its low 8 bits, which
                // gives 44.
                int nextAddress = Integer.parseInt(address);
                segments.add(new PortSegment(portId, new byte[]{(byte) nextAddress}));
            } catch (Throwable t) {
                if (address.startsWith("8#")) {
                    // An "8#" prefix marks octal: "8#17" becomes byte 15.
                    int nextAddress = Integer.parseInt(address.substring(2), 8);
                    segments.add(new PortSegment(portId, new byte[]{(byte) nextAddress}));
                } else {
                    // Any other text is sent as its bytes in the platform default charset.
                    segments.add(new PortSegment(portId, address.getBytes()));
                }
            }
        }

        return ImmutableList.copyOf(segments);
    }

}
