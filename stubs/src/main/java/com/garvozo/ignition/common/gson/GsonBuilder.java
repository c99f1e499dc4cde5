/* Stand-in for the Ignition platform's repackaged Gson GsonBuilder: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

import com.google.gson.TypeAdapterFactory;

public class GsonBuilder {

    private final com.google.gson.GsonBuilder delegate = new com.google.gson.GsonBuilder();

    public GsonBuilder registerTypeAdapterFactory(TypeAdapterFactory factory) {
        delegate.registerTypeAdapterFactory(factory);
        return this;
    }
}
