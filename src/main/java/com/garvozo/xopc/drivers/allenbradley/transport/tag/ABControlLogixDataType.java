package com.garvozo.xopc.drivers.allenbradley.transport.tag;

import com.garvozo.xopc.drivers.allenbradley.transport.ABByteUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * Class to contain the data type information for a ControlLogix tag or program
 * name.
 */
public class ABControlLogixDataType implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Interprets the format code for a ControlLogix data type family.
     */
    protected static final short FORMATCODE_STRUCTURED_MASK = (short) 0x8000;
    protected static final short FORMATCODE_SYSTEM_MASK = (short) 0x1000;
    protected static final short FORMATCODE_DIMENSIONS_MASK = (short) 0x6000;
    protected static final short FORMATCODE_TYPE_MASK = (short) 0x0fff;

    /**
     * Data types for structure definitions as returned by template data type id
     * request.
     */
    public static final short FORMATCODE_ROOT = (short) 0x1000;
    public static final short FORMATCODE_GLOBAL = (short) 0x1001;
    public static final short FORMATCODE_PROGRAM = (short) 0x1068;
    public static final short FORMATCODE_ROUTINE = (short) 0x106d;
    public static final short FORMATCODE_MAPLOCAL = (short) 0x1069;
    public static final short FORMATCODE_TASK = (short) 0x1070;


    public static final short FORMATCODE_UDI = (short) 0x1338;

    public static final short FORMATCODE_STRING = (short) 0x0000;
    public static final short FORMATCODE_BOOL = (short) 0x00c1;
    public static final short FORMATCODE_BITARRAY = (short) 0x00D3;
    public static final short FORMATCODE_SINT = (short) 0x00c2;
    public static final short FORMATCODE_INT = (short) 0x00c3;
    public static final short FORMATCODE_DINT = (short) 0x00c4;
    public static final short FORMATCODE_LINT = (short) 0x00c5;
    public static final short FORMATCODE_REAL = (short) 0x00ca;
    public static final short FORMATCODE_INTERNALBIT = (short) 0x00d4;
    public static final short FORMATCODE_INTERNALBASE = (short) 0x9000;
    private static final Object lastInternalTypeCodeLock = new Object();
    private static short lastInternalTypeCode = 0;

    private String memberName;
    private int memberID;
    private short formatCode;
    private OpcUaDataType dataType;
    private int arrayDimension;
    private int structureOffset;
    private long bitMask;
    private int byteSize;
    private int templateSize;
    private int numberElements;
    private List<ABControlLogixDataType> members = null;
    private ABControlLogixDataType parent = null;
    private int dimensionShiftCount = -1;
    private boolean hide = false;

    public ABControlLogixDataType(short formatCodeIn) {
        this(null, 0, formatCodeIn, null, 0);
    }

    public ABControlLogixDataType(short formatCodeIn, int dimensionsIn, String tagNameIn) {
        this(null, 0, tagNameIn, formatCodeIn, null, dimensionsIn, 0, 0);
    }

    public ABControlLogixDataType(ABControlLogixDataType parentIn, int memberIDIn, short formatCodeIn,
                                  OpcUaDataType dataTypeIn, int byteSizeIn) {
        this(parentIn, memberIDIn, "", formatCodeIn, dataTypeIn, 0, 0, byteSizeIn, Integer.MIN_VALUE);
    }

    public ABControlLogixDataType(ABControlLogixDataType parentIn, int memberIDIn, String memberNameIn, short formatCodeIn,
                                  OpcUaDataType dataTypeIn, int dimensionIn, int offsetIn, int byteSizeIn) {
        this(parentIn, memberIDIn, memberNameIn, formatCodeIn, dataTypeIn, dimensionIn, offsetIn, byteSizeIn,
             Integer.MIN_VALUE);
    }

    public ABControlLogixDataType(ABControlLogixDataType parentIn, int memberIDIn, String memberNameIn, short formatCodeIn,
                                  OpcUaDataType dataTypeIn, int dimensionIn, int offsetIn, int byteSizeIn, long maskIn) {
        parent = parentIn;
        memberID = memberIDIn;
        memberName = memberNameIn;
        formatCode = (short) (formatCodeIn & 0x9FFF); // don't save pointer bits
        dataType = dataTypeIn;
        arrayDimension = dimensionIn;
        structureOffset = offsetIn;
        byteSize = byteSizeIn;
        bitMask = maskIn;
        templateSize = Integer.MIN_VALUE;
        numberElements = 0;

        checkBitArray();
    }

    /**
     * @param hideIn whether this type should be hidden
     */
    public void setHidden(boolean hideIn) {
        hide = hideIn;
    }

    /**
     * A boolean array is stored as a bit array member. Replace its format code
     * with a locally defined internal type code (starting at 0x9000), and then
     * add each bit individually as an internal bit member. Set the
     * arrayDimension to 0 so this doesn't get treated as an array.
     */
    private void checkBitArray() {
        if (formatCode == FORMATCODE_BITARRAY) {
            formatCode = getNextInternalTypeCode();
            numberElements = arrayDimension * 32;
            arrayDimension = 0;
            for (int n = 0; n < numberElements; n++) {
                int bitOffset = (n / 32) * 4;
                addMember(n, (short) (n % 32), FORMATCODE_INTERNALBIT, bitOffset, String.format("%s[%d]", memberName, n));
            }
        }
    }

    public ABControlLogixDataType getParent() {
        return parent;
    }

    public short getNextInternalTypeCode() {
        short newInternalTypeCode;
        synchronized (lastInternalTypeCodeLock) {
            lastInternalTypeCode++;
            newInternalTypeCode = (short) (FORMATCODE_INTERNALBASE | lastInternalTypeCode);
        }
        return newInternalTypeCode;
    }

    public String getMemberName() {
        return memberName;
    }


    public void setMemberName(String memberNameIn) {
        // keep only the part before any null terminator or ';'
        String[] memberParts = memberNameIn.split("[\\x00;]");
        memberName = memberParts[0];
    }

    public int getMemberID() {
        return memberID;
    }

    public short getFormatCode() {
        return formatCode;
    }

    public OpcUaDataType getDataType() {
        return dataType;
    }

    public int getByteSize() {
        // return the size consumed for this type of data;
        // when the data type is a string, there are 4 preceding
        // bytes that describe the dynamic length of the string
        return (isStringType()) ? (byteSize + 4) : byteSize;
    }

    public int getMaxWriteSize() {
        return byteSize;
    }

    public boolean isArray() {
        return arrayDimension > 0;
    }

    public int getArrayDimension() {
        return arrayDimension;
    }

    public int getStructureOffset() {
        return structureOffset; // this is referenced to the parent.
    }

    public boolean hasBitMask() {
        return bitMask != Integer.MIN_VALUE;
    }

    public long getBitMask() {
        return bitMask;
    }

    public boolean hasTemplateSize() {
        return templateSize != Integer.MIN_VALUE;
    }

    public int getTemplateSize() {
        return templateSize;
    }

    public int getNumberElements() {
        return numberElements;
    }

    public void setTemplateInfo(int templateSizeIn, int structureSizeIn, int numElemsIn) {
        templateSize = templateSizeIn;
        byteSize = structureSizeIn;
        numberElements = numElemsIn;
    }

    public List<ABControlLogixDataType> getMembers() {
        if (members == null) {
            members = new ArrayList<ABControlLogixDataType>();
        }
        return members;
    }

    public boolean hasMembers() {
        return members != null;
    }

    /**
     * @return the structureOffset plus the member offsets of all parents
     */
    public int getMemberOffset() {
        int offset = structureOffset;
        if (parent != null) {
            offset += parent.getMemberOffset();
        }
        return offset;
    }


    /*
     * determine the type of tag here
     *
     */
    public boolean isRoot() {
        return formatCode == FORMATCODE_ROOT;
    }

    public boolean isGlobal() {
        return formatCode == FORMATCODE_GLOBAL;
    }

    public boolean isSystem() {
        return (((formatCode & FORMATCODE_SYSTEM_MASK) != 0) && !isBoolArray());
    }

    public boolean isBoolArray() {
        return (formatCode & ~0x6fff) == FORMATCODE_INTERNALBASE; // INTERNALBASE 0x9000, ignoring the dimension bits
    }

    public boolean isInternalBit() {
        return formatCode == FORMATCODE_INTERNALBIT;
    }

    public boolean isRoutine() {
        return formatCode == FORMATCODE_ROUTINE;
    }

    public boolean isTask() {
        return formatCode == FORMATCODE_TASK;
    }

    public boolean isMapLocal() {
        return formatCode == FORMATCODE_MAPLOCAL;
    }

    public boolean isAtomic() {
        return (formatCode & ~0x7fff) == 0;
    }

    public boolean isStructured() {
        return !isAtomic();
    }

    public boolean isBrowseable() {
        return (formatCode == FORMATCODE_PROGRAM);
    }

    public boolean isStringType() {
        return formatCode == FORMATCODE_STRING;
    }

    public boolean isHidden() {
        if (hide) { // explicitly hidden
            return true;
        }

        if (isSystem() && !isBrowseable() && !isBoolArray()) {
            return true;
        }

        if (memberName.startsWith("ZZZZZZZZZZ")) {
            return true;
        }

        return false;
    }

    /**
     * The type can have several different format codes based on what it is.
     * Creates the member for the given format code and adds it to this type.
     * Depending on the data type (e.g. a bit array) further members can also
     * be created.
     *
     * @param memberIDIn        member ID for the new member
     * @param dimensionOrBit    dimension, bit number or string size
     * @param formatCodeIn      format code of the member
     * @param structureOffsetIn offset of the member within this structure
     * @param memberNameIn      name of the member
     * @return newly added ABControlLogixDataType
     */
    public ABControlLogixDataType addMember( final int memberIDIn, final int dimensionOrBit, short formatCodeIn, final int structureOffsetIn,
                                             final String memberNameIn) {
        return addMember(memberIDIn, dimensionOrBit, formatCodeIn, structureOffsetIn, memberNameIn, false);
    }

    public ABControlLogixDataType addMember(final int memberIDIn, int dimensionOrBit, short formatCodeIn, final int structureOffsetIn,
                                             final String memberNameIn, boolean hide) {
        ABControlLogixDataType useDataType;

        formatCodeIn &= 0x9FFF; // get rid of pointer bits
        OpcUaDataType memberDataType = getFormatCodeDataType(formatCodeIn);
        int memberSize = getDataTypeSize(formatCodeIn);

        switch (formatCodeIn) {
            case 0x0000:
                useDataType = new ABControlLogixDataType(this, memberIDIn, memberNameIn, formatCodeIn, memberDataType, 0,
                                                         structureOffsetIn, dimensionOrBit);
                break;
            case 0x00c1:
                /*
                 * bool members carry a bit number; turn it into a mask to
                 * get the proper part of the value.
                 */
                long bitMask = ABByteUtilities.toMask(dimensionOrBit);
                useDataType = new ABControlLogixDataType(this, memberIDIn, memberNameIn, formatCodeIn, memberDataType, 0,
                                                         structureOffsetIn, memberSize, bitMask);
                break;
            case 0x00d3:
                /* bit array: the constructor adds one member per bit */
                useDataType = new ABControlLogixDataType(this, memberIDIn, memberNameIn, formatCodeIn, memberDataType, dimensionOrBit,
                                                         structureOffsetIn, memberSize);
                hide = dimensionOrBit == 0;
                break;
            case 0x00d4:
                bitMask = ABByteUtilities.toMask(dimensionOrBit);
                useDataType = new ABControlLogixDataType(this, memberIDIn, memberNameIn, formatCodeIn, memberDataType, 0,
                                                         structureOffsetIn, memberSize, bitMask);
                break;
            default:
                useDataType = new ABControlLogixDataType(this, memberIDIn, memberNameIn, formatCodeIn, memberDataType, dimensionOrBit,
                                                         structureOffsetIn, memberSize);
                break;
        }
        if (hide) {
            useDataType.setHidden(true);
        }
        getMembers().add(useDataType);
        return useDataType;
    }

    public ABControlLogixDataType findDataType(short dataTypeIn) {
        ABControlLogixDataType result = null;
        if (formatCode == (short) (dataTypeIn & 0x9FFF)) {  // throw out pointer bits
            result = this;
        }
        return result;
    }

    public boolean hasDefinition() {
        if (isAtomic() || isSystem()) {
            return true;
        } else {
            return members != null;
        }
    }

    public ABControlLogixDataType getNextMissingDefinition() {
        ABControlLogixDataType result = null;
        if (!isAtomic() && !isSystem() && !isBoolArray()) {  // skip : system types
            if (members == null) {
                result = this;
            }
        }
        return result;
    }

    public Variant getDataValue(byte data[], int offset) {
        Variant result = null;

        int byteSize = getByteSize();
        int maxOffset = offset + byteSize;
        if (maxOffset <= data.length) {
            if (dataType == OpcUaDataType.String) {
                /*
                 * need to extract the string count from the first 4 bytes
                 */
                Integer count = ((((int) data[offset]) & 0x000000ff) | (((((int) data[offset + 1]) << 8) & 0x0000ff00) | (((((int) data[offset + 2]) << 16) &
                                                                                                                            0x00ff0000) | (((((int) data[offset + 3]) << 24) & 0xff000000)))));
                int structDataOffset = 4;
                if (count < 0) {
                    count = 0;
                } else if (count > byteSize - structDataOffset) {
                    count = byteSize - structDataOffset; // truncate incomplete string values
                }
                byte fragment[] = new byte[count];
                for (int n = 0; n < count; n++) {
                    fragment[n] = data[structDataOffset + offset + n];
                }
                result = new Variant(ABByteUtilities.getStringFromBytes(fragment, false));
            } else {
                byte memberData[] = new byte[byteSize];
                for (int n = 0; n < byteSize; n++) {
                    memberData[n] = data[offset + n];
                }
                if (hasBitMask()) {
                    result = ABByteUtilities.getValueFromBytes(memberData, dataType, (bitMask == 0) ? 1 : bitMask);
                } else {
                    result = ABByteUtilities.getValueFromBytes(memberData, dataType);
                }
            }
        }
        return result;
    }

    /**
     * Converts a value into the bytes to write for this data type.
     *
     * @param value the value to convert
     * @return the bytes for the value
     */
    public byte[] getDataValue(Variant value) throws Exception {
        byte result[] = null;
        try {
            if (hasBitMask()) {
                result = ABByteUtilities.getBytesFromValue(value, byteSize, bitMask);
            } else {
                // the size of the value isn't the maximum size of a String member,
                // so the data type is used instead of the byte size
                result = ABByteUtilities.getBytesFromValue(value, dataType);
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Cannot convert ControlLogix data type %s.", getFormatCode()));
        }
        return result;
    }

    public int getDimensionCount() {
        int count = (formatCode & (FORMATCODE_DIMENSIONS_MASK)) >> getDimensionShiftCount();
        return count;
    }

    private int getDimensionShiftCount() {
        if (dimensionShiftCount == -1) {
            dimensionShiftCount = convertMaskToShiftCount(FORMATCODE_DIMENSIONS_MASK);
        }
        return dimensionShiftCount;
    }

    private int convertMaskToShiftCount(int maskIn) {
        int shiftCount = 0;
        if (dimensionShiftCount == -1) {
            int shiftMask = maskIn;
            while ((shiftMask & 1) == 0 && shiftCount < 16) {
                shiftMask = shiftMask >> 1;
                shiftCount++;
            }
        }
        return shiftCount;
    }

    private OpcUaDataType getFormatCodeDataType(short formatCodeIn) {
        OpcUaDataType result = null;
        switch (formatCodeIn) {
            case 0x00c1:
                result = OpcUaDataType.Boolean;
                break;
            case 0x00c2:
                result = OpcUaDataType.SByte;
                break;
            case 0x00c3:
                result = OpcUaDataType.Int16;
                break;
            case 0x00c4:
                result = OpcUaDataType.Int32;
                break;
            case 0x00c5:
                result = OpcUaDataType.Int64;
                break;
            case 0x00ca:
                result = OpcUaDataType.Float;
                break;
            case 0x00d3: // boolean array, not a datatype, but a member type
                result = OpcUaDataType.Int64;
                break;
            case 0x00d4: // boolean array bit offset, not a datatype, but a member type
                result = OpcUaDataType.Boolean;
                break;
            case 0x0000:
                result = OpcUaDataType.String;
                break;
        }
        return result;
    }

    private int getDataTypeSize(short formatCodeIn) {
        int result = 0;
        switch (formatCodeIn) {
            case 0x00c1:
                result = Byte.BYTES;
                break;
            case 0x00c2:
                result = Byte.BYTES;
                break;
            case 0x00c3:
                result = Short.BYTES;
                break;
            case 0x00c4:
                result = Integer.BYTES;
                break;
            case 0x00c5:
                result = Long.BYTES;
                break;
            case 0x00ca:
                result = Float.BYTES;
                break;
            case 0x00d3: // boolean array, not a datatype, but a member type
                result = Integer.BYTES;
                break;
            case 0x00d4: // boolean array bit offset, not a datatype, but a member type
                result = Integer.BYTES;
                break;
        }
        return result;
    }

    public void checkEquality(ABControlLogixDataType thatDataType, String pathName, List<String> differences) {

        if ((templateSize != thatDataType.templateSize) ||
            (formatCode != thatDataType.formatCode) ||
            (byteSize != thatDataType.byteSize) ||
            (numberElements != thatDataType.numberElements) ||
            (bitMask != thatDataType.bitMask) ||
            (hasMembers() != thatDataType.hasMembers())) {
            addMembers(pathName, differences);
        } else if (hasMembers()) {
            int count = getMembers().size();
            for (int n = 0; n < count; n++) {
                ABControlLogixDataType thisMember = getMembers().get(n);
                ABControlLogixDataType thatMember = thatDataType.getMembers().get(n);
                thisMember.checkEquality(thatMember, String.format("%s.%s", pathName, getMemberName()), differences);
            }
        }
    }

    private void addMembers(String parentPath, List<String> differences) {
        String path = String.format("%s.%s", parentPath, getMemberName());
        differences.add(path);
        if (hasMembers()) {
            int count = getMembers().size();
            for (int n = 0; n < count; n++) {
                ABControlLogixDataType someMember = getMembers().get(n);
                someMember.addMembers(path, differences);
            }
        }
    }
}
