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
}
