/*
 * Persistent record holding the settings every configured device shares: a generated id, a
 * mandatory unique name, a mandatory hidden type, a description defaulting to empty and an enabled
 * flag defaulting to true. The companion declares each field descriptor against META, and the
 * typed properties below read and write the record through those descriptors.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField
import com.garvozo.ignition.gateway.localdb.persistence.Category
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.StringField
import kotlin.jvm.JvmField
import simpleorm.dataset.SFieldFlags

open class DeviceSettingsRecord : PersistentRecord() {

    companion object {
        @JvmField
        val META: RecordMeta<DeviceSettingsRecord> = RecordMeta<DeviceSettingsRecord>(DeviceSettingsRecord::class.java, "DeviceSettings")

        @JvmField
        val ID: IdentityField = IdentityField(META)

        @JvmField
        val NAME = StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .apply {
                // No two device records may share a name.
                setUnique(true)
            }

        @JvmField
        val TYPE = StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .apply {
                // Kept off the settings form, so it is only changed through the type property.
                formMeta.isVisible = false
            }

        @JvmField
        val DESCRIPTION = StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
            .apply {
                setDefault("")
            }

        @JvmField
        val ENABLED = BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE)
            .apply {
                setDefault(true)
            }

        /**
         * Groups name, description and enabled for display. ID and TYPE are not included.
         */
        @JvmField
        val GENERAL_CATEGORY: Category = Category("DeviceSettingsRecord.Category.General", 1000)
            .include(NAME, DESCRIPTION, ENABLED)

    }

    override fun getMeta(): RecordMeta<*> = META

    val id: Long
        get() = getLong(ID)

    var type: String
        get() = getString(TYPE)
        set(value) = setString(TYPE, value)

    var name: String
        get() = getString(NAME)
        set(value) = setString(NAME, value)

    /**
     * Nullable here, even though the field defaults to an empty string.
     */
    var description: String?
        get() = getString(DESCRIPTION)
        set(value) = setString(DESCRIPTION, value)

    var enabled: Boolean
        get() = getBoolean(ENABLED)
        set(value) = setBoolean(ENABLED, value)
}
