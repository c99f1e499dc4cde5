/*
 * Holds one public constant, the permission identifier for DNP3.
 */
package com.garvozo.xopc.drivers.dnp3.common.scripting;

public class ClientPermissionsConstants {

    public static final String DNP3_PERMISSION_ID = "dnp3";
}
