/* Stand-in for the Ignition platform's repackaged Gson JsonDeserializationContext: only the members this project calls. */
package com.garvozo.ignition.common.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {

    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
