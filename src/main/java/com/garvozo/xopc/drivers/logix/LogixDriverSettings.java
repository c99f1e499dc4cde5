/*
 * Stores one Logix driver device's connection settings as a record in the gateway's local
 * database, keyed by and linked to a general device settings record. The static field constants
 * register each column with META when the class loads, along with its column name, whether it is
 * mandatory and its default value. The getters read the stored values back through the typed
 * accessors of PersistentRecord.
 */
package com.garvozo.xopc.drivers.logix;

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

public class LogixDriverSettings extends PersistentRecord {

    /**
     * Every field below is built with this META, which binds the columns to this record class
     * under the name LogixDriverSettings.
     */
    public static final RecordMeta<LogixDriverSettings> META = new RecordMeta<>(LogixDriverSettings.class, "LogixDriverSettings");

    /**
     * This primary key is also the column that DEVICE_SETTINGS follows, so there is at most one
     * row per device settings id.
     */
    public static final LongField DEVICE_SETTINGS_ID = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS = new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", new SFieldScalar[]{DEVICE_SETTINGS_ID});

    public static final StringField HOSTNAME = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);
    public static final IntField PORT = new IntField(META, "Port", SFieldFlags.SMANDATORY).setDefault(44818);
    /**
     * Unlike the hostname and port, this column is not marked mandatory and defaults to an empty
     * string.
     */
    public static final StringField LOCAL_ADDRESS = new StringField(META, "LocalAddress").setDefault("");
    
    public static final LongField TIMEOUT = new LongField(META, "Timeout", SFieldFlags.SMANDATORY).setDefault(2000L);
    public static final IntField CONCURRENCY = new IntField(META, "Concurrency", SFieldFlags.SMANDATORY).setDefault(2);
    public static final IntField SLOT_NUMBER = new IntField(META, "SlotNumber", SFieldFlags.SMANDATORY).setDefault(0);
    public static final StringField CONNECTION_PATH = new StringField(META, "ConnectionPath").setDefault("");
    /**
     * The boolean and identity-frequency columns are optional, but each has a default.
     */
    public static final BooleanField AUTO_REBROWSE_ENABLED = new BooleanField(META, "AutomaticRebrowseEnabled").setDefault(true);
    public static final IntField IDENTITY_REQUEST_FREQUENCY = new IntField(META, "IdentityRequestFrequency").setDefault(5000);

    public static final IntField CIP_CONNECTION_SIZE = new IntField(META, "CipConnectionSize", SFieldFlags.SMANDATORY).setDefault(500);
    public static final IntField CIP_CONNECTION_TIMEOUT = new IntField(META, "CipConnectionTimeout", SFieldFlags.SMANDATORY).setDefault(16000);

    public LogixDriverSettings() {}

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname() {
        return getString(HOSTNAME);
    }

    public int getPort() {
        return getInt(PORT);
    }

    public String getLocalAddress() {
        return getString(LOCAL_ADDRESS);
    }

    public long getTimeout() {
        // Timeout is the only LongField, so it is read with getLong, while the other numeric
        // settings use getInt.
        return getLong(TIMEOUT);
    }

    public int getConcurrency() {
        return getInt(CONCURRENCY);
    }

    public int getSlotNumber() {
        return getInt(SLOT_NUMBER);
    }

    public String getConnectionPath() {
        return getString(CONNECTION_PATH);
    }

    public boolean isAutoRebrowseEnabled() {
        // This reads AUTO_REBROWSE_ENABLED, whose column is named AutomaticRebrowseEnabled.
        return getBoolean(AUTO_REBROWSE_ENABLED);
    }

    public int getIdentityRequestFrequency() {
        return getInt(IDENTITY_REQUEST_FREQUENCY);
    }

    public int getCipConnectionSize() {
        return getInt(CIP_CONNECTION_SIZE);
    }

    public int getCipConnectionTimeout() {
        return getInt(CIP_CONNECTION_TIMEOUT);
    }
}
