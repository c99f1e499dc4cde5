/*
 * Stores one TCP driver settings row per device. Each row is keyed by the id of the device record
 * it references. The static fields define the columns, and the three categories group them into
 * connectivity, message and writing sections, numbered 1001 to 1003. A static block hides the
 * device reference from forms and sets defaults for the optional and timeout fields. The instance
 * methods read and write single columns through the base record's typed accessors.
 */
package com.garvozo.xopc.drivers.common.configuration.settings;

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
import com.garvozo.xopc.drivers.common.meta.properties.MDT;

import simpleorm.dataset.SFieldFlags;

public class TCPDriverSettings extends PersistentRecord {

    /**
     * The table name given here is the name the record is stored under.
     */
    public static final RecordMeta<TCPDriverSettings> META = new RecordMeta<>(TCPDriverSettings.class,
            "TCPDriverSettings");
    /**
     * This single primary key is also the column that the DeviceSettings reference uses, so the
     * settings row shares its id with its device record.
     */
    public static final LongField DeviceSettingsId = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings = new ReferenceField<>(META,
            DeviceSettingsRecord.META, "DeviceSettings", DeviceSettingsId);
    /**
     * Ports and Address are the only strings flagged mandatory, and neither has a default in the
     * static block, so each row must supply them.
     */
    public static final StringField Ports = new StringField(META, "Ports", SFieldFlags.SMANDATORY);
    public static final StringField Address = new StringField(META, "Address", SFieldFlags.SMANDATORY);
    public static final StringField LocalAddress = new StringField(META, "LocalAddress");
    /**
     * The three timeout fields are mandatory. ConnectTimeout and WriteTimeout default to 5000, and
     * InactivityTimeout defaults to 0.
     */
    public static final IntField ConnectTimeout = new IntField(META, "ConnectTimeout", SFieldFlags.SMANDATORY);
    public static final IntField WriteTimeout = new IntField(META, "WriteTimeout", SFieldFlags.SMANDATORY);
    public static final IntField InactivityTimeout = new IntField(META, "InactivityTimeout", SFieldFlags.SMANDATORY);
    /**
     * This enum field's default is PacketBased, set in the static block.
     */
    public static final EnumField<MDT> MessageDelimiterType = new EnumField<>(META, "MessageDelimiterType", MDT.class);
    public static final StringField MessageDelimiter = new StringField(META, "MessageDelimiter");
    public static final IntField FieldCount = new IntField(META, "FieldCount");
    public static final StringField FieldDelimiter = new StringField(META, "FieldDelimiter");
    public static final BooleanField WriteBackEnabled = new BooleanField(META, "WriteBackEnabled");
    public static final StringField WriteBackDelimiter = new StringField(META, "WriteBackDelimiter");
    /**
     * WriteTimeout is not in this category even though it is a timeout; it is listed under Writing
     * with the write-back fields.
     */
    public static final Category Connectivity =
            new Category("TCPDriverSettings.Category.Connectivity", 1001).include(Ports,
                    Address,
                    LocalAddress,
                    ConnectTimeout,
                    InactivityTimeout);
    public static final Category Message = new Category("TCPDriverSettings.Category.Message", 1002).include(MessageDelimiterType,
            MessageDelimiter, FieldCount, FieldDelimiter);
    /**
     * Unlike the other two categories, this one is built with an extra true argument in addition
     * to its name and order.
     */
    public static final Category Writing = new Category("TCPDriverSettings.Category.Writing", 1003, true).include(WriteBackEnabled,
            WriteBackDelimiter, WriteTimeout);

    static {
        // Hides the reference to the owning device record from the generated settings form, while
        // the field stays in the record.
        DeviceSettings.getFormMeta().setVisible(false);
        // LocalAddress and WriteBackDelimiter default to empty strings rather than having no
        // value.
        LocalAddress.setDefault("");
        ConnectTimeout.setDefault(5000);
        InactivityTimeout.setDefault(0);
        // By default, messages are delimited per packet, so MessageDelimiter can stay empty until
        // another type is chosen.
        MessageDelimiterType.setDefault(MDT.PacketBased);
        // FieldCount defaults to 0. FieldDelimiter and MessageDelimiter get no default here.
        FieldCount.setDefault(0);
        WriteBackDelimiter.setDefault("");
        WriteTimeout.setDefault(5000);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getPorts() {
        return getString(Ports);
    }

    public String getAddress() {
        return getString(Address);
    }

    public String getLocalAddress() {
        return getString(LocalAddress);
    }

    public int getConnectTimeout() {
        return getInt(ConnectTimeout);
    }

    public int getInactivityTimeout() {
        return getInt(InactivityTimeout);
    }

    /**
     * Returns the MDT constant stored in the enum column.
     */
    public MDT getMessageDelimiterType() {
        return getEnum(MessageDelimiterType);
    }

    public String getMessageDelimiter() {
        return getString(MessageDelimiter);
    }

    public int getFieldCount() {
        return getInt(FieldCount);
    }

    public String getFieldDelimiter() {
        return getString(FieldDelimiter);
    }

    public boolean isWriteBackEnabled() {
        return getBoolean(WriteBackEnabled);
    }

    public String getWriteBackDelimiter() {
        return getString(WriteBackDelimiter);
    }

    public int getWriteTimeout() {
        return getInt(WriteTimeout);
    }

    /**
     * The setters write through to the column only. No checks are made on the ports or address
     * format here.
     */
    public void setPorts(String ports) {
        setString(Ports, ports);
    }

    public void setAddress(String address) {
        setString(Address, address);
    }

    public void setLocalAddress(String localAddress) {
        setString(LocalAddress, localAddress);
    }

    public void setInactivityTimeout(int inactivityTimeout) {
        setInt(InactivityTimeout, inactivityTimeout);
    }

    public void setMessageDelimiterType(MDT messageDelimiterType) {
        setEnum(MessageDelimiterType, messageDelimiterType);
    }

    public void setMessageDelimiter(String messageDelimiter) {
        setString(MessageDelimiter, messageDelimiter);
    }

    public void setFieldCount(int fieldCount) {
        setInt(FieldCount, fieldCount);
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        setString(FieldDelimiter, fieldDelimiter);
    }

    /**
     * Write-back has a setter but no default in the static block, unlike WriteBackDelimiter.
     */
    public void setWriteBackEnabled(boolean writeBackEnabled) {
        setBoolean(WriteBackEnabled, writeBackEnabled);
    }

    public void setWriteBackDelimiter(String writeBackDelimiter) {
        setString(WriteBackDelimiter, writeBackDelimiter);
    }

}
