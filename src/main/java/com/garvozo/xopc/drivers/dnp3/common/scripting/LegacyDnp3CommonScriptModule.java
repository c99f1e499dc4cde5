package com.garvozo.xopc.drivers.dnp3.common.scripting;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;

import java.util.List;

import org.python.core.PyObject;

/**
 * Jython-facing wrapper that forwards every call to the Dnp3MasterOperator given at construction.
 * The operate methods parse positional and keyword arguments themselves so that some arguments can
 * be left out.
 */
public class LegacyDnp3CommonScriptModule
{
    protected Dnp3MasterOperator rpc;

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int NUL = 0;
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int PULSE_ON = 1;
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int PULSE_OFF = 2;
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int LATCH_ON = 3;
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int LATCH_OFF = 4;

    /**
     * CLOSE and TRIP reuse the values 1 and 2 of PULSE_ON and PULSE_OFF. The number alone does not
     * say which is meant; the argument it is passed in decides.
     */
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int CLOSE = 1;
    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public static final int TRIP = 2;

    static {
        // Registers the docs bundle under the simple class name, which must match every
        // docBundlePrefix here. The path is the class name with slashes, e.g.
        // com/garvozo/xopc/drivers/dnp3/common/scripting/LegacyDnp3CommonScriptModule, so renaming
        // or moving the class changes both.
        BundleUtil.get().addBundle(
            LegacyDnp3CommonScriptModule.class.getSimpleName(),
            LegacyDnp3CommonScriptModule.class.getClassLoader(),
            LegacyDnp3CommonScriptModule.class.getName().replace('.', '/')
        );
    }

    public LegacyDnp3CommonScriptModule(Dnp3MasterOperator rpc)
    {
        this.rpc = rpc;
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public void freezeCounters(
        @ScriptArg("deviceName") String deviceName,
        @ScriptArg("indexes") List<Integer> indexes) throws Exception
    {
        rpc.freezeCounters(deviceName, indexes);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public void freezeAnalogs(
        @ScriptArg("deviceName") String deviceName,
        @ScriptArg("indexes") List<Integer> indexes) throws Exception
    {
        rpc.freezeAnalogs(deviceName, indexes);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public void freezeCountersAtTime(
        @ScriptArg("deviceName") String deviceName,
        @ScriptArg("absoluteTime") long absoluteTime,
        @ScriptArg("intervalTime") long intervalTime,
        @ScriptArg("indexes") List<Integer> indexes) throws Exception
    {
        rpc.freezeCountersAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    public void freezeAnalogsAtTime(
        @ScriptArg("deviceName") String deviceName,
        @ScriptArg("absoluteTime") long absoluteTime,
        @ScriptArg("intervalTime") long intervalTime,
        @ScriptArg("indexes") List<Integer> indexes) throws Exception
    {
        rpc.freezeAnalogsAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    @KeywordArgs(
        names = {"deviceName", "index", "value", "variation"},
        types = {String.class, Integer.class, Number.class, Integer.class}
    )
    public int selectOperateAnalog(PyObject[] pyArgs, String[] keywords) throws Exception
    {
        final PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, LegacyDnp3CommonScriptModule.class, "selectOperateAnalog");
        String deviceName = args.requireString("deviceName");
        int index = args.requireInteger("index");
        // A missing value becomes Integer 0, which then selects variation 1. A value such as 2.5,
        // or any other non-Integer Number, selects 4 unless variation is given.
        Number value = args.getTyped("value", Number.class).orElse(0);
        // Default variation: 1 for integer values, 4 otherwise
        int variation = args.getInteger("variation").orElse(value instanceof Integer ? 1 : 4);

        return rpc.selectOperateAnalog(deviceName, index, value, variation);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    @KeywordArgs(
        names = {"deviceName", "index", "value", "variation"},
        types = {String.class, Integer.class, Number.class, Integer.class}
    )
    public int directOperateAnalog(PyObject[] pyArgs, String[] keywords) throws Exception
    {
        final PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, LegacyDnp3CommonScriptModule.class, "directOperateAnalog");
        String deviceName = args.requireString("deviceName");
        int index = args.requireInteger("index");
        // Same defaults as selectOperateAnalog: no value means 0 and variation 1.
        Number value = args.getTyped("value", Number.class).orElse(0);
        // Default variation: 1 for integer values, 4 otherwise
        int variation = args.getInteger("variation").orElse(value instanceof Integer ? 1 : 4);

        return rpc.directOperateAnalog(deviceName, index, value, variation);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    @KeywordArgs(
        names = {"deviceName", "indexes", "opType", "tcCode", "count", "onTime", "offTime"},
        types = {String.class, List.class, Integer.class, Integer.class, Integer.class, Long.class, Long.class}
    )
    public int selectOperateBinary(PyObject[] pyArgs, String[] keywords) throws Exception
    {
        final PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, LegacyDnp3CommonScriptModule.class, "selectOperateBinary");
        String deviceName = args.requireString("deviceName");
        List<Integer> indexes = args.requireList("indexes", Integer.class);
        // Only deviceName and indexes are required here. An omitted command defaults to LATCH_ON
        // with tcCode NUL, a count of 1 and zero on and off times.
        int opType = args.getInteger("opType").orElse(LATCH_ON);
        int tcCode = args.getInteger("tcCode").orElse(NUL);
        int count = args.getInteger("count").orElse(1);
        long onTime = args.getLong("onTime").orElse(0L);
        long offTime = args.getLong("offTime").orElse(0L);

        return rpc.selectOperateBinary(deviceName, indexes, opType, tcCode, count, onTime, offTime);
    }

    @JythonElement(docBundlePrefix="LegacyDnp3CommonScriptModule")
    @KeywordArgs(
        names = {"deviceName", "indexes", "opType", "tcCode", "count", "onTime", "offTime"},
        types = {String.class, List.class, Integer.class, Integer.class, Integer.class, Long.class, Long.class}
    )
    public int directOperateBinary(PyObject[] pyArgs, String[] keywords) throws Exception
    {
        final PyArgParser args = PyArgParser.parseArgs(pyArgs, keywords, LegacyDnp3CommonScriptModule.class, "directOperateBinary");
        String deviceName = args.requireString("deviceName");
        List<Integer> indexes = args.requireList("indexes", Integer.class);
        // Unlike selectOperateBinary, every argument is required here, so a call relying on those
        // defaults fails.
        int opType = args.requireInteger("opType");
        int tcCode = args.requireInteger("tcCode");
        int count = args.requireInteger("count");
        long onTime = args.requireLong("onTime");
        long offTime = args.requireLong("offTime");

        return rpc.directOperateBinary(deviceName, indexes, opType, tcCode, count, onTime, offTime);
    }

}
