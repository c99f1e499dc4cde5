/* Stand-in for the Ignition platform's repackaged Gson JsonParseException. */
package com.garvozo.ignition.common.gson;

public class JsonParseException extends RuntimeException {

    public JsonParseException(String message) {
        super(message);
    }

    public JsonParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
