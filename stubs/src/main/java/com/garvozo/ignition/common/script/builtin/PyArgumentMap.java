/* Stand-in for the Ignition platform's PyArgumentMap: the older way to get a (PyObject[], String[]) script function's arguments by name. */
package com.garvozo.ignition.common.script.builtin;

import com.garvozo.ignition.common.script.PyArgParser;

import org.python.core.PyObject;

public class PyArgumentMap {

    private final PyArgParser parser;

    private PyArgumentMap(PyArgParser parser) {
        this.parser = parser;
    }

    public static PyArgumentMap interpretPyArgs(PyObject[] pyArgs, String[] keywords, Class<?> owner, String functionName) {
        return new PyArgumentMap(PyArgParser.parseArgs(pyArgs, keywords, owner, functionName));
    }

    public String getStringArg(String name) {
        return parser.getTyped(name, String.class).orElse(null);
    }

    public Integer getIntArg(String name) {
        return parser.getInteger(name).orElse(null);
    }

    public Integer getIntArg(String name, Integer defaultValue) {
        return parser.getInteger(name).orElse(defaultValue);
    }

    public Long getLongArg(String name, Long defaultValue) {
        return parser.getLong(name).orElse(defaultValue);
    }

    /**
     * @return the argument as the Java value Jython gives it (a list stays a list), or the default if absent.
     */
    public Object getArg(String name, Object defaultValue) {
        return parser.getTyped(name, Object.class).orElse(defaultValue);
    }

    public Object getArg(String name) {
        return getArg(name, null);
    }
}
