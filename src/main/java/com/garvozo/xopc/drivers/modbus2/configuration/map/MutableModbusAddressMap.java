package com.garvozo.xopc.drivers.modbus2.configuration.map;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.common.collect.ForwardingMap;

/**
 * An address map: designator ranges (e.g. {@code N1} to {@code N100}) mapped to Modbus ranges (unit id, address type,
 * first Modbus address). Designator addresses are numbers in the map's radix.
 */
public class MutableModbusAddressMap extends ForwardingMap<DesignatorRange, ModbusRange> implements ModbusAddressMap {

    public static final int DEFAULT_RADIX = 10;

    private final Map<DesignatorRange, ModbusRange> delegate = new LinkedHashMap<>();
    private final int designatorRadix;

    public MutableModbusAddressMap() {
        this(DEFAULT_RADIX);
    }

    public MutableModbusAddressMap(int designatorRadix) {
        this.designatorRadix = designatorRadix;
    }

    @Override
    public Map<DesignatorRange, ModbusRange> delegate() {
        return delegate;
    }

    @Override
    public int getDesignatorRadix() {
        return designatorRadix;
    }

    public static MutableModbusAddressMap fromCsv(InputStream inputStream) throws Exception {
        return ModbusCsvParser.fromCsv(inputStream);
    }

    public static MutableModbusAddressMap fromParseableString(String parseable) {
        return ModbusStringParser.fromParseableString(parseable);
    }

    public String toParseableString() {
        return ModbusStringParser.toParseableString(this);
    }

    public void toCsv(OutputStream outputStream) throws Exception {
        ModbusCsvParser.toCsv(this, outputStream);
    }

    public static class MutableDesignatorRange implements DesignatorRange {
        private final String designator;
        private final String start;
        private final String end;
        private final boolean step;

        public MutableDesignatorRange(String designator, String start, String end, boolean step) {
            this.designator = designator;
            this.start = start;
            this.end = end;
            this.step = step;
        }

        @Override
        public String getDesignator() {
            return designator;
        }

        @Override
        public String getStart() {
            return start;
        }

        @Override
        public String getEnd() {
            return end;
        }

        @Override
        public boolean getStep() {
            return step;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MutableDesignatorRange)) return false;
            MutableDesignatorRange that = (MutableDesignatorRange) o;
            return step == that.step && Objects.equals(designator, that.designator) &&
                Objects.equals(start, that.start) && Objects.equals(end, that.end);
        }

        @Override
        public int hashCode() {
            return Objects.hash(designator, start, end, step);
        }
    }

    public static class MutableModbusRange implements ModbusRange {
        private final String unitId;
        private final AddressType addressType;
        private final String start;

        public MutableModbusRange(String unitId, AddressType addressType, String start) {
            this.unitId = unitId;
            this.addressType = addressType;
            this.start = start;
        }

        @Override
        public String getUnitID() {
            return unitId;
        }

        @Override
        public AddressType getModbusAddressType() {
            return addressType;
        }

        @Override
        public String getStart() {
            return start;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MutableModbusRange)) return false;
            MutableModbusRange that = (MutableModbusRange) o;
            return Objects.equals(unitId, that.unitId) && addressType == that.addressType &&
                Objects.equals(start, that.start);
        }

        @Override
        public int hashCode() {
            return Objects.hash(unitId, addressType, start);
        }
    }
}
