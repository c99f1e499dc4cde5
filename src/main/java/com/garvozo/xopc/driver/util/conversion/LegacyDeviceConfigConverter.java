package com.garvozo.xopc.driver.util.conversion;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import java.util.List;

import org.apache.log4j.Logger;

import simpleorm.dataset.SQuery;

/**
 * Used to convert legacy device configurations. Queries the database using the old persistent records and creates
 * new {@link DeviceSettingsRecord}s from them. If {@link #getRecordMeta()} returns null, no driver specific
 * settings records are created.
 *
 * @param <T> the record type for driver specific settings. Must extend {@link PersistentRecord}.
 */
public abstract class LegacyDeviceConfigConverter<T extends PersistentRecord> {

    private final LoggerEx log = new LoggerEx(Logger.getLogger(getClass()));

    private final GatewayContext context;

    public LegacyDeviceConfigConverter(final GatewayContext context) {
        this.context = context;
    }

    /**
     * Do the actual conversion of old-style records to the new ones.
     */
    public void convert() {
        // Stays null if opening the session fails, so catch and finally skip rollback and close.
        PersistenceSession session = null;

        try {
            RecordMeta<T> recordMeta = getRecordMeta();
            if (recordMeta != null) {
                // Runs before the session opens, so the driver-specific table exists before
                // createNew is called for it.
                context.getSchemaUpdater().updatePersistentRecords(recordMeta);
            }
            session = context.getPersistenceInterface().getSession();

            // Only this driver's unconverted devices. After a successful commit a rerun finds
            // nothing. After a failure every device is retried.
            SQuery<DeviceRecord> query = new SQuery<>(DeviceRecord.META)
                    .eq(DeviceRecord.DriverClassName, getDriverClassName())
                    .eq(DeviceRecord.Converted, false);

            List<DeviceRecord> deviceRecords = session.query(query);

            for (DeviceRecord deviceRecord : deviceRecords) {
                SQuery<DriverPropertyRecord> propertyRecordsQuery = new SQuery<>(DriverPropertyRecord.META)
                        .eq(DriverPropertyRecord.DeviceId, deviceRecord.getId())
                        .eq(DriverPropertyRecord.Converted, false);
                List<DriverPropertyRecord> propertyRecords = session.query(propertyRecordsQuery);

                String deviceName = deviceRecord.getName();

                // Create the new records in memory, in the same session
                createNewRecords(session, deviceRecord, propertyRecords);

                // Then set everything to converted
                markOldRecordsConverted(session, deviceRecord, propertyRecords);

                getLog().infof("Successfully converted legacy configuration for device '%s' to new configuration.", deviceName);
            }

            // Only commit the transaction after everything has completed, if anything fails all changes are rolled-back
            session.commit();
        } catch (Throwable t) {
            // Rolls back every device in this run, not only the one that failed. The error is
            // logged and not rethrown, so callers of convert() do not see it.
            if (session != null) {
                session.rollback();
            }
            getLog().errorf("Error during conversion.", t);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * For each device record found, create a set of new records starting with a {@link DeviceSettingsRecord}.
     * This method does not commit the records to the database.
     *
     * @param session the on-going {@link PersistenceSession}.
     * @param deviceRecord the device record we are converting.
     * @param driverPropertyRecords list of all the old-style properties for this device.
     * @throws Exception if anything bad happens during creation of new records.
     */
    private void createNewRecords(final PersistenceSession session,
                                  final DeviceRecord deviceRecord,
                                  final List<DriverPropertyRecord> driverPropertyRecords) throws Exception {
        // Any failure is logged with the device name and rethrown wrapped, so it is logged again
        // in convert().
        try {
            // Create a new DeviceSettingsRecord using the old DeviceRecord.
            DeviceSettingsRecord deviceSettings = (DeviceSettingsRecord) context.getPersistenceInterface()
                    .createNew(DeviceSettingsRecord.META, session.getDataSet());
            deviceSettings.setName(deviceRecord.getName());
            deviceSettings.setType(getDriverTypeId());
            deviceSettings.setEnabled(deviceRecord.isEnabled());

            // Create driver specific records in memory for this device. Associate them with the DeviceSettingsRecord.
            if (getRecordMeta() != null) {
                // Unchecked cast. It holds only if createNew returns an instance of T for
                // getRecordMeta(). getRecordMeta() is called again here and must return the same
                // meta as the null check above.
                T driverSettings = (T) context.getPersistenceInterface()
                        .createNew(getRecordMeta(), session.getDataSet());
                // Links the new driver settings to the new device settings before any property is
                // applied.
                driverSettings.setReference(getReferenceField(), deviceSettings);

                // Use convertLegacyProperty() to convert each old property into the new driver-specific property settings.
                for (DriverPropertyRecord propertyRecord : driverPropertyRecords) {
                    // Every unconverted property of the device is passed in query order. The
                    // implementation decides what to do with unknown keys.
                    convertLegacyProperty(propertyRecord, driverSettings);
                }
            }
        } catch (Throwable t) {
            getLog().errorf("Error creating new records for '%s'.", deviceRecord.getName(), t);
            throw new Exception(t);
        }
    }

    /**
     * Mark the old device records as converted. This will happen in the same session so if there is an error the transaction
     * will be rolled back.
     *
     * @param session the on-going {@link PersistenceSession}.
     * @param deviceRecord the device record we are converting.
     * @param propertyRecords list of all the old-style properties.
     * @throws Exception if anything bad happens during marking of records.
     */
    private void markOldRecordsConverted(final PersistenceSession session,
                                         final DeviceRecord deviceRecord,
                                         final List<DriverPropertyRecord> propertyRecords) throws Exception {
        try {
            // Only changes the in-memory records. They are persisted only if convert() reaches
            // commit.
            deviceRecord.setConverted(true);
            for (DriverPropertyRecord propertyRecord : propertyRecords) {
                propertyRecord.setConverted(true);
            }
        } catch (Throwable t) {
            getLog().errorf("Error marking old records as converted.", t);
            throw new Exception(t);
        }
    }

    protected LoggerEx getLog() {
        return log;
    }

    /**
     * Must equal the DriverClassName stored in legacy rows, because matching is by exact equality.
     */
    public abstract String getDriverClassName();

    protected abstract String getDriverTypeId();

    protected abstract void convertLegacyProperty(DriverPropertyRecord driverPropertyRecord,
                                                  T driverSettingsRecord);

    /**
     * Returning null skips the schema update and the driver-specific record. The device's
     * properties are then not converted, but they are still marked converted.
     */
    protected abstract RecordMeta<T> getRecordMeta();

    /**
     * Field on T that points to DeviceSettingsRecord. It is used to attach each new driver record
     * to its device.
     */
    protected abstract ReferenceField<DeviceSettingsRecord> getReferenceField();
}
