/* Stand-in for the Ignition platform's repackaged Gson JsonSerializationContext: only the members this project calls. */
package com.garvozo.ignition.common.gson;

public interface JsonSerializationContext {

    JsonElement serialize(Object src);
}
