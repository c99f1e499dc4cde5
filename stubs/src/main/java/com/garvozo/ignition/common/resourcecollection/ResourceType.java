/* Stand-in for the Ignition platform's ResourceType: the module and type id a kind of configuration resource is stored under. */
package com.garvozo.ignition.common.resourcecollection;

public record ResourceType(String moduleId, String typeId) {
}
