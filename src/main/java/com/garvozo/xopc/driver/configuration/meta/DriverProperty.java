package com.garvozo.xopc.driver.configuration.meta;

import java.io.Serializable;
import java.util.List;

/**
 * Meta for driver properties.
 */
public interface DriverProperty extends Serializable {

    /**
     * Identifier, separate from the display name. The shown properties use "hostname", "port",
     * "timeout" and "browseCacheTimeout".
     */
    public String getId();

    public String getDisplayName();

    public String getDescription();

    /**
     * getPropertyClass() on the returned type gives the value's Java class, for example Integer
     * for Integer and byte[] for Blob.
     */
    public DriverPropertyType getType();

    /**
     * Whether this is required or not.
     *
     * @return If this is required
     */
    public boolean isRequired();

    /**
     * The default value for this property when the user is initially configuring it
     *
     * @return The default
     */
    public Object getDefaultValue();

    /**
     * The kind of validation to apply, such as "range"
     *
     * @return The type of validation
     */
    public String getValidationType();

    /**
     * The value to use along with the validation type
     *
     * @return The value part of the validation
     */
    public String getValidationValue();

    /**
     * A list of choices; null if they can type anything
     *
     * @return The choices for this property
     */
    public List<Object> getChoices();

}
