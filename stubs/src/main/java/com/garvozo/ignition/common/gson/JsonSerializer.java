/* Stand-in for the Ignition platform's repackaged Gson JsonSerializer: only the members this project calls. */
package com.garvozo.ignition.common.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {

    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
