package com.garvozo.xopc.drivers.dnp3.common.scripting;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

/**
 * Master operations reachable from scripts over RPC under package id dnp3. Each call names its
 * target by deviceName. The operate calls return an int, which the script module hands back
 * unchanged.
 */
@RpcInterface(packageId = "dnp3")
public interface Dnp3MasterOperator
{
    void freezeCounters(String deviceName, List<Integer> indexes) throws Exception;

    void freezeAnalogs(String deviceName, List<Integer> indexes) throws Exception;

    void freezeCountersAtTime(String deviceName, long absoluteTime,
        long intervalTime, List<Integer> indexes) throws Exception;

    void freezeAnalogsAtTime(String deviceName, long absoluteTime, 
        long intervalTime, List<Integer> indexes) throws Exception;

    int selectOperateAnalog(String deviceName, int index,
        Number value, int variation) throws Exception;

    int directOperateAnalog(String deviceName, int index,
        Number value, int variation) throws Exception;

    int directOperateBinary(String deviceName, List<Integer> indexes, int opType,
        int tcCode, int count, long onTime, long offTime) throws Exception;

    int selectOperateBinary(String deviceName, List<Integer> indexes, int opType,
        int tcCode, int count, long onTime, long offTime) throws Exception;
}
