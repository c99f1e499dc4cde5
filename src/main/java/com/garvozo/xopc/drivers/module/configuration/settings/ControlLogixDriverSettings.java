/*
 * Holds the stored settings of one ControlLogix device as a record whose columns are the static
 * fields below, each bound to META and given defaults in static blocks. It carries the same
 * columns as the CompactLogix record plus a stored SlotNumber. Each getter and setter passes the
 * matching static field to the inherited typed accessors. The class implements LogixDriverConfig,
 * so the slot number reported through that interface comes from the SlotNumber column.
 */
package com.garvozo.xopc.drivers.module.configuration.settings;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.drivers.allenbradley.config.LogixDriverConfig;

import simpleorm.dataset.SFieldFlags;

public class ControlLogixDriverSettings extends PersistentRecord implements LogixDriverConfig {
    /**
     * Must stay above the field declarations, since static initialization runs top to bottom and
     * each field constructor is handed META.
     */
    public static final RecordMeta<ControlLogixDriverSettings> META =
            new RecordMeta<>(ControlLogixDriverSettings.class, "ControlLogixDriverSettings");

    /**
     * Serves as both the primary key and the key column of the DeviceSettings reference, which
     * limits this table to one row per referenced device settings record.
     */
    public static final LongField DeviceSettingsId =
            new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings =
            new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DeviceSettingsId);

    public static final StringField Hostname =
            new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final StringField LocalAddress =
            new StringField(META, "LocalAddress");
    static {
        LocalAddress.setDefault("");
    }

    public static final IntField Timeout =
            new IntField(META, "Timeout", SFieldFlags.SMANDATORY);
    static {
        Timeout.setDefault(2000);
    }

    /**
     * Optional column with default 0. Unlike Timeout and ConcurrentRequests, it is not flagged
     * mandatory, so a record that never had setSlotNumber called reports the default slot 0.
     */
    public static final IntField SlotNumber =
            new IntField(META, "SlotNumber");
    static {
        SlotNumber.setDefault(0);
    }

    public static final StringField Path =
            new StringField(META, "Path");
    static {
        Path.setDefault("");
    }

    /**
     * Default 2. This column, Hostname, Timeout and PollRate are the ones carrying the mandatory
     * flag.
     */
    public static final IntField ConcurrentRequests =
            new IntField(META, "ConcurrentRequests", SFieldFlags.SMANDATORY);
    static {
        ConcurrentRequests.setDefault(2);
    }

    public static final BooleanField DisableAutomaticBrowse =
            new BooleanField(META, "DisableAutomaticBrowse");
    static{
        DisableAutomaticBrowse.setDefault(false);
    }

    public static final BooleanField ShowStringArrays =
            new BooleanField(META, "ShowStringArrays");
    static {
        ShowStringArrays.setDefault(false);
    }

    /**
     * The field name and the stored column name differ: the column is PollRate, with default 1000.
     */
    public static final IntField STATUS_POLL_RATE =
            new IntField(META, "PollRate", SFieldFlags.SMANDATORY);
    static {
        STATUS_POLL_RATE.setDefault(1000);
    }

    /**
     * Every instance returns the same static META, which ties it to the ControlLogixDriverSettings
     * table.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname()
    { return getString(Hostname); }

    public String getLocalAddress()
    { return getString(LocalAddress); }

    public int getTimeout()
    { return getInt(Timeout); }

    public int getSlotNumber()
    { return getInt(SlotNumber); }

    public String getPath()
    { return getString(Path); }

    public int getConcurrentRequests()
    { return getInt(ConcurrentRequests); }
    
    public int getStatusPollRate() {return getInt(STATUS_POLL_RATE);}

    public boolean isDisableAutomaticBrowse() { return  getBoolean(DisableAutomaticBrowse);}

    public boolean isShowStringArrays(){return getBoolean(ShowStringArrays);}


    /**
     * Setters hand the value straight to the inherited setString, setInt or setBoolean, with no
     * range or null checks in this class, so a negative timeout or zero concurrent requests passes
     * through unchanged.
     */
    public void setHostname(String hostname)
    { setString(Hostname, hostname); }

    public void setLocalAddress(String localAddress)
    { setString(LocalAddress, localAddress); }

    public void setTimeout(int timeout)
    { setInt(Timeout, timeout); }

    public void setSlotNumber(int slotNumber)
    { setInt(SlotNumber, slotNumber); }

    public void setPath(String path)
    { setString(Path, path); }

    public void setConcurrentRequests(int concurrentRequests)
    { setInt(ConcurrentRequests, concurrentRequests); }

    public void setDisableAutomaticBrowse(boolean disableAutomaticBrowse)
    {setBoolean(DisableAutomaticBrowse, disableAutomaticBrowse);}

    public void setShowStringArrays(boolean showStringArrays)
    {setBoolean(ShowStringArrays, showStringArrays);}

    public void setStatusPollRate(int rate) {setInt(STATUS_POLL_RATE, rate);}
}
