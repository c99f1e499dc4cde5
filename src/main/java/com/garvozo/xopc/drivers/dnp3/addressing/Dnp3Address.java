/*
 * Represents a DNP3 point address as a group, variation and index triple, parsed from text of the
 * form g<group>v<variation>i<index>. parse first tries the whole string. When that fails, it
 * retries on the text after the last colon, if there is one. The group alone decides the PointType
 * that is paired with the index in an IndexedPoint. equals and hashCode cover all three numbers,
 * so instances can serve as map or set keys.
 */
package com.garvozo.xopc.drivers.dnp3.addressing;

import com.garvozo.dnp3.points.PointType;
import com.garvozo.xopc.drivers.dnp3.IndexedPoint;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dnp3Address implements GroupVariationIndex {
    private final int group;
    private final int variation;
    private final int index;

    public Dnp3Address(int group, int variation, int index) {
        this.group = group;
        this.variation = variation;
        this.index = index;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public int getVariation() {
        return variation;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * A group outside the mapped set gives a null point type here, so the IndexedPoint it builds
     * carries null.
     */
    public IndexedPoint getIndexedPoint() {
        return new IndexedPoint(index, getPointType(group));
    }

    /**
     * Several groups share one point type; for example, 30 and 32 both give ANALOG_INPUT, and 10,
     * 11 and 13 all give BINARY_OUTPUT. Any group not listed, such as 12, returns null.
     */
    private static PointType getPointType(int group) {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Dnp3Address that = (Dnp3Address) o;
        return Objects.equals(this.group, that.group) && Objects.equals(this.variation, that.variation) && Objects.equals(this.index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, variation, index);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("drivers.dnp3.Address");
    /**
     * The pattern is lower-case only and is applied with matches(), so text such as "G1V2I3", or
     * text with surrounding spaces, does not parse.
     */
    private static final Pattern GVI_PATTERN = Pattern.compile("g(\\d+)v(\\d+)i(\\d+)");

    /**
     * For example, "Device:g30v1i5" does not match as a whole, so the text after the last colon,
     * "g30v1i5", is parsed and gives group 30, variation 1, index 5. That suffix holds no colon,
     * so the retry recurses at most once.
     */
    public static Optional<Dnp3Address> parse(String address) {
        Optional<Dnp3Address> addressOpt = parseAddress(address);
        if (addressOpt.isPresent()) {
            return addressOpt;
        }

        //If no direct address match, attempt to parse to the last index of the delimiter, if one exists
        int i = address.lastIndexOf(':');
        if (i != -1) {
            return parse(StringUtils.substring(address, i + 1));
        }
        else {
            return addressOpt; //is an empty Optional
        }
    }

    /**
     * matches() requires the whole string to fit the pattern, so "xg1v2i3" fails. A digit run too
     * large for int makes parseInt throw; the error is logged and an empty Optional is returned.
     */
    private static Optional<Dnp3Address> parseAddress(String address) {
        Matcher matcher = GVI_PATTERN.matcher(address);

        try {
            if (matcher.matches()) {
                int group = Integer.parseInt(matcher.group(1));
                int variation = Integer.parseInt(matcher.group(2));
                int index = Integer.parseInt(matcher.group(3));
                return Optional.of(new Dnp3Address(group, variation, index));
            }
        } catch (Throwable t) {
            LOGGER.error("Error parsing address: {}", address, t);
        }

        return Optional.empty();
    }
}
