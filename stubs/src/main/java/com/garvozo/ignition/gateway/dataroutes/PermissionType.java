/* Stand-in for the Ignition gateway's PermissionType: the kind of access a route requires. */
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ,
    WRITE
}
