/*
 * Maps the legacy device table as a persistent record: static field descriptors registered on META
 * define its columns, and the getters read an instance's values through them.
 * LegacyDeviceConfigConverter selects these rows by DriverClassName with Converted false, copies
 * name and enabled state into new device settings, then flips Converted through setConverted in
 * the same session, so a committed run does not pick the same device again.
 */
package com.garvozo.xopc.driver.util.conversion;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

/**
 * Apart from the Converted flag, which setConverted writes, this class only reads the old device
 * rows.
 */
@Deprecated
public class DeviceRecord extends PersistentRecord {

    /**
     * Every field below registers with this shared metadata; getMeta returns it so the persistence
     * layer maps each instance under the name "Devices".
     */
    public static final RecordMeta<DeviceRecord> META = new RecordMeta<>(DeviceRecord.class, "Devices");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Mandatory and flagged unique, so no two legacy device rows share a name.
     */
    public static final StringField Name = new StringField(
            META,
            "Name",
            SFieldFlags.SMANDATORY).setUnique(true);

    public static final StringField GroupName = new StringField(
            META,
            "GroupName",
            SFieldFlags.SMANDATORY).setDefault("Default Group");

    /**
     * The converter compares this to its getDriverClassName result to choose which devices a given
     * subclass converts.
     */
    public static final StringField DriverClassName = new StringField(
            META,
            "DriverClassName",
            SFieldFlags.SMANDATORY);

    public static final IntField BrowseTimeout = new IntField(
            META,
            "BrowseTimeout",
            SFieldFlags.SMANDATORY).setDefault(30000);

    public static final IntField ReadTimeout = new IntField(
            META,
            "ReadTimeout",
            SFieldFlags.SMANDATORY).setDefault(10000);

    public static final IntField WriteTimeout = new IntField(
            META,
            "WriteTimeout",
            SFieldFlags.SMANDATORY).setDefault(10000);

    public static final BooleanField Enabled = new BooleanField(
            META,
            "Enabled",
            SFieldFlags.SMANDATORY).setDefault(true);

    /**
     * Declared with an empty flag array, unlike the other fields, so it is not mandatory; new rows
     * default to false.
     */
    public static final BooleanField Converted = new BooleanField(
            META,
            "Converted",
            new SFieldFlags[]{}).setDefault(false);
    static {
        // Hides the flag in the field's form metadata; static initialisers run in textual order,
        // so Converted is already assigned here.
        Converted.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    /**
     * Reads the GroupName column; there is no field named Group.
     */
    public String getGroup() {
        return getString(GroupName);
    }

    public String getDriverClassName() {
        return getString(DriverClassName);
    }

    public int getBrowseTimeout() {
        return getInt(BrowseTimeout);
    }

    public int getReadTimeout() {
        return getInt(ReadTimeout);
    }

    public int getWriteTimeout() {
        return getInt(WriteTimeout);
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public void setConverted(boolean converted) {
        setBoolean(Converted, converted);
    }
}
