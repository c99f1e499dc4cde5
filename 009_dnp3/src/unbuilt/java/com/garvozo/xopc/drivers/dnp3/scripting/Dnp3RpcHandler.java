package com.garvozo.xopc.drivers.dnp3.scripting;

import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.xopc.drivers.dnp3.common.scripting.Dnp3MasterOperator;

import java.util.List;

import org.python.core.PyObject;

public class Dnp3RpcHandler implements Dnp3MasterOperator {
    private GatewayScriptModule scriptModule;

    public Dnp3RpcHandler(GatewayContext context) {
        scriptModule = new GatewayScriptModule(context);
    }

    @ClientProtected(id = "dnp3")
    public void freezeCounters(String deviceName, List<Integer> indexes) throws Exception {
        scriptModule.freezeCounters(deviceName, indexes);
    }

    @ClientProtected(id = "dnp3")
    public void freezeAnalogs(String deviceName, List<Integer> indexes) throws Exception {
        scriptModule.freezeAnalogs(deviceName, indexes);
    }

    @ClientProtected(id = "dnp3")
    public void freezeCountersAtTime(String deviceName,
                                     long absoluteTime,
                                     long intervalTime,
                                     List<Integer> indexes)
        throws Exception {
        scriptModule.freezeCountersAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    @ClientProtected(id = "dnp3")
    public void freezeAnalogsAtTime(String deviceName,
                                    long absoluteTime,
                                    long intervalTime,
                                    List<Integer> indexes)
        throws Exception {
        scriptModule.freezeAnalogsAtTime(deviceName, absoluteTime, intervalTime, indexes);
    }

    @ClientProtected(id = "dnp3")
    public int selectOperateAnalog(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return scriptModule.selectOperateAnalog(pyArgs, keywords);
    }

    @ClientProtected(id = "dnp3")
    public int directOperateAnalog(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return scriptModule.directOperateAnalog(pyArgs, keywords);
    }

    @ClientProtected(id = "dnp3")
    public int directOperateBinary(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return scriptModule.directOperateBinary(pyArgs, keywords);
    }

    @ClientProtected(id = "dnp3")
    public int selectOperateBinary(PyObject[] pyArgs, String[] keywords)
        throws Exception {
        return scriptModule.selectOperateBinary(pyArgs, keywords);
    }
}
