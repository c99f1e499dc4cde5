/* Stand-in for the DNP3 master library: an error encoding or decoding DNP3 objects. */
package com.garvozo.dnp3.objects.serialization;

public class SerializationException extends Exception {

    public SerializationException(String message) {
        super(message);
    }
}
