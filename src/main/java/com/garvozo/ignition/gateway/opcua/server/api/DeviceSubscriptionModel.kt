package com.garvozo.ignition.gateway.opcua.server.api

import com.google.common.collect.ImmutableList
import org.eclipse.milo.opcua.sdk.server.items.DataItem

/**
 * provides the data items of a Device
 */
interface DeviceSubscriptionModel {
    fun getDataItems(deviceName: String): ImmutableList<DataItem>
}
