package com.garvozo.xopc.drivers.dnp3.common.scripting;

import java.util.List;

import org.python.core.PyObject;

public interface Dnp3MasterOperator {

	/**
	 * Codes 0 to 4 form one numbered set, with NUL taking zero.
	 */
	static final int NUL = 0;
	static final int PULSE_ON = 1;
	static final int PULSE_OFF = 2;
	static final int LATCH_ON = 3;
	static final int LATCH_OFF = 4;
	/**
	 * CLOSE and TRIP reuse the values of PULSE_ON and PULSE_OFF, so a code of 1 or 2 alone does
	 * not say which set it came from.
	 */
	static final int CLOSE = 1;
	static final int TRIP = 2;

	/**
	 * Freeze counters
	 */
	void freezeCounters(String counterType, List<Integer> indices) throws Exception;

	/**
	 * Freeze analog inputs
	 */
	void freezeAnalogs(String inputType, List<Integer> indices) throws Exception;

	/**
	 * Freeze counters with time stamp
	 */
	void freezeCountersAtTime(String counterType, long epochMsec, long intervalMsec, List<Integer> indices) throws Exception;

	/**
	 * Freeze analog inputs with time stamp
	 */
	void freezeAnalogsAtTime(String inputType, long epochMsec, long intervalMsec, List<Integer> indices) throws Exception;

	/**
	 * Select-Operate analog command
	 */
	int selectOperateAnalog(PyObject[] value, String[] address) throws Exception;

	/**
	 * Direct-Operate analog command
	 */
	int directOperateAnalog(PyObject[] value, String[] address) throws Exception;

	/**
	 * Direct-Operate binary command
	 */
	int directOperateBinary(PyObject[] value, String[] address) throws Exception;

	/**
	 * Select-Operate binary command
	 */
	int selectOperateBinary(PyObject[] value, String[] address) throws Exception;
}
