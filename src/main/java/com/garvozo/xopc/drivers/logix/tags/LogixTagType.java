/*
 * Single-method contract for any type that can report its CipDataType.
 */
package com.garvozo.xopc.drivers.logix.tags;

import com.digitalpetri.enip.cip.CipDataType;

public interface LogixTagType {

    CipDataType getCipDataType();

}
