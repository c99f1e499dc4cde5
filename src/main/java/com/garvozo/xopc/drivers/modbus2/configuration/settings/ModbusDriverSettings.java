package com.garvozo.xopc.drivers.modbus2.configuration.settings;

/**
 * The settings every Modbus driver reads, whatever its transport.
 */
public interface ModbusDriverSettings {

    int getCommunicationTimeout();

    int getMaxCoilsPerRequest();

    int getMaxHoldingRegistersPerRequest();

    int getMaxHoldingRegistersPerWriteRequest();

    int getMaxInputRegistersPerRequest();

    int getMaxDiscreteInputsPerRequest();

    int getMaxRetryCount();

    boolean isReverseWordOrder();

    boolean isZeroBasedAddressing();

    boolean isSpanGaps();

    boolean isWriteMultipleRegistersRequestAllowed();

    boolean isWriteMultipleCoilsRequestAllowed();

    boolean isForceMultipleRegisterWritesEnabled();

    boolean isReadMultipleRegistersRequestAllowed();

    boolean isReadMultipleCoilsAllowed();

    boolean isReadMultipleDiscreteInputsAllowed();

    boolean isReconnectAfterConsecutiveTimeouts();

    boolean isReverseStringByteOrder();

    boolean isReadRawStrings();

    boolean isRightJustifyStrings();
}
