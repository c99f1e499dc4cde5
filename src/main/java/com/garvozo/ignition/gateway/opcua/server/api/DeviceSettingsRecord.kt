/*
 * Defines the persistent record that holds the settings every device has: an identity, name, type,
 * description and enabled flag. The companion object builds the RecordMeta and the field
 * descriptors. It configures each one (uniqueness, validation, defaults, form visibility), and the
 * accessors below read and write through those shared descriptors.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import kotlin.jvm.JvmField
import org.apache.wicket.validation.ValidationError
import simpleorm.dataset.SFieldFlags

/**
 * The [PersistentRecord] holding the settings common to all devices: name, type, description and enabled.
 */
open class DeviceSettingsRecord : PersistentRecord() {

    /**
     * These descriptors are created once per class load and shared by every record instance.
     */
    companion object {

        @JvmField
        val META = RecordMeta(DeviceSettingsRecord::class.java, "DeviceSettings")

        @JvmField
        val ID = IdentityField(META)

        @JvmField
        val NAME = StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).apply {
            // Duplicate names are rejected at the persistence layer, so two devices can never
            // share a name.
            setUnique(true)
            addValidator {
                // A value that is null or not a String becomes null here, and the check below
                // passes it. For example, "Plc[1]" fails because it contains ']', while "Plc-1"
                // passes.
                val value = it.value as? String

                if (value != null && (value.contains('\\') || value.contains(']'))) {
                    it.error(ValidationError("Name must not contain '\\' or ']' characters."))
                }
            }
        }

        @JvmField
        val TYPE = StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).apply {
            // The type is set in code, not by the user, so it is hidden from the edit form.
            formMeta.visible = false
        }

        @JvmField
        val DESCRIPTION = StringField(META, "Description", SFieldFlags.SDESCRIPTIVE).apply {
            default = ""
        }

        @JvmField
        val ENABLED = BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).apply {
            default = true
        }

        /**
         * Groups only NAME, DESCRIPTION and ENABLED in the form section. ID and TYPE are left out
         * of it.
         */
        @JvmField
        val GENERAL_CATEGORY: Category = Category("DeviceSettingsRecord.Category.General", 1000)
            .include(NAME, DESCRIPTION, ENABLED)
    }

    /**
     * Ties every instance to the shared META, so persistence finds the field layout defined above.
     */
    override fun getMeta(): RecordMeta<*> = META

    fun getId(): Long = getLong(ID)

    fun getType(): String = getString(TYPE)
    fun setType(value: String) = setString(TYPE, value)

    fun getName(): String = getString(NAME)
    fun setName(value: String) = setString(NAME, value)

    /**
     * Nullable because DESCRIPTION is not flagged mandatory, even though it defaults to "".
     */
    fun getDescription(): String? = getString(DESCRIPTION)
    fun setDescription(value: String?) = setString(DESCRIPTION, value)

    fun getEnabled(): Boolean = getBoolean(ENABLED)
    fun setEnabled(value: Boolean) = setBoolean(ENABLED, value)
}
