package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.model.BaseExtensionPointType
import com.garvozo.ignition.gateway.model.ExtensionPointType

/**
 * Extension point type for registering new device types - including new settings pages and records.
 */
abstract class DeviceType(typeId: String, nameKey: String, descriptionKey: String) :
    BaseExtensionPointType(typeId, nameKey, descriptionKey) {

    abstract fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device

    /**
     * The type-specific settings record for this device type, if any.
     */
    abstract val settingsRecordType: RecordMeta<out PersistentRecord>?

    /**
     * The settings record's foreign key, used for retrieving this device's device settings record.
     */
    abstract val settingsRecordForeignKey: ReferenceField<*>?

    override fun compareTo(other: ExtensionPointType): Int {
        // Orders types by their localized display names, not by type id. A name with no bundle
        // entry becomes "", so such types sort first.
        val thisName = BundleUtil.get().getString(name) ?: ""
        val otherName = BundleUtil.get().getString(other.name) ?: ""

        return thisName.compareTo(otherName)
    }
}
