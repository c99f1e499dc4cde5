/*
 * Translates between DNP3 point types and their names, object group numbers, OPC UA data types and
 * access levels. getPointType turns a name or a group number into a PointType, and getDefaultGroup
 * picks a group for a name. getDataType and getAccessLevel derive the OPC UA side from a
 * PointType. Unrecognized input gives null, -1 or an empty Optional instead of an exception;
 * getAccessLevel is the exception, since it has no null check.
 */
package com.garvozo.xopc.drivers.dnp3.util;

import com.garvozo.dnp3.points.PointType;

import java.util.Optional;

import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;

public class Dnp3OpcMap {

    /**
     * Matches the exact type name, case-sensitively, so any other string, such as "analoginput",
     * returns null.
     */
    public static PointType getPointType(String address){
        switch (address) {
            case "BinaryOutput":
                return PointType.BINARY_OUTPUT;
            case "SingleBitBinaryInput":
                return PointType.SINGLE_BIT_BINARY_INPUT;
            case "DoubleBitBinaryInput":
                return PointType.DOUBLE_BIT_BINARY_INPUT;
            case "FrozenAnalogInput":
                return PointType.FROZEN_ANALOG_INPUT;
            case "AnalogInput":
                return PointType.ANALOG_INPUT;
            case "AnalogOutput":
                return PointType.ANALOG_OUTPUT;
            case "FrozenCounter":
                return PointType.FROZEN_COUNTER;
            case "Counter":
                return PointType.COUNTER;
            case "OctetString":
                return PointType.OCTET_STRING;
            default:
                return null;
        }
    }

    /**
     * Several group numbers share one type: 20 and 22 both give COUNTER, and 21 and 23 give
     * FROZEN_COUNTER. Any unlisted group, such as 0 or 5, returns null. Only this overload can
     * return VIRTUAL_TERMINAL or SECURITY_STATISTICS.
     */
    public static PointType getPointType(int group) {
        switch (group) {
            case 1:
            case 2:
                return PointType.SINGLE_BIT_BINARY_INPUT;
            case 3:
            case 4:
                return PointType.DOUBLE_BIT_BINARY_INPUT;
            case 10:
            case 11:
            case 13:
                return PointType.BINARY_OUTPUT;
            case 20:
            case 22:
                return PointType.COUNTER;
            case 21:
            case 23:
                return PointType.FROZEN_COUNTER;
            case 30:
            case 32:
                return PointType.ANALOG_INPUT;
            case 31:
            case 33:
                return PointType.FROZEN_ANALOG_INPUT;
            case 40:
            case 41:
            case 43:
                return PointType.ANALOG_OUTPUT;
            case 110:
            case 111:
                return PointType.OCTET_STRING;
            case 112:
            case 113:
                return PointType.VIRTUAL_TERMINAL;
            case 121:
            case 122:
                return PointType.SECURITY_STATISTICS;
            default:
                return null;
        }
    }

    /**
     * Resolves the name first, then returns the first group listed for that type in
     * getPointType(int), so passing the result back gives the same type. For example "AnalogInput"
     * gives ANALOG_INPUT and then 30. An unknown name gives -1.
     */
    public static int getDefaultGroup(String address){
        PointType type = getPointType(address);
        if (type == null) return -1;
        switch (type) {
            case SINGLE_BIT_BINARY_INPUT:
                return 1;
            case DOUBLE_BIT_BINARY_INPUT:
                return 3;
            case BINARY_OUTPUT:
                return 10;
            case COUNTER:
                return 20;
            case FROZEN_COUNTER:
                return 21;
            case ANALOG_INPUT:
                return 30;
            case FROZEN_ANALOG_INPUT:
                return 31;
            case ANALOG_OUTPUT:
                return 40;
            case OCTET_STRING:
                return 110;
            default:
                return -1;
        }
    }


