/*
 * Holds the stored settings of one PLC5 device as a record with the same columns and defaults as
 * the MicroLogix and SLC records. It has a hostname, local address, timeout, browse cache timeout,
 * path and two flags, all bound to META through static fields. Each getter and setter passes its
 * static field to the inherited typed accessor. The class does not implement LogixDriverConfig.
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

import simpleorm.dataset.SFieldFlags;

public class PLC5DriverSettings extends PersistentRecord {
    /**
     * Kept above the column fields so META is already set when their constructors run, since
     * static initialization follows source order.
     */
    public static final RecordMeta<PLC5DriverSettings> META =
            new RecordMeta<>(PLC5DriverSettings.class, "PLC5DriverSettings");

    /**
     * Also the key column of the DeviceSettings reference, so one PLC5 row at most can point at a
     * given device settings record.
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
     * Mandatory, with default 240000. Like Timeout, its default is set in a static block that runs
     * right after the field is created.
     */
    public static final IntField BrowseCacheTimeout =
            new IntField(META, "BrowseCacheTimeout", SFieldFlags.SMANDATORY);
    static {
         BrowseCacheTimeout.setDefault(240000);
    }

    /**
     * Path has no default registered in this class, while LocalAddress defaults to an empty
     * string.
     */
    public static final StringField Path =
            new StringField(META, "Path");

    public static final BooleanField DisableProcessorBrowse =
            new BooleanField(META, "DisableProcessorBrowse");
    static {
        DisableProcessorBrowse.setDefault(false);
    }

    public static final BooleanField UseZeroTNSConnections =
            new BooleanField(META, "UseZeroTNSConnections");
    static {
        UseZeroTNSConnections.setDefault(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname() {
        return getString(Hostname);
    }

    public String getLocalAddress() {
        return getString(LocalAddress);
    }

    public int getTimeout() {
        return getInt(Timeout);
    }

    public int getBrowseCacheTimeout() {
        return getInt(BrowseCacheTimeout);
    }

    public String getPath() {
        return getString(Path);
    }

    public boolean isDisableProcessorBrowse() {
        return getBoolean(DisableProcessorBrowse);
    }

    /**
     * The getter is named isUseZeroTnsConnection but reads the same UseZeroTNSConnections column
     * that setUseZeroTnsConnections writes.
     */
    public boolean isUseZeroTnsConnection() { return getBoolean(UseZeroTNSConnections); }

    public void setUseZeroTnsConnections(boolean useZeroTnsConnections) {setBoolean(UseZeroTNSConnections, useZeroTnsConnections);}

    /**
     * None of these setters validates its argument; each value goes unchanged to the inherited
     * setString, setInt or setBoolean.
     */
    public void setHostname(String hostname) {
        setString(Hostname, hostname);
    }

    public void setLocalAddress(String localAddress) {
        setString(LocalAddress, localAddress);
    }

    public void setTimeout(int timeout) {
        setInt(Timeout, timeout);
    }

    public void setBrowseCacheTimeout(int browseCacheTimeout) {
        setInt(BrowseCacheTimeout, browseCacheTimeout);
    }

    public void setPath(String path) {
        setString(Path, path);
    }

    public void setDisableProcessorBrowse(boolean disableProcessorBrowse) {
        setBoolean(DisableProcessorBrowse, disableProcessorBrowse);
    }
}
