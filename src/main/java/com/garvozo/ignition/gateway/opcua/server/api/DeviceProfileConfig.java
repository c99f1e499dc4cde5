package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Label;

/**
 * The settings common to every device, stored beside its type-specific settings in the device's resource.
 */
public record DeviceProfileConfig(
    @Label("Description") @Description("A description of the device.") String description,
    @Label("Enabled") @Description("Whether the device is running.") boolean enabled
) {
}
