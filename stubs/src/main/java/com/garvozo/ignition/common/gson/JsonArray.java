/* Stand-in for the Ignition platform's repackaged Gson JsonArray: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

public class JsonArray extends JsonElement {

    private final com.google.gson.JsonArray array;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    private JsonArray(com.google.gson.JsonArray array) {
        super(array);
        this.array = array;
    }

    public void add(JsonElement element) {
        array.add(element == null ? null : element.delegate);
    }

    public void add(String value) {
        array.add(value);
    }
}
