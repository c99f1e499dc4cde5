/*
 * Describes a required string setting, keyed "messagedelimitertype", limited to three labels and
 * defaulting to "Packet Based". The labels match the Delimiter enum's toString values. They are
 * held in one static list that is filled once when the class loads and is returned by getChoices.
 */
package com.garvozo.xopc.drivers.common.meta.properties;

import com.garvozo.xopc.driver.configuration.meta.DriverProperty;
import com.garvozo.xopc.driver.configuration.meta.DriverPropertyType;

import java.util.ArrayList;
import java.util.List;

/**
 * The type of delimeter to be used when figuring out messages.
 */
public class MessageDelimiterType implements DriverProperty {
    public static final String KEY = "messagedelimitertype";
    /**
     * These strings equal the Delimiter labels, so Delimiter.fromString(PACKET_BASED) yields
     * PacketBased; changing one side alone makes fromString return null.
     */
    public static final String PACKET_BASED = "Packet Based";
    public static final String CHARACTER_BASED = "Character Based";
    public static final String FIXED_SIZE = "Fixed Size";
    /**
     * Static, so every instance shares one list; getChoices returns this list itself, so a caller
     * that changes it changes the choices for all instances.
     */
    private static List<Object> choices = new ArrayList<>();

    static {
        choices.add(PACKET_BASED);
        choices.add(CHARACTER_BASED);
        choices.add(FIXED_SIZE);
    }

    @Override
    public List<Object> getChoices() {
        return choices;
    }

    @Override
    public Object getDefaultValue() {
        // The default is the first entry in the choice list.
        return PACKET_BASED;
    }

    @Override
    public String getDescription() {
        return "Sets the method used to determine how much or what data constitues a full \"message\".";
    }

    @Override
    public String getDisplayName() {
        return "Message Delimiter Type";
    }

    @Override
    public String getId() {
        return KEY;
    }

    @Override
    public DriverPropertyType getType() {
        return DriverPropertyType.String;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public String getValidationType() {
        return null;
    }

    @Override
    public String getValidationValue() {
        return null;
    }
}
