/* Stand-in for the Ignition gateway's ExtensionPointManager: the service extension point types are registered with. */
package com.garvozo.ignition.gateway.model;

public interface ExtensionPointManager {
}
