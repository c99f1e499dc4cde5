/* Stand-in for the Ignition gateway's DecodedResource: a resource together with its decoded configuration. */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;

public record DecodedResource<T>(Resource resource, T config) {
}
