package com.garvozo.xopc.driver.api.configuration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;
import com.garvozo.xopc.driver.api.configuration.links.LinkEntry;

import java.util.Collections;
import java.util.List;

import simpleorm.dataset.SQuery;

/**
 * A kind of device of the old configuration API: its driver-specific settings record (a record referencing the
 * device's {@link DeviceSettingsRecord}) and how to create its {@link Driver}.
 */
public abstract class DriverType {

    private final String typeId;
    private final String nameKey;
    private final String descriptionKey;

    /**
     * @param typeId         the id of the type, stored in {@link DeviceSettingsRecord}'s type.
     * @param nameKey        the bundle key of the type's name.
     * @param descriptionKey the bundle key of the type's description.
     */
    public DriverType(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
    }

    /**
     * @return the meta of the driver-specific settings record.
     */
    public abstract RecordMeta<? extends PersistentRecord> getSettingsRecordType();

    /**
     * @return the field of the driver-specific settings record that references the {@link DeviceSettingsRecord}.
     */
    public abstract ReferenceField<?> getSettingsRecordForeignKey();

    /**
     * @param driverContext  the context of the new driver.
     * @param deviceSettings the device's settings.
     * @return a new driver for the device.
     */
    public abstract Driver createDriver(DriverContext driverContext, DeviceSettingsRecord deviceSettings);

    /**
     * Find the driver-specific settings record of a device.
     *
     * @param context        the gateway context.
     * @param deviceSettings the device's settings.
     * @param <T>            the type of the driver-specific settings record.
     * @return the record referencing {@code deviceSettings}, or {@code null} if there is none.
     */
    @SuppressWarnings("unchecked")
    public <T extends PersistentRecord> T findProfileSettingsRecord(GatewayContext context,
                                                                    DeviceSettingsRecord deviceSettings) {
        SQuery<? extends PersistentRecord> query = new SQuery<>(getSettingsRecordType())
            .eq(getSettingsRecordForeignKey(), deviceSettings.getId());

        return (T) context.getPersistenceInterface().queryOne(query);
    }

    /**
     * @return the links shown beside the type's devices in the configuration UI; none by default.
     */
    public List<LinkEntry> getLinks() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return String.format("DriverType[%s]", typeId);
    }

}
