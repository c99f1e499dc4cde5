/* Stand-in for the Ignition platform's ScriptManager: a Jython interpreter holding the script modules of one scope. */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;

import java.nio.file.Path;

import org.python.core.Py;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * One scope's Jython interpreter. Modules add their script modules under dotted paths ({@code system.dnp3}); scripts
 * then call them as {@code system.dnp3.freezeCounters(...)} (or after {@code import system.dnp3}).
 */
public class ScriptManager {

    private final PythonInterpreter interpreter = new PythonInterpreter(null, new PySystemState());

    /**
     * Puts {@code module}'s public members under {@code path}, creating the packages on the way.
     */
    public void addScriptModule(String path, Object module, ScriptFunctionDocProvider docProvider) {
        String[] names = path.split("\\.");
        PySystemState sys = interpreter.getSystemState();
        PyObject parent = null;
        String prefix = "";
        for (int i = 0; i < names.length - 1; i++) {
            prefix = prefix.isEmpty() ? names[i] : prefix + "." + names[i];
            PyObject existing = sys.modules.__finditem__(prefix);
            if (existing == null) {
                existing = new PyModule(prefix);
                sys.modules.__setitem__(prefix, existing);
                if (parent == null) {
                    interpreter.set(names[i], existing);
                } else {
                    parent.__setattr__(names[i], existing);
                }
            }
            parent = existing;
        }
        PyObject value = Py.java2py(module);
        String name = names[names.length - 1];
        if (parent == null) {
            interpreter.set(name, value);
        } else {
            parent.__setattr__(name, value);
        }
        sys.modules.__setitem__(new PyString(path), value);
    }

    /**
     * Runs a Python script file in this scope.
     */
    public void runScript(Path file) {
        interpreter.execfile(file.toString());
    }

    /**
     * @return the value of a global variable left by the scripts run, or {@code null}.
     */
    public PyObject get(String name) {
        return interpreter.get(name);
    }
}
