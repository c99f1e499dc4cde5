/*
 * Declares the stored settings row for one DNP3 driver device, keyed by the id of its linked
 * device settings record. The static fields declare each column with its flags against the shared
 * META. The static block then sets column defaults and hides two fields from the generated form.
 * Three Category objects group the visible fields under Main, Advanced and DefaultValueTypes keys.
 * Instance getters read the current row, with the enum columns converted either to an ordinal or
 * to a Dnp3ValueType. The address map is the only column with a setter.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.drivers.dnp3.util.Dnp3ValueType;
import com.garvozo.xopc.drivers.dnp3.util.ImplementationLevel;

import simpleorm.dataset.SFieldFlags;

public class Dnp3DriverSettings extends PersistentRecord {

    /**
     * Evaluates to 16,777,216 and is passed as the column size of ADDRESS_MAP only.
     */
    private final static int ADDRESS_SIZE = 1048576 * 16; // 16 MB

    /**
     * Every field below is built against this META, which ties them to this record class and its
     * "Dnp3DriverSettings" name.
     */
    public static final RecordMeta<Dnp3DriverSettings> META = new RecordMeta<>(
        Dnp3DriverSettings.class,
        "Dnp3DriverSettings"
    );

    /**
     * The primary key is also the reference key, so each device settings record has at most one
     * row here.
     */
    public static final LongField DEVICE_SETTINGS_ID =
        new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Linked through DEVICE_SETTINGS_ID rather than a separate column.
     */
    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    /**
     * Mandatory, but the static default of "" lets a new row be saved before any map is set.
     */
    public static final StringField ADDRESS_MAP = new StringField(META, "AddressMap", ADDRESS_SIZE, SFieldFlags.SMANDATORY);

    /**
     * Mandatory with no default in the static block, so a hostname must be supplied.
     */
    public static final StringField HOSTNAME = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);
    public static final IntField PORT = new IntField(META, "Port", SFieldFlags.SMANDATORY);
    /**
     * The only optional column, defaulting to "".
     */
    public static final StringField LOCAL_ADDRESS = new StringField(META, "LocalAddress");

    public static final IntField SOURCE_ADDRESS = new IntField(META, "SourceAddress", SFieldFlags.SMANDATORY);
    public static final IntField DESTINATION_ADDRESS = new IntField(META, "DestinationAddress",
        SFieldFlags.SMANDATORY);

    /**
     * Stored as an int in milliseconds, judging by the one-hour default of 60 * 60 * 1000.
     */
    public static final IntField INTEGRITY_POLL_INTERVAL =
        new IntField(META, "IntegrityPollInterval", SFieldFlags.SMANDATORY);
    public static final BooleanField DIRECT_OPERATE_ENABLED =
        new BooleanField(META, "DirectOperateEnabled", SFieldFlags.SMANDATORY);
    public static final BooleanField UNSOLICITED_MESSAGES_ENABLED =
        new BooleanField(META, "UnsolicitedMessagesEnabled", SFieldFlags.SMANDATORY);

    public static final IntField MAX_MESSAGE_FRAGMENT_SIZE =
        new IntField(META, "MaxMessageFragmentSize", SFieldFlags.SMANDATORY);
    /**
     * Unlike the other numeric settings this is a long column, with a default of 5000L.
     */
    public static final LongField TIMEOUT = new LongField(META, "Timeout", SFieldFlags.SMANDATORY);
    public static final IntField RETRIES = new IntField(META, "Retries", SFieldFlags.SMANDATORY);
    public static final BooleanField TIME_SYNCHRONIZATION_ENABLED =
        new BooleanField(META, "TimeSynchronizationEnabled", SFieldFlags.SMANDATORY);
    /**
     * Stored by enum constant, but its getter hands callers the constant's ordinal.
     */
    public static final EnumField<ImplementationLevel> OUTSTATION_CONFORMANCE_DEFAULT =
            new EnumField<>(META, "OutstationConformanceDefault", ImplementationLevel.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Analog> ANALOG_INPUT_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "AnalogInputDefaultValueType", Dnp3ValueType.Analog.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Analog> ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "AnalogInputFrozenDefaultValueType", Dnp3ValueType.Analog.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Analog> ANALOG_OUTPUT_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "AnalogOutputDefaultValueType", Dnp3ValueType.Analog.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Counter> COUNTER_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "CounterDefaultValueType", Dnp3ValueType.Counter.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Counter> COUNTER_FROZEN_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "CounterFrozenDefaultValueType", Dnp3ValueType.Counter.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Binary> BINARY_INPUT_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "BinaryInputDefaultValueType", Dnp3ValueType.Binary.class, SFieldFlags.SMANDATORY);
    public static final EnumField<Dnp3ValueType.Binary> DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE =
        new EnumField<>(
            META,
            "DoubleBitBinaryInputDefaultValueType",
            Dnp3ValueType.Binary.class,
            SFieldFlags.SMANDATORY
        );
    public static final EnumField<Dnp3ValueType.Binary> BINARY_OUTPUT_DEFAULT_VALUE_TYPE =
        new EnumField<>(META, "BinaryOutputDefaultValueType", Dnp3ValueType.Binary.class, SFieldFlags.SMANDATORY);

    /**
     * Category key with sort value 1001; DEVICE_SETTINGS and ADDRESS_MAP belong to no category.
     */
    static final Category Main = new Category("Dnp3DriverSettings.Category.Main", 1001).include(
        HOSTNAME,
        PORT,
        LOCAL_ADDRESS,
        SOURCE_ADDRESS,
        DESTINATION_ADDRESS,
        INTEGRITY_POLL_INTERVAL,
        DIRECT_OPERATE_ENABLED,
        UNSOLICITED_MESSAGES_ENABLED
    );

    /**
     * Same grouping with sort value 1002 and an extra true argument, also passed to
     * DefaultValueTypes.
     */
    static final Category Advanced = new Category("Dnp3DriverSettings.Category.Advanced", 1002, true).include(
        MAX_MESSAGE_FRAGMENT_SIZE,
        TIMEOUT,
        RETRIES,
        TIME_SYNCHRONIZATION_ENABLED,
        OUTSTATION_CONFORMANCE_DEFAULT
    );

    static final Category DefaultValueTypes = new Category("Dnp3DriverSettings.Category.DefaultValueTypes", 1003, true).include(
            ANALOG_INPUT_DEFAULT_VALUE_TYPE,
            ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE,
            ANALOG_OUTPUT_DEFAULT_VALUE_TYPE,
            COUNTER_DEFAULT_VALUE_TYPE,
            COUNTER_FROZEN_DEFAULT_VALUE_TYPE,
            BINARY_INPUT_DEFAULT_VALUE_TYPE,
            DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE,
            BINARY_OUTPUT_DEFAULT_VALUE_TYPE
    );

    static {
        // The static block runs once at class load, so these defaults apply to every record built
        // afterwards.
        ADDRESS_MAP.setDefault("");

        // Port 20000, source 3 and destination 4 are the starting values for a new device.
        PORT.setDefault(20000);
        LOCAL_ADDRESS.setDefault("");
        SOURCE_ADDRESS.setDefault(3);
        DESTINATION_ADDRESS.setDefault(4);

        DIRECT_OPERATE_ENABLED.setDefault(true);
        UNSOLICITED_MESSAGES_ENABLED.setDefault(false);
        // 60 * 60 * 1000 = 3,600,000.
        INTEGRITY_POLL_INTERVAL.setDefault(60 * 60 * 1000); // One hour

        // 249 is a default only; no range is enforced in this code.
        MAX_MESSAGE_FRAGMENT_SIZE.setDefault(249);
        TIMEOUT.setDefault(5000L);
        // Zero retries means a timed-out request is not reattempted by default.
        RETRIES.setDefault(0);
        TIME_SYNCHRONIZATION_ENABLED.setDefault(true);

        // Both fields are managed outside the form: the reference is filled from the parent record
        // and the map through setAddressMap.
        DEVICE_SETTINGS.getFormMeta().setVisible(false);
        ADDRESS_MAP.getFormMeta().setVisible(false);

        // Analog and counter defaults are INTEGER; all three binary defaults are WITH_FLAGS.
        ANALOG_INPUT_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Analog.INTEGER);
        ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Analog.INTEGER);
        ANALOG_OUTPUT_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Analog.INTEGER);
        COUNTER_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Counter.INTEGER);
        COUNTER_FROZEN_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Counter.INTEGER);
        BINARY_INPUT_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Binary.WITH_FLAGS);
        DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Binary.WITH_FLAGS);
        BINARY_OUTPUT_DEFAULT_VALUE_TYPE.setDefault(Dnp3ValueType.Binary.WITH_FLAGS);

        // Default is FOUR, which the getter returns as its ordinal.
        OUTSTATION_CONFORMANCE_DEFAULT.setDefault(ImplementationLevel.FOUR);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname() {
        return this.getString(HOSTNAME);
    }

    public int getPort() {
        return this.getInt(PORT);
    }

    public String getLocalAddress() {
        return this.getString(LOCAL_ADDRESS);
    }

    public int getSourceAddress() {
        return this.getInt(SOURCE_ADDRESS);
    }

    public int getDestinationAddress() {
        return this.getInt(DESTINATION_ADDRESS);
    }

    public boolean isDirectOperateEnabled() {
        return this.getBoolean(DIRECT_OPERATE_ENABLED);
    }

    public boolean isUnsolicitedMessagesEnabled() {
        return this.getBoolean(UNSOLICITED_MESSAGES_ENABLED);
    }

    public int getIntegrityPollInterval() {
        return this.getInt(INTEGRITY_POLL_INTERVAL);
    }

    public int getMaxMessageFragmentSize() {
        return this.getInt(MAX_MESSAGE_FRAGMENT_SIZE);
    }

    public long getTimeout() {
        return this.getLong(TIMEOUT);
    }

    public int getRetries() {
        return this.getInt(RETRIES);
    }

    public boolean isTimeSynchronizationEnabled() {
        return this.getBoolean(TIME_SYNCHRONIZATION_ENABLED);
    }

    /**
     * Returns the raw map text, "" until something sets it.
     */
    public String getAddressMap() {
        return this.getString(ADDRESS_MAP);
    }

    public void setAddressMap(String map) {
        this.setString(ADDRESS_MAP, map);
    }

    public int getOutstationConformanceDefault() {
        // The value depends on the declaration order of ImplementationLevel, so reordering its
        // constants changes what callers receive for the same stored setting.
        return this.getEnum(OUTSTATION_CONFORMANCE_DEFAULT).ordinal();
    }

    public Dnp3ValueType getAnalogInputDefaultType() {
        // This and the other default-type getters return the Dnp3ValueType that the stored enum
        // constant carries via getType.
        return this.getEnum(ANALOG_INPUT_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getAnalogInputFrozenDefaultType() {
        return this.getEnum(ANALOG_INPUT_FROZEN_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getAnalogOutputDefaultType() {
        return this.getEnum(ANALOG_OUTPUT_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getCounterDefaultType() {
        return this.getEnum(COUNTER_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getCounterFrozenDefaultType() {
        return this.getEnum(COUNTER_FROZEN_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getBinaryInputDefaultType() {
        return this.getEnum(BINARY_INPUT_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getDoubleBitBinaryInputDefaultType() {
        return this.getEnum(DOUBLE_BIT_BINARY_INPUT_DEFAULT_VALUE_TYPE).getType();
    }

    public Dnp3ValueType getBinaryOutputDefaultType() {
        return this.getEnum(BINARY_OUTPUT_DEFAULT_VALUE_TYPE).getType();
    }
}
