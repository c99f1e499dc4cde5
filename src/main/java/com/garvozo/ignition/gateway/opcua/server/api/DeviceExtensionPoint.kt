package com.garvozo.ignition.gateway.opcua.server.api

import com.codahale.metrics.health.HealthCheck
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ValidationErrors
import com.garvozo.ignition.gateway.web.nav.WebUiComponent
import com.google.gson.JsonElement
import java.util.Optional

/**
 * Extension point for a type of [Device]: creates devices from the settings in their resource, of type [C].
 */
abstract class DeviceExtensionPoint<C : Any>(
    val typeId: String,
    val nameKey: String,
    val descriptionKey: String,
    val settingsClass: Class<C>
) {

    companion object {
        /**
         * The resource type every device's configuration is stored under.
         */
        @JvmField
        val DEVICE_RESOURCE_TYPE = ResourceType("com.garvozo.opcua", "device")
    }

    /**
     * Create the [Device] for a configured device.
     */
    abstract fun createDevice(context: DeviceContext, profile: DeviceProfileConfig, settings: C): Device

    /**
     * Decode the settings of a device's resource, as [customizeGson] sets the decoding up, and [validate] them.
     *
     * @throws IllegalArgumentException if the settings are not valid.
     */
    fun decodeSettings(settings: JsonElement): C {
        val builder = GsonBuilder()
        customizeGson(builder)
        val decoded = builder.create().fromJson(settings, settingsClass)
        val errors = ValidationErrors.Builder()
        validate(decoded, errors)
        val invalid = errors.build().errors
        require(invalid.isEmpty()) { "invalid settings: $invalid" }
        return decoded
    }

    open fun defaultSettings(): Optional<C> = Optional.empty()

    open fun settingsType(): Optional<Class<C>> = Optional.of(settingsClass)

    open fun getWebUiComponent(type: ExtensionPoint.ComponentType): Optional<WebUiComponent> = Optional.empty()

    /**
     * Actions this device type offers in the web UI's menu.
     */
    open fun getMenuActions(): List<com.garvozo.ignition.gateway.web.nav.MenuAction> = emptyList()

    protected open fun validate(settings: C?, errors: ValidationErrors.Builder?) {}

    protected open fun customizeGson(builder: GsonBuilder) {}

    open fun healthCheck(device: Device, name: String): HealthCheck.Result =
        HealthCheck.Result.healthy(device.getStatus())
}