    /**
     * Binary types ignore the variation, while numeric types depend on it. Every inner switch
     * returns on each path, so outer cases never fall through. Counters map odd variations to
     * UInt32 and even ones to UInt16, over 1 to 8, or 1 to 12 for frozen counters; counter
     * variation 6 gives UInt16 and 9 gives empty. Analog inputs map 1/3, 2/4, 5 and 6 to Int32,
     * Int16, Float and Double; frozen analog inputs use 1/3/5, 2/4/6, 7 and 8; analog outputs use
     * 1 to 4.
     */
    public static Optional<OpcUaDataType> getDataType(PointType type, int variation) {
        // A null type, which getPointType returns for unknown input, yields empty.
        if (type == null) return Optional.empty();
        switch (type) {
            case SINGLE_BIT_BINARY_INPUT:
            case BINARY_OUTPUT:
                return Optional.of(OpcUaDataType.Boolean);
            case DOUBLE_BIT_BINARY_INPUT:
                return Optional.of(OpcUaDataType.Byte);
            case COUNTER:
                switch (variation) {
                    case 1:
                    case 5:
                    case 3:
                    case 7:
                        return Optional.of(OpcUaDataType.UInt32);
                    case 2:
                    case 6:
                    case 4:
                    case 8:
                        return Optional.of(OpcUaDataType.UInt16);
                    default:
                        return Optional.empty();
                }
            case FROZEN_COUNTER:
                switch (variation) {
                    case 1:
                    case 5:
                    case 3:
                    case 7:
                    case 9:
                    case 11:
                        return Optional.of(OpcUaDataType.UInt32);
                    case 2:
                    case 6:
                    case 4:
                    case 8:
                    case 10:
                    case 12:
                        return Optional.of(OpcUaDataType.UInt16);
                    default:
                        return Optional.empty();
                }
                case ANALOG_INPUT:
                switch (variation) {
                    case 1:
                    case 3:
                        return Optional.of(OpcUaDataType.Int32);
                    case 2:
                    case 4:
                        return Optional.of(OpcUaDataType.Int16);
                    case 5:
                        return Optional.of(OpcUaDataType.Float);
                    case 6:
                        return Optional.of(OpcUaDataType.Double);
                    default:
                        return Optional.empty();
                }
                case FROZEN_ANALOG_INPUT:
                switch (variation) {
                    case 1:
                    case 5:
                    case 3:
                        return Optional.of(OpcUaDataType.Int32);
                    case 2:
                    case 6:
                    case 4:
                        return Optional.of(OpcUaDataType.Int16);
                    case 7:
                        return Optional.of(OpcUaDataType.Float);
                    case 8:
                        return Optional.of(OpcUaDataType.Double);
                    default:
                        return Optional.empty();
                }
                case ANALOG_OUTPUT:
                switch (variation) {
                    case 1:
                        return Optional.of(OpcUaDataType.Int32);
                    case 2:
                        return Optional.of(OpcUaDataType.Int16);
                    case 3:
                        return Optional.of(OpcUaDataType.Float);
                    case 4:
                        return Optional.of(OpcUaDataType.Double);
                    default:
                        return Optional.empty();
                }
            // These types ignore the variation.
            case OCTET_STRING:
                return Optional.of(OpcUaDataType.String);
            case VIRTUAL_TERMINAL:
            case SECURITY_STATISTICS:
                return Optional.of(OpcUaDataType.ByteString);
            default:
                return Optional.empty();
        }
    }

    /**
     * Only the two output types are writable, and every other type, including VIRTUAL_TERMINAL, is
     * read-only. A null pointType makes the switch throw NullPointerException.
     */
    public static UByte getAccessLevel(PointType pointType){
        switch (pointType){
            case BINARY_OUTPUT:
            case ANALOG_OUTPUT:
                return AccessLevel.toValue(AccessLevel.READ_WRITE);
            default:
                return AccessLevel.toValue(AccessLevel.READ_ONLY);
        }
    }
}
