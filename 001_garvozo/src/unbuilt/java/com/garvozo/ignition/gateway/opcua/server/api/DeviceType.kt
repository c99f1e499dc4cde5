/*
 * Extension point base for one kind of device. Subclasses build a Device from its context and
 * common settings, and may name an extra settings record along with the field that references it.
 */
package com.garvozo.ignition.gateway.opcua.server.api

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.model.BaseExtensionPointType
import com.garvozo.ignition.gateway.model.ExtensionPointType

abstract class DeviceType(typeId: String, nameKey: String, descriptionKey: String) :
    BaseExtensionPointType(typeId, nameKey, descriptionKey) {

    abstract fun createDevice(context: DeviceContext, settings: DeviceSettingsRecord): Device

    abstract val settingsRecordType: RecordMeta<out PersistentRecord>?

    abstract val settingsRecordForeignKey: ReferenceField<*>?

    override fun compareTo(other: ExtensionPointType): Int {
        // Types sort by localized display name. A name missing from the bundle becomes an empty
        // string and sorts first.
        val thisName = BundleUtil.get().getString(name) ?: ""
        val otherName = BundleUtil.get().getString(other.name) ?: ""
        return thisName.compareTo(otherName)
    }
}
