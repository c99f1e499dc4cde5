/* Stand-in for the Ignition platform's repackaged Gson JsonPrimitive: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

public class JsonPrimitive extends JsonElement {

    private final com.google.gson.JsonPrimitive primitive;

    public JsonPrimitive(Number value) {
        this(new com.google.gson.JsonPrimitive(value));
    }

    JsonPrimitive(com.google.gson.JsonPrimitive primitive) {
        super(primitive);
        this.primitive = primitive;
    }

    public long getAsLong() {
        return primitive.getAsLong();
    }
}
