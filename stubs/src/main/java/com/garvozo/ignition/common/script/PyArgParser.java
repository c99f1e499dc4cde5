/* Stand-in for the Ignition platform's PyArgParser: the arguments of a (PyObject[], String[]) script function by name. */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Maps the positional and keyword arguments of a call to the names the function's {@link KeywordArgs} gives, and
 * converts them to Java values.
 */
public class PyArgParser {

    private final String functionName;
    private final Map<String, PyObject> arguments;

    private PyArgParser(String functionName, Map<String, PyObject> arguments) {
        this.functionName = functionName;
        this.arguments = arguments;
    }

    /**
     * @param pyArgs      the arguments, positional ones first, then the values of the keyword ones.
     * @param keywords    the names of the keyword arguments (the last {@code keywords.length} of {@code pyArgs}).
     * @param owner       the class that has the function.
     * @param functionName the function, whose {@link KeywordArgs} names the arguments.
     */
    public static PyArgParser parseArgs(PyObject[] pyArgs, String[] keywords, Class<?> owner, String functionName) {
        return new PyArgParser(functionName, byName(pyArgs, keywords, owner, functionName));
    }

    private static Map<String, PyObject> byName(PyObject[] pyArgs, String[] keywords, Class<?> owner, String functionName) {
        String[] names = null;
        for (Method method : owner.getMethods()) {
            KeywordArgs keywordArgs = method.getAnnotation(KeywordArgs.class);
            if (method.getName().equals(functionName) && keywordArgs != null) {
                names = keywordArgs.names();
            }
        }
        if (names == null) {
            throw new IllegalArgumentException(functionName + " has no keyword arguments");
        }
        Map<String, PyObject> arguments = new HashMap<>();
        int positional = pyArgs.length - keywords.length;
        if (positional > names.length) {
            throw Py.TypeError(String.format("%s() takes at most %d arguments (%d given)",
                functionName, names.length, pyArgs.length));
        }
        for (int i = 0; i < positional; i++) {
            arguments.put(names[i], pyArgs[i]);
        }
        for (int i = 0; i < keywords.length; i++) {
            if (!List.of(names).contains(keywords[i])) {
                throw Py.TypeError(String.format("%s() got an unexpected keyword argument '%s'", functionName, keywords[i]));
            }
            arguments.put(keywords[i], pyArgs[positional + i]);
        }
        return arguments;
    }

    public <T> Optional<T> getTyped(String name, Class<T> type) {
        PyObject value = arguments.get(name);
        if (value == null || value == Py.None) {
            return Optional.empty();
        }
        Object converted = value.__tojava__(type);
        if (converted == Py.NoConversion) {
            throw Py.TypeError(String.format("%s(): '%s' must be a %s", functionName, name, type.getSimpleName()));
        }
        return Optional.of(type.cast(converted));
    }

    private <T> T require(String name, Class<T> type) {
        return getTyped(name, type).orElseThrow(
            () -> Py.TypeError(String.format("%s(): missing required argument '%s'", functionName, name)));
    }

    public String requireString(String name) {
        return require(name, String.class);
    }

    public Optional<Integer> getInteger(String name) {
        return getTyped(name, Integer.class);
    }

    public int requireInteger(String name) {
        return require(name, Integer.class);
    }

    public Optional<Long> getLong(String name) {
        return getTyped(name, Long.class);
    }

    public long requireLong(String name) {
        return require(name, Long.class);
    }

    /**
     * @return the elements of a list (or other sequence) argument, each converted to {@code type}.
     */
    public <T> List<T> requireList(String name, Class<T> type) {
        PyObject value = arguments.get(name);
        if (value == null || value == Py.None) {
            throw Py.TypeError(String.format("%s(): missing required argument '%s'", functionName, name));
        }
        List<T> list = new ArrayList<>();
        for (PyObject item : value.asIterable()) {
            Object converted = item.__tojava__(type);
            if (converted == Py.NoConversion) {
                throw Py.TypeError(String.format("%s(): '%s' must hold %s values", functionName, name, type.getSimpleName()));
            }
            list.add(type.cast(converted));
        }
        return list;
    }
}
