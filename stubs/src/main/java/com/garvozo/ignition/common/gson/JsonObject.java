/* Stand-in for the Ignition platform's repackaged Gson JsonObject: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

public class JsonObject extends JsonElement {

    private final com.google.gson.JsonObject object;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    private JsonObject(com.google.gson.JsonObject object) {
        super(object);
        this.object = object;
    }

    public void add(String property, JsonElement value) {
        object.add(property, value == null ? null : value.delegate);
    }

    public void addProperty(String property, String value) {
        object.addProperty(property, value);
    }

    public void addProperty(String property, Number value) {
        object.addProperty(property, value);
    }

    public void addProperty(String property, Boolean value) {
        object.addProperty(property, value);
    }

    public JsonElement get(String property) {
        return JsonElement.wrap(object.get(property));
    }

    static JsonObject wrap(com.google.gson.JsonObject object) {
        return new JsonObject(object);
    }
}
