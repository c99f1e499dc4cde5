/*
 * Tells whether an OPC UA Variant holds a String by matching its data type id against String's
 * expanded node id.
 */
package com.garvozo.xopc.drivers.allenbradley;

import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.NodeIds;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class VariantUtil {
  /**
   * A Variant with no data type id yields false.
   */
  public static boolean isStringDataType(Variant value) {
    return value.getDataTypeId()
        .map(id -> Objects.equals(id, NodeIds.String.expanded()))
        .orElse(false);
  }
}
