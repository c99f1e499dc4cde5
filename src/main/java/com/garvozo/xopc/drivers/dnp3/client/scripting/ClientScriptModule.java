/*
 * Exposes DNP3 master commands to client-side Python scripts: counter and analog freezes, either
 * immediate or at a given time, and analog or binary select-operate and direct-operate commands.
 * Each method forwards its arguments unchanged to a LegacyDnp3CommonScriptModule that wraps an RPC
 * proxy for Dnp3MasterOperator, so all argument handling and device work happen behind that one
 * shared object. The static block registers the documentation bundle that the ScriptFunction
 * annotations refer to by prefix.
 */
package com.garvozo.xopc.drivers.dnp3.client.scripting;

import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;
import com.garvozo.xopc.drivers.dnp3.common.scripting.LegacyDnp3CommonScriptModule;

import java.util.List;

import org.python.core.PyObject;

public class ClientScriptModule {
    /**
     * Built once per instance when the constructor runs, so every call from this class goes
     * through this one proxy, its module id and its interface.
     */
    private final LegacyDnp3CommonScriptModule rpc = new LegacyDnp3CommonScriptModule(
        ModuleRPCFactory.create(
            "com.garvozo.opcua.drivers.dnp3",
            Dnp3MasterOperator.class
        ));

    static {
        // Runs once at class load. The bundle key is the simple name, ClientScriptModule, which
        // matches each docBundlePrefix. The path swaps dots for slashes, so
        // com.garvozo.xopc.drivers.dnp3.client.scripting.ClientScriptModule becomes
        // com/garvozo/xopc/drivers/dnp3/client/scripting/ClientScriptModule.
        BundleUtil.get().addBundle(
            ClientScriptModule.class.getSimpleName(),
            ClientScriptModule.class.getClassLoader(),
            ClientScriptModule.class.getName().replace('.', '/')
        );
    }

    /**
     * Does no setup of its own, but constructing an instance still creates the RPC proxy through
     * the field initializer.
     */
    public ClientScriptModule() {
    }

    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public void freezeCounters(@ScriptArg("deviceName") String deviceName,
                               @ScriptArg("indexes") List<Integer> indexes) throws Exception {
        rpc.freezeCounters(deviceName, indexes);
    }

    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public void freezeAnalogs(@ScriptArg("deviceName") String deviceName,
                              @ScriptArg("indexes") List<Integer> indexes) throws Exception {
        rpc.freezeAnalogs(deviceName, indexes);
    }

    /**
     * absoluteTime and intervalTime pass through as raw longs, so their units and meaning are set
     * by the receiving side and are not checked here.
     */
    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public void freezeCountersAtTime(@ScriptArg("deviceName") String deviceName,
                                     @ScriptArg("absoluteTime") long absoluteTime,
                                     @ScriptArg("intervalTime") long intervalTime,
                                     @ScriptArg("indexes") List<Integer> indexes) throws Exception {
        rpc.freezeCountersAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public void freezeAnalogsAtTime(@ScriptArg("deviceName") String deviceName,
                                    @ScriptArg("absoluteTime") long absoluteTime,
                                    @ScriptArg("intervalTime") long intervalTime,
                                    @ScriptArg("indexes") List<Integer> indexes) throws Exception {
        rpc.freezeAnalogsAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    /**
     * names and types are parallel arrays: deviceName is a String, index an Integer, value any
     * Number and variation an Integer.
     */
    @KeywordArgs(
        names = {"deviceName", "index", "value", "variation"},
        types = {String.class, Integer.class, Number.class, Integer.class}
    )
    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public int selectOperateAnalog(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The raw Python positional values and keyword names go through unparsed, and the int
        // result is returned just as the common module gives it.
        return rpc.selectOperateAnalog(pyArgs, keywords);
    }

    @KeywordArgs(
        names = {"deviceName", "index", "value", "variation"},
        types = {String.class, Integer.class, Number.class, Integer.class}
    )
    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public int directOperateAnalog(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Declares the same keywords as selectOperateAnalog; only the delegated RPC method
        // differs.
        return rpc.directOperateAnalog(pyArgs, keywords);
    }

    /**
     * Uses the same parallel layout for binary commands: indexes takes a List, onTime and offTime
     * are Longs, and the rest are Integers.
     */
    @KeywordArgs(
        names = {"deviceName", "indexes", "opType", "tcCode", "count", "onTime", "offTime"},
        types = {String.class, List.class, Integer.class, Integer.class, Integer.class, Long.class, Long.class}
    )
    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public int directOperateBinary(PyObject[] pyArgs, String[] keywords) throws Exception {
        return rpc.directOperateBinary(pyArgs, keywords);
    }

    @KeywordArgs(
        names = {"deviceName", "indexes", "opType", "tcCode", "count", "onTime", "offTime"},
        types = {String.class, List.class, Integer.class, Integer.class, Integer.class, Long.class, Long.class}
    )
    @ScriptFunction(docBundlePrefix = "ClientScriptModule")
    public int selectOperateBinary(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Shares the keyword set of directOperateBinary; only the called RPC method differs.
        return rpc.selectOperateBinary(pyArgs, keywords);
    }

}
