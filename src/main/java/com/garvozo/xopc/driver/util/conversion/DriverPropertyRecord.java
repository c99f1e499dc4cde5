/*
 * Maps legacy per-device driver properties as key/value rows, each linked to a DeviceRecord
 * through DeviceId. The converter selects rows whose DeviceId equals a device's id and whose
 * Converted flag is false, passes each to a subclass's convertLegacyProperty, then marks it
 * converted in the same uncommitted session. A value can be read from the string column or the
 * blob column, and PropertyType carries the property's declared type alongside them.
 */
package com.garvozo.xopc.driver.util.conversion;

import com.garvozo.ignition.gateway.localdb.persistence.BlobField;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import simpleorm.dataset.SFieldFlags;

public class DriverPropertyRecord extends PersistentRecord {

    public static final RecordMeta<DriverPropertyRecord> META = new RecordMeta<>(DriverPropertyRecord.class, "DriverProperties");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Raw key holding the owning device's id; the converter filters on this column, not on the
     * Device reference.
     */
    public static final LongField DeviceId = new LongField(
            META,
            "DeviceId",
            SFieldFlags.SMANDATORY);

    /**
     * Binds DeviceId to DeviceRecord.META so a row resolves to its owning device record.
     */
    public static final ReferenceField<DeviceRecord> Device = new ReferenceField<>(
            META,
            DeviceRecord.META,
            "Device",
            DeviceId);

    public static final StringField PropertyKey = new StringField(
            META,
            "PropertyKey",
            SFieldFlags.SMANDATORY);

    /**
     * Declares a length of 1048576 (1024 × 1024), while the other string fields give none.
     */
    public static final StringField PropertyValue = new StringField(
            META,
            "PropertyValue",
            1048576,
            SFieldFlags.SMANDATORY);

    /**
     * Declared without flags, so unlike PropertyValue it is not mandatory.
     */
    public static final BlobField PropertyValueBlob = new BlobField(
            META,
            "PropertyValueBlob");

    public static final EnumField<DriverPropertyType> PropertyType = new EnumField<>(
            META,
            "PropertyType",
            DriverPropertyType.class,
            SFieldFlags.SMANDATORY);

    /**
     * Built without a flags argument, so it is optional; new rows default to false, which the
     * converter's query treats as not yet converted.
     */
    public static final BooleanField Converted = new BooleanField(
            META,
            "Converted")
            .setDefault(false);
    static {
        Converted.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getPropertyKey() {
        return getString(PropertyKey);
    }

    public String getPropertyValue() {
        return getString(PropertyValue);
    }

    public byte[] getPropertyValueBlob() {
        return getBytes(PropertyValueBlob);
    }

    /**
     * getEnum's result is cast back to DriverPropertyType, the enum class the field was declared
     * with.
     */
    public DriverPropertyType getPropertyType() {
        return (DriverPropertyType) getEnum(PropertyType);
    }

    public void setConverted(boolean converted) {
        setBoolean(Converted, converted);
    }
}
