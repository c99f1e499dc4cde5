package com.garvozo.xopc.drivers.modbus2.configuration.settings;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig.BitRate;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig.DataBits;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig.Handshake;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig.Parity;
import com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig.StopBits;

import simpleorm.dataset.SFieldFlags;

/**
 * The legacy settings record of a Modbus RTU (serial) device, read when migrating. The serial parameters are kept
 * by the names of the {@link com.garvozo.xopc.drivers.modbus2.ModbusRtuConfig} enums.
 */
public class ModbusRtuDriverSettings extends PersistentRecord {

    public static final RecordMeta<ModbusRtuDriverSettings> META = new RecordMeta<>(ModbusRtuDriverSettings.class, "ModbusRtuDriverSettings");

    public static final LongField DeviceSettingsId = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DeviceSettingsId);

    public static final StringField SerialPort = new StringField(META, "SerialPort", SFieldFlags.SMANDATORY);
    public static final EnumField<BitRate> BR = new EnumField<>(META, "BaudRate", BitRate.class);
    public static final EnumField<DataBits> DB = new EnumField<>(META, "DataBits", DataBits.class);
    public static final EnumField<Parity> P = new EnumField<>(META, "Parity", Parity.class);
    public static final EnumField<StopBits> SB = new EnumField<>(META, "StopBits", StopBits.class);
    public static final EnumField<Handshake> H = new EnumField<>(META, "Handshake", Handshake.class);
    public static final BooleanField RS485Mode = new BooleanField(META, "RS485Mode");

    static {
        BR.setDefault(BitRate.BitRate_9600);
        DB.setDefault(DataBits.DataBits_8);
        P.setDefault(Parity.None);
        SB.setDefault(StopBits.StopBits_1);
        H.setDefault(Handshake.None);
        RS485Mode.setDefault(false);
    }

    public static final IntField CommunicationTimeout = new IntField(META, "CommunicationTimeout", SFieldFlags.SMANDATORY);
    public static final IntField MaxHoldingRegistersPerRequest = new IntField(META, "MaxHoldingRegistersPerRequest");
    public static final IntField MaxInputRegistersPerRequest = new IntField(META, "MaxInputRegistersPerRequest");
    public static final IntField MaxCoilsPerRequest = new IntField(META, "MaxCoilsPerRequest");
    public static final IntField MaxDiscreteInputsPerRequest = new IntField(META, "MaxDiscreteInputsPerRequest");
    public static final BooleanField SpanGaps = new BooleanField(META, "SpanGaps");
    public static final BooleanField WriteMultipleRegistersRequestAllowed = new BooleanField(META, "WriteMultipleRegistersRequestAllowed");
    public static final BooleanField ForceMultipleRegisterWritesEnabled = new BooleanField(META, "ForceMultipleRegisterWritesEnabled");
    public static final BooleanField WriteMultipleCoilsRequestAllowed = new BooleanField(META, "WriteMultipleCoilsRequestAllowed");
    public static final BooleanField ReadMultipleRegistersRequestAllowed = new BooleanField(META, "ReadMultipleRegistersRequestAllowed");
    public static final BooleanField ReadMultipleCoilsAllowed = new BooleanField(META, "ReadMultipleCoilsAllowed");
    public static final BooleanField ReadMultipleDiscreteInputsAllowed = new BooleanField(META, "ReadMultipleDiscreteInputsAllowed");
    public static final BooleanField ReconnectAfterConsecutiveTimeouts = new BooleanField(META, "ReconnectAfterConsecutiveTimeouts");
    public static final BooleanField ReverseWordOrder = new BooleanField(META, "ReverseWordOrder");
    public static final BooleanField ZeroBasedAddressing = new BooleanField(META, "ZeroBasedAddressing");
    public static final BooleanField OldZeroBasedAddressing = new BooleanField(META, "OneBasedAddressing");
    public static final IntField MaxRetryCount = new IntField(META, "MaxRetryCount");
    public static final BooleanField ReverseStringByteOrder = new BooleanField(META, "ReverseStringByteOrder");
    public static final BooleanField RightJustifyStrings = new BooleanField(META, "RightJustifyStrings");
    public static final BooleanField ReadRawStrings = new BooleanField(META, "ReadRawStrings");
    public static final StringField AddressMap = new StringField(META, "AddressMap");

    static {
        CommunicationTimeout.setDefault(2000);
        MaxHoldingRegistersPerRequest.setDefault(125);
        MaxInputRegistersPerRequest.setDefault(125);
        MaxCoilsPerRequest.setDefault(2000);
        MaxDiscreteInputsPerRequest.setDefault(2000);
        SpanGaps.setDefault(true);
        WriteMultipleRegistersRequestAllowed.setDefault(true);
        ForceMultipleRegisterWritesEnabled.setDefault(false);
        WriteMultipleCoilsRequestAllowed.setDefault(true);
        ReadMultipleRegistersRequestAllowed.setDefault(true);
        ReadMultipleCoilsAllowed.setDefault(true);
        ReadMultipleDiscreteInputsAllowed.setDefault(true);
        ReconnectAfterConsecutiveTimeouts.setDefault(true);
        ReverseWordOrder.setDefault(false);
        ZeroBasedAddressing.setDefault(false);
        OldZeroBasedAddressing.setDefault(false);
        MaxRetryCount.setDefault(1);
        ReverseStringByteOrder.setDefault(false);
        RightJustifyStrings.setDefault(false);
        ReadRawStrings.setDefault(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getAddressMap() {
        return getString(AddressMap);
    }
}
