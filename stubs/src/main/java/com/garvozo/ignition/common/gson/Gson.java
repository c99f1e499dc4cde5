/* Stand-in for the Ignition platform's repackaged Gson: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

import java.io.Reader;
import java.lang.reflect.Type;

public final class Gson {

    private final com.google.gson.Gson delegate;

    Gson(com.google.gson.Gson delegate) {
        this.delegate = delegate;
    }

    public String toJson(Object src) {
        return delegate.toJson(src);
    }

    public <T> T fromJson(Reader json, Class<T> classOfT) {
        return delegate.fromJson(json, classOfT);
    }

    public <T> T fromJson(Reader json, Type typeOfT) {
        return delegate.fromJson(json, typeOfT);
    }

    public <T> T fromJson(com.google.gson.JsonElement json, Class<T> classOfT) {
        return delegate.fromJson(json, classOfT);
    }
}
