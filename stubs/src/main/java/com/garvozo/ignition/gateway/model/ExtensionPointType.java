/* Stand-in for the Ignition gateway's ExtensionPointType: only the members this project calls. */
package com.garvozo.ignition.gateway.model;

public interface ExtensionPointType extends Comparable<ExtensionPointType> {

    String getTypeId();

    /**
     * The bundle key of the type's name.
     */
    String getName();
}
