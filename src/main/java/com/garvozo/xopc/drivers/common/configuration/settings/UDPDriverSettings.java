/*
 * Stores one UDP driver settings row per device, keyed by the id of the referenced device record.
 * It follows the same layout as the TCP settings but has no local address or timeouts. In their
 * place it adds a message buffer size and a multicast flag, grouped in a third UDP category.
 * Defaults are set once in the static block, and typed getters and setters read and write single
 * columns.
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

public class UDPDriverSettings extends PersistentRecord {

    public static final RecordMeta<UDPDriverSettings> META = new RecordMeta<>(UDPDriverSettings.class,
            "UDPDriverSettings");
    /**
     * This primary key also serves as the DeviceSettings reference column, so each device has at
     * most one UDP settings row.
     */
    public static final LongField DeviceSettingsId = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings = new ReferenceField<>(META,
            DeviceSettingsRecord.META, "DeviceSettings", DeviceSettingsId);
    /**
     * Ports and Address are mandatory and have no defaults, so every row has to set them.
     */
    public static final StringField Ports = new StringField(META, "Ports", SFieldFlags.SMANDATORY);
    public static final StringField Address = new StringField(META, "Address", SFieldFlags.SMANDATORY);
    public static final EnumField<MDT> MessageDelimiterType = new EnumField<>(META, "MessageDelimiterType", MDT.class);
    public static final StringField MessageDelimiter = new StringField(META, "MessageDelimiter");
    /**
     * Defaults to 4096 in the static block. The setter's parameter is named numBytes.
     */
    public static final IntField MessageBufferSize = new IntField(META, "MessageBufferSize");
    public static final IntField FieldCount = new IntField(META, "FieldCount");
    public static final StringField FieldDelimiter = new StringField(META, "FieldDelimiter");
    /**
     * Defaults to false, so an untouched row has multicast turned off.
     */
    public static final BooleanField Multicast = new BooleanField(META, "Multicast");
    public static final Category Connectivity = new Category("UDPDriverSettings.Category.Connectivity", 1001).include(Ports,
            Address);
    public static final Category Message = new Category("UDPDriverSettings.Category.Message", 1002).include(MessageDelimiterType,
            MessageDelimiter, FieldCount, FieldDelimiter);
    /**
     * This third category is built with an extra true argument, like the Writing category in the
     * TCP settings, and holds only the two UDP-specific fields.
     */
    public static final Category UDP = new Category("UDPDriverSettings.Category.UDP", 1003, true).include(Multicast,
            MessageBufferSize);

    static {
        // Hides the device reference from the settings form while keeping the link in the record.
        DeviceSettings.getFormMeta().setVisible(false);
        // PacketBased is the default delimiter type, as in the TCP settings.
        MessageDelimiterType.setDefault(MDT.PacketBased);
        MessageBufferSize.setDefault(4096);
        // FieldCount defaults to 0. MessageDelimiter and FieldDelimiter are left without defaults.
        FieldCount.setDefault(0);
        Multicast.setDefault(false);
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

    /**
     * Reads the buffer size column, which is 4096 unless a value was set.
     */
    public int getMessageBufferSize() {
        return getInt(MessageBufferSize);
    }

    public boolean isMulticast() {
        return getBoolean(Multicast);
    }

    public void setPorts(String ports) {
        setString(Ports, ports);
    }

    public void setAddress(String address) {
        setString(Address, address);
    }

    public void setMessageDelimiterType(MDT messageDelimiterType) {
        setEnum(MessageDelimiterType, messageDelimiterType);
    }

    /**
     * Writes the buffer size as given. No range check is made here, so zero or negative values
     * reach the column.
     */
    public void setMessageBufferSize(int numBytes) {
        setInt(MessageBufferSize, numBytes);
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
     * Stores the multicast flag directly. Nothing else in this record changes with it.
     */
    public void setMulticast(boolean multicast) {
        setBoolean(Multicast, multicast);
    }

}
