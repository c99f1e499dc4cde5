/* Stand-in for the Ignition platform's repackaged Gson JsonDeserializer: only the members this project calls. */
package com.garvozo.ignition.common.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {

    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
