/* Stand-in for the Ignition platform's repackaged Gson TypeToken: captures the type argument of an anonymous subclass. */
package com.garvozo.ignition.common.gson.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    private final Type type;

    protected TypeToken() {
        this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
