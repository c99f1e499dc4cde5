/*
 * Represents one S7 memory location as an area, a data block number, a data type, a byte address
 * and an optional bit, row or column, and converts it to and from address text. The shorter
 * constructors chain down to the seven-argument one and fill unused parts with -1. fromString runs
 * the address parser over the text and takes the S7Address it yields. toString writes the pieces
 * back in this order: area code, then block number and comma for data blocks only, then type code,
 * address and suffix. For STRING addresses the bit field holds the character count instead of a
 * bit index, and getBitCount sizes the value from it.
 */
package com.garvozo.xopc.drivers.siemens.address;

import com.google.common.base.Preconditions;
import com.garvozo.xopc.drivers.siemens.address.parser.S7AddressParser;

import java.io.StringReader;

import java_cup.runtime.Symbol;

import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class S7Address {

    /**
     * Upper bound on the character count kept for STRING addresses; the constructor clamps to it
     * and getBitCount falls back to it.
     */
    public static final int MAX_STRING_LENGTH = 208;

    private S7Area area;
    private int blockNumber;
    private S7DataType type;
    private int address;
    private int bit;
    private int row;
    private int column;

    public S7Address(S7Area area,
                     int address) {

        // Timers default to DWORD and every other area to WORD, with block number 0.
        this(area, 0, area == S7Area.TIMERS ? S7DataType.DWORD : S7DataType.WORD, address);
    }

    public S7Address(S7Area area,
                     int blockNumber,
                     S7DataType type,
                     int address) {

        // -1 marks bit, row and column as absent, which toString relies on to skip those suffixes.
        this(area, blockNumber, type, address, -1, -1, -1);
    }

    public S7Address(S7Area area,
                     int blockNumber,
                     S7DataType type,
                     int address,
                     int bit) {

        this(area, blockNumber, type, address, bit, -1, -1);
    }

    public S7Address(S7Area area,
                     int blockNumber,
                     S7DataType type,
                     int address,
                     int bit,
                     int row,
                     int column) {

        Preconditions.checkNotNull(area);
        Preconditions.checkNotNull(type);

        this.area = area;
        this.blockNumber = blockNumber;
        this.type = type;
        this.address = address;
        this.bit = bit;
        this.row = row;
        this.column = column;

        // For STRING, bit is reused as the character count: -1 becomes 208, and larger values are
        // clamped, e.g. 300 becomes 208 while 10 stays 10.
        if (type == S7DataType.STRING) {
            if (bit == -1)
                this.bit = MAX_STRING_LENGTH;
            else
                this.bit = Math.min(bit, MAX_STRING_LENGTH);
        }
    }

    public S7Area getArea() {
        return area;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public S7DataType getS7DataType() {
        return type;
    }

    public OpcUaDataType getDataType() {
        return type.getDataType();
    }

    public int getAddress() {
        return address;
    }

    public int getBit() {
        return bit;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getBitCount() {
        int length;

        switch (type) {
            case BIT:
            case BYTE:
            case CHAR:
                length = 8;
                break;

            case WORD:
            case INT:
                length = 16;
                break;

            case DWORD:
            case DINT:
            case REAL:
                length = 32;
                break;

            case LINT:
            case LREAL:
            case DATE_AND_TIME:
                length = 64;
                break;

            case STRING:
                // Two bytes are added to the character count, e.g. bit 10 gives (10 + 2) * 8 = 96
                // bits; a count of 0 or less falls back to (208 + 2) * 8 = 1680 bits.
                length = bit > 0 ?
                        (bit + 2) * 8 :
                        (MAX_STRING_LENGTH + 2) * 8;
                break;

            default:
                // Every current S7DataType constant has a case above, so this throws only for a
                // constant added without one.
                throw new RuntimeException("Unknown bit count type " + type + " in S7Address.getBitCount() ");
        }

        return length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(area.getCode());

        // Only data blocks carry the block number, e.g. area DB, block 5, type W and address 10
        // print as DB5,W10.
        if (area == S7Area.DATA_BLOCKS) {
            sb.append(blockNumber);
            sb.append(",");
        }

        sb.append(type.getCode());
        sb.append(address);

        // A bit wins over row and column, and a column prints only after a row, e.g. row 2 and
        // column 3 give [2][3].
        if (bit > -1) {
            sb.append(".");
            sb.append(bit);
        } else if (row > -1) {
            sb.append("[");
            sb.append(row);
            sb.append("]");

            if (column > -1) {
                sb.append("[");
                sb.append(column);
                sb.append("]");
            }

        }

        return sb.toString();
    }

    private static final Logger log = Logger.getLogger(S7Address.class);

    /**
     * Returns null for null input and for text the parser rejects; parse failures are logged at
     * debug level and not rethrown.
     */
    public static S7Address fromString(String addressString) {
        if (addressString == null) return null;

        S7Address address = null;

        S7AddressParser parser = new S7AddressParser(new StringReader(addressString), log);

        try {
            Symbol sym = parser.parse();
            // The value of the parser's result symbol is the S7Address that the parser actions
            // built.
            address = (S7Address) sym.value;
        } catch (Exception e) {
            log.debug(String.format("Error parsing address: %s", addressString));
        } catch (Error e) {
            log.debug(String.format("Error parsing address: %s", addressString));
        }

        return address;
    }
}
