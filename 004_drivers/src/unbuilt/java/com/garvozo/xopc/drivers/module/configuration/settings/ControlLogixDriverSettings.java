/*
 * Holds one ControlLogix device's saved settings as a record row, in the same shape as the
 * CompactLogix record plus a stored slot number. Static field objects bind the table's columns,
 * two categories group them on the settings form, and the static block sets defaults and
 * validators once at class load. Accessors pass these shared field objects to the inherited typed
 * get and set calls, and LogixDriverSettings lets callers read both Logix records through one
 * type.
 */
package com.garvozo.xopc.drivers.module.configuration.settings;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import java.io.Serializable;

import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.apache.wicket.validation.validator.RangeValidator;

import simpleorm.dataset.SFieldFlags;

public class ControlLogixDriverSettings extends PersistentRecord implements LogixDriverSettings {

    public static final RecordMeta<ControlLogixDriverSettings> META =
        new RecordMeta<>(ControlLogixDriverSettings.class, "ControlLogixDriverSettings");

    /**
     * This is the primary key and the key column of the reference below, so a row's id is the id
     * of its device-settings row and each device has at most one row here.
     */
    public static final LongField DeviceSettingsId =
        new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DeviceSettings =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DeviceSettingsId);

    public static final StringField Hostname =
        new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final StringField LocalAddress = new StringField(META, "LocalAddress");

    public static final IntField Timeout =
        new IntField(META, "Timeout", SFieldFlags.SMANDATORY);

    /**
     * Unlike Timeout and ConcurrentRequests, this column carries no mandatory flag, and the static
     * block gives it 0 by default.
     */
    public static final IntField SlotNumber =
        new IntField(META, "SlotNumber");

    public static final StringField Path = new StringField(META, "Path");


    public static final IntField ConcurrentRequests =
        new IntField(META, "ConcurrentRequests", SFieldFlags.SMANDATORY);

    public static final BooleanField DisableAutomaticBrowse = new BooleanField(META, "DisableAutomaticBrowse");
    public static final BooleanField ShowStringArrays = new BooleanField(META, "ShowStringArrays");
    /**
     * The value is stored under the column name PollRate; the Java name is used only in code.
     */
    public static final IntField STATUS_POLL_RATE =
            new IntField(META, "PollRate", SFieldFlags.SMANDATORY);

    public static final Category Connectivity = new Category("ControlLogixDriverSettings.Category.Connectivity", 1001)
        .include(Hostname, LocalAddress, Timeout, SlotNumber, Path, ConcurrentRequests);

    public static final Category Advanced = new Category("ControlLogixDriverSettings.Category.Advanced", 1002, true)
        .include(DisableAutomaticBrowse, ShowStringArrays, STATUS_POLL_RATE);


    static {
        // Static initializers run in textual order, so all fields above exist here; hiding the
        // reference keeps the device link off the settings form.
        DeviceSettings.getFormMeta().setVisible(false);

        LocalAddress.setDefault("");

        Timeout.setDefault(2000);

        // An unset slot thus reads as 0, the same value a CompactLogix record always reports.
        SlotNumber.setDefault(0);

        Path.setDefault("");

        ConcurrentRequests.setDefault(2);
        // The bounds are inclusive: 1 and 12 pass, while 0 or 13 is rejected.
        ConcurrentRequests.addValidator(new RangeValidator<>(1, 12));
        STATUS_POLL_RATE.setDefault(1000);

        // The intersection cast makes the lambda serializable, as Wicket requires of validators
        // kept by form components. It rejects 0 or -500 but accepts 1, with no upper limit.
        STATUS_POLL_RATE.addValidator((IValidator<Integer> & Serializable) validatable -> {
            Integer val = validatable.getValue();
            if (val <= 0) {
                // A message key that is resolved to the error text.
                validatable.error(new ValidationError("ControlLogixDriverSettings.PollRate.Error"));
            }
        });

        DisableAutomaticBrowse.setDefault(false);
        ShowStringArrays.setDefault(false);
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

    /**
     * Reads the stored SlotNumber column, which defaults to 0.
     */
    public int getSlotNumber() {
        return getInt(SlotNumber);
    }

    public String getPath() {
        return getString(Path);
    }

    public int getConcurrentRequests() {
        return getInt(ConcurrentRequests);
    }

    public int getStatusPollRate() {
        return getInt(STATUS_POLL_RATE);
    }

    @Override
    public boolean isDisableAutomaticBrowse() {
        return getBoolean(DisableAutomaticBrowse);
    }

    @Override
    public boolean isShowStringArrays() {
        return getBoolean(ShowStringArrays);
    }

    public void setHostname(String hostname) {
        setString(Hostname, hostname);
    }

    public void setLocalAddress(String localAddress) {
        setString(LocalAddress, localAddress);
    }

    public void setTimeout(int timeout) {
        setInt(Timeout, timeout);
    }

    /**
     * Writes the value as given; the static block adds no validator for this field, so any int
     * passes through this method.
     */
    public void setSlotNumber(int slotNumber) {
        setInt(SlotNumber, slotNumber);
    }

    public void setPath(String path) {
        setString(Path, path);
    }

    public void setConcurrentRequests(int concurrentRequests) {
        setInt(ConcurrentRequests, concurrentRequests);
    }

    public void setDisableAutomaticBrowse(boolean disableAutomaticBrowse) {
        setBoolean(DisableAutomaticBrowse, disableAutomaticBrowse);
    }

    public void setShowStringArrays(boolean showStringArrays) {
        setBoolean(ShowStringArrays, showStringArrays);
    }

    public void setStatusPollRate(int rate) {
        setInt(STATUS_POLL_RATE, rate);
    }
}
