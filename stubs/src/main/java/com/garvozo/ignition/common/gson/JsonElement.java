/* Stand-in for the Ignition platform's repackaged Gson JsonElement: hands on to the real Gson element it wraps. */
package com.garvozo.ignition.common.gson;

public abstract class JsonElement {

    final com.google.gson.JsonElement delegate;

    JsonElement(com.google.gson.JsonElement delegate) {
        this.delegate = delegate;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    public JsonObject getAsJsonObject() {
        return JsonObject.wrap(delegate.getAsJsonObject());
    }

    public JsonPrimitive getAsJsonPrimitive() {
        return new JsonPrimitive(delegate.getAsJsonPrimitive());
    }

    public String getAsString() {
        return delegate.getAsString();
    }

    /**
     * @return the real Gson element this one wraps.
     */
    public com.google.gson.JsonElement unwrap() {
        return delegate;
    }

    static JsonElement wrap(com.google.gson.JsonElement element) {
        if (element == null) {
            return null;
        } else if (element.isJsonObject()) {
            return JsonObject.wrap(element.getAsJsonObject());
        } else if (element.isJsonPrimitive()) {
            return new JsonPrimitive(element.getAsJsonPrimitive());
        }
        return new JsonElement(element) {
        };
    }
}
