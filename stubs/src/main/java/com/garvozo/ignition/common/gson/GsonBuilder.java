/* Stand-in for the Ignition platform's repackaged Gson GsonBuilder: only the members this project calls, handed on to the real Gson. */
package com.garvozo.ignition.common.gson;

import com.google.gson.TypeAdapterFactory;

import java.lang.reflect.Type;

public class GsonBuilder {

    private final com.google.gson.GsonBuilder delegate = new com.google.gson.GsonBuilder();

    public GsonBuilder registerTypeAdapterFactory(TypeAdapterFactory factory) {
        delegate.registerTypeAdapterFactory(factory);
        return this;
    }

    /**
     * Registers a {@link JsonSerializer} and/or {@link JsonDeserializer} of this package for a type.
     */
    @SuppressWarnings("unchecked")
    public GsonBuilder registerTypeAdapter(Type type, Object typeAdapter) {
        JsonSerializer<Object> serializer =
            typeAdapter instanceof JsonSerializer<?> s ? (JsonSerializer<Object>) s : null;
        JsonDeserializer<Object> deserializer =
            typeAdapter instanceof JsonDeserializer<?> d ? (JsonDeserializer<Object>) d : null;
        if (serializer != null) {
            delegate.registerTypeAdapter(type, (com.google.gson.JsonSerializer<Object>) (src, typeOfSrc, context) ->
                serializer.serialize(src, typeOfSrc, o -> JsonElement.wrap(context.serialize(o))).unwrap());
        }
        if (deserializer != null) {
            delegate.registerTypeAdapter(type, (com.google.gson.JsonDeserializer<Object>) (json, typeOfT, context) -> {
                try {
                    return deserializer.deserialize(JsonElement.wrap(json), typeOfT, new JsonDeserializationContext() {
                        @Override
                        public <T> T deserialize(JsonElement element, Type t) {
                            return context.deserialize(element.unwrap(), t);
                        }
                    });
                } catch (JsonParseException e) {
                    throw new com.google.gson.JsonParseException(e.getMessage(), e);
                }
            });
        }
        return this;
    }

    public Gson create() {
        return new Gson(delegate.create());
    }
}
