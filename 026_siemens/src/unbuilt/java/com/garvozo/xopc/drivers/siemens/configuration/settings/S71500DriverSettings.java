/*
 * Holds one device's connection settings as a persistent record with the same columns and defaults
 * as the S7-1200 record, and exposes them through the S7DriverSettings getters. The static field
 * constants define the columns against META, and the static block sets defaults after they exist.
 * Each getter returns one column through the base record's typed accessors, keyed by the matching
 * field constant.
 */
package com.garvozo.xopc.drivers.siemens.configuration.settings;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

public class S71500DriverSettings extends PersistentRecord implements S7DriverSettings {
    public static final RecordMeta<S71500DriverSettings> META = new RecordMeta<>(S71500DriverSettings.class,
            "S71500DriverSettings");

    /**
     * Primary key and sole column of the reference below, so the key value is the id of the device
     * settings row this record belongs to.
     */
    public static final LongField DeviceSettingsId = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings =
            new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", new SFieldScalar[]{DeviceSettingsId});

    /**
     * Mandatory with no default, so every record needs an explicit hostname.
     */
    public static final StringField Hostname = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);
    public static final StringField LocalAddress = new StringField(META, "LocalAddress");
    public static final IntField Timeout = new IntField(META, "Timeout", SFieldFlags.SMANDATORY);
    public static final IntField Port = new IntField(META, "Port", SFieldFlags.SMANDATORY);
    public static final IntField PDUSize = new IntField(META, "PDUSize", SFieldFlags.SMANDATORY);
    public static final IntField RackNumber = new IntField(META, "RackNumber", SFieldFlags.SMANDATORY);
    public static final IntField CPUSlotNumber = new IntField(META, "CPUSlotNumber", SFieldFlags.SMANDATORY);
    public static final BooleanField ReconnectAfterConsecutiveTimeouts = new BooleanField(META,
            "ReconnectAfterConsecutiveTimeouts");

    static {
        // Defaults are set here rather than at declaration, and only after all fields exist: Java
        // runs static initializers in textual order, so this block must follow the declarations.
        LocalAddress.setDefault("");
        Timeout.setDefault(2000);
        Port.setDefault(102);
        PDUSize.setDefault(240);
        RackNumber.setDefault(0);
        // The slot defaults to 1, the same as the S7-1200 record and unlike the S7-300 record's 2.
        CPUSlotNumber.setDefault(1);
        ReconnectAfterConsecutiveTimeouts.setDefault(true);
    }


    @Override
    public RecordMeta<?> getMeta() {
        // Returns the shared table definition so the base record reads this instance against the
        // columns declared above.
        return META;
    }

    @Override
    public String getHostname() {
        return getString(Hostname);
    }

    @Override
    public String getLocalAddress() {
        return getString(LocalAddress);
    }

    @Override
    public int getTimeout() {
        return getInt(Timeout);
    }

    @Override
    public int getPort() {
        return getInt(Port);
    }

    @Override
    public int getPDUSize() {
        return getInt(PDUSize);
    }

    @Override
    public int getRackNumber() {
        return getInt(RackNumber);
    }

    @Override
    public int getCPUSlotNumber() {
        return getInt(CPUSlotNumber);
    }

    @Override
    public boolean isReconnectAfterConsecutiveTimeouts() {
        return getBoolean(ReconnectAfterConsecutiveTimeouts);
    }
}
