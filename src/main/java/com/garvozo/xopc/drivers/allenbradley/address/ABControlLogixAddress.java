package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.util.AddressNotFoundException;
import com.garvozo.xopc.drivers.allenbradley.transport.ABByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixDataType;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTag;
import com.garvozo.xopc.drivers.allenbradley.transport.tag.ABControlLogixTagManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class ABControlLogixAddress extends AbstractABAddress implements Cloneable {
    // The address string, including the Tag Name and Member path
    private String address;
    // The ControlLogix Tag associated with this Address
    private ABControlLogixTag clTag;
    // The first Array Index
    private int arrayIndex1 = Integer.MIN_VALUE;
    // The second Array Index
    private int arrayIndex2 = Integer.MIN_VALUE;
    // The third Array Index
    private int arrayIndex3 = Integer.MIN_VALUE;
    // The Member Path relative to the Tag Name
    private String memberPath;
    // The ControlLogix DataType for the Member Path
    private ABControlLogixDataType memberCLDataType = null;
    // These values are only set once the Address is known to be valid.
    private int memberOffset;
    private List<Integer> memberIDList = null;
    // The optional Bit Number
    private int bitNumber = Integer.MIN_VALUE;
    private boolean useSymbolic = false;
    private boolean stringTag = false;
    private boolean isClxInternalTag = false;
    // Group number assigned to this address
    private int groupNumber;

    public ABControlLogixAddress() {
    }

    public ABControlLogixAddress(String address, ABControlLogixTag clTag) throws AddressNotFoundException {
        this(address, clTag, false);
    }

    public ABControlLogixAddress(String address, ABControlLogixTagManager tagManager, boolean stringTag) throws AddressNotFoundException {
        this(address, tagManager);
        this.stringTag = stringTag;
    }

    public ABControlLogixAddress(String address, ABControlLogixTagManager tagManager) throws AddressNotFoundException {
        try {
            this.address = address;
            boolean valid = parseAddress(address, tagManager);
            if (!valid) {
                throw new AddressNotFoundException(String.format("\"%s\" is not a valid address.", address));
            }
            // Save the end result Member Data Type for future validation.
            if( getControlLogixTag().getDataType().isBoolArray() ) {
                // The Tag itself is an Atomic BOOL array, get the Member Data Type from this Address.
                memberCLDataType = tagManager.findMember(clTag.getDataType(), memberPath);
            }
            else {
                // If there's a Member Path, the end result should hopefully be a BOOL bit.
                memberCLDataType = tagManager.findMember(clTag.getDataType(), tagManager.removeAllArrayIndexes(memberPath, true));
                if( (memberCLDataType != null) && memberCLDataType.isBoolArray() ) {
                    // The BOOL bit address may have a bit number, so find the BOOL Array instead.
                    String arrayMemberPath = tagManager.removeAllArrayIndexes(memberPath, true, false);
                    memberCLDataType = tagManager.findMember(clTag.getDataType(), arrayMemberPath);
                }
            }
            validateAddress();

            int dataOffset = clTag.getTagOffset();
            dataOffset += clTag.getArrayOffset(arrayIndex1, arrayIndex2, arrayIndex3) * clTag.getDataType().getByteSize();
            dataOffset += tagManager.getMemberOffset(clTag.getDataType(), true, tagManager.removeAllArrayFolders(memberPath));
            // On L7x / Lxx ER series controllers, skip 4 extra header bytes for array tags.
            if( (tagManager.isL7xOrLxxERSeries()) && (getControlLogixTag().isArray() || getControlLogixTag().getControlLogixDataType().isBoolArray()) &&  (getControlLogixTag().getArrayDimension2() == 0 || getControlLogixTag().getArrayDimension3() > 0)) {
                 dataOffset+=4;
            }
            memberOffset = dataOffset;
        } catch (Exception ex) {
            throw new AddressNotFoundException(String.format("%s is an invalid ControlLogix tag", this.address));
        }
    }

    public ABControlLogixAddress(String address, boolean skipValidation, ABControlLogixTagManager tagManager) throws AddressNotFoundException {
        try {
            this.address = address;
            boolean valid = parseAddress(address, tagManager);
            if (valid) {
                // Save the end result Member Data Type for future validation.
                if( getControlLogixTag().getDataType().isBoolArray() ){
                    // The Tag itself is an Atomic BOOL array, get the Member Data Type from this Address.
                    memberCLDataType = tagManager.findMember(clTag.getDataType(), memberPath);
                }
                else {
                    // If there's a Member Path, the end result should hopefully be a BOOL bit.
                    memberCLDataType = tagManager.findMember(clTag.getDataType(), tagManager.removeAllArrayIndexes(memberPath, true));
                    if( (memberCLDataType != null) && memberCLDataType.isBoolArray() ) {
                        // The BOOL bit address may have a bit number, so find the BOOL Array instead.
                        // The bit part of the address, if there is one, is kept in this.address, so don't remove and save it
                        // used to create a tags browse path...
                        String arrayMemberPath = tagManager.removeAllArrayIndexes(memberPath, true);
                        if( memberPath.endsWith("]") ) {
                            arrayMemberPath += "[0]";
                        }
                        memberCLDataType = tagManager.findMember(clTag.getDataType(), arrayMemberPath);
                    }
                }
            }
        } catch (Exception ex) {
            throw new AddressNotFoundException(String.format("%s is an invalid ControlLogix tag", this.address));
        }
    }

    public ABControlLogixAddress(String address, ABControlLogixTag clTag, boolean useSymbolic) throws AddressNotFoundException {
        this.address = address;
        this.clTag = clTag;
        this.useSymbolic = useSymbolic;
    }

    public boolean isValid() {
        return memberCLDataType != null;
    }

    public boolean isBrowsable(ABControlLogixTagManager tagManager) {
        if (clTag == null) {
            ABControlLogixTag tag = tagManager.findTag(address);
            return tag != null;
        }
        else {
            if( clTag.isArray() && hasArrayIndex() ) {
                int dimensionCnt = clTag.getNumberDimensions();
                if ((arrayIndex1 < 0) || (arrayIndex1 >= clTag.getArrayDimension1())) {
                    return false;
                }
                if (dimensionCnt >= 2) {
                    if((arrayIndex2 < 0) || (arrayIndex2 >= clTag.getArrayDimension2())) {
                        return false;
                    }
                }
                if (dimensionCnt == 3) {
                    if ((arrayIndex3 < 0) || (arrayIndex3 >= clTag.getArrayDimension3())) {
                        return false;
                    }
                }
            }
            if( (memberCLDataType != null) && memberCLDataType.isArray() ) {
                int index = extractMemberArrayIndex(this.memberPath);
                if ((index < 0) || (index >= memberCLDataType.getArrayDimension())) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean hasArrayIndex() {
        return arrayIndex1 != Integer.MIN_VALUE;
    }

    public ABControlLogixTag getControlLogixTag() {
        return clTag;
    }

    public short getFormatCode() {
        return clTag.getDataType().getFormatCode();
    }

    // Returns the address, with the Bit Number if there is one (the address keeps it as given).
    @Override
    public String getAddress() {
        return address;
    }

    public String getAddressNoBit() {
        if (bitNumber >= 0) {
            return address.substring(0, address.lastIndexOf('.'));
        }
        return address;
    }

    public String getMemberPath() {
        return memberPath;
    }

    public ABControlLogixDataType getMemberCLDataType() {
        return memberCLDataType;
    }

    public int getMemberOffset() {
        return memberOffset;
    }

    public List<Integer> getMemberIDList() {
        return memberIDList;
    }

    public void setMemberIDList(List<Integer> memberIDs) {
        this.memberIDList = memberIDs;
    }

    public void setGroupNumber(int groupNumber) {
        this.groupNumber = groupNumber;
    }

    public int getGroupNumber() {
        return groupNumber;
    }

    public boolean isStringTag() {
        return stringTag;
    }

    @Override
    public boolean getAllowBitWrites() {
        return false;
    }

    @Override
    public boolean hasBitMask() {
        if (bitNumber >= 0) {
            return true;
        }
        return clTag.getDataType().hasBitMask();
    }

    @Override
    public int getBitMask() {
        return 0;
    }

    public long getLongBitMask() {
        if (bitNumber >= 0) {
            return ABByteUtilities.toMask(bitNumber);
        }
        if (clTag.getDataType().getBitMask() > 0) {
            return clTag.getDataType().getBitMask();
        }
        return getMemberCLDataType().getBitMask();
    }

    @Override
    public short getBitNumber() {
        if (bitNumber >= 0) {
            return (short) bitNumber;
        }
        return (short) ABByteUtilities.toBitNumber(getLongBitMask());
    }

    @Override
    int getByteSize() {
        return clTag.getDataType().getByteSize();
    }

    @Override
    short getElementNumber() {
        return 0;
    }

    @Override
    String getFileDesignator() {
        // Not applicable
        return null;
    }

    @Override
    short getFileNumber() {
        // Not applicable
        return 0;
    }

    @Override
    short getFileTypeCode() {
        // Not applicable.
        return 0;
    }

    @Override
    public boolean getIsValid() {
        return clTag != null;
    }

    @Override
    boolean isVariableLength() {
        return clTag.isArray();
    }

    @Override
    int getLengthByteSize() {
        return 0;
    }

    @Override
    OpcUaDataType getLengthDataType() {
        return null;
    }

    @Override
    boolean isLengthSubElement() {
        return false;
    }

    @Override
    String getSubElementDesignator() {
        return null;
    }

    @Override
    short getSubElementNumber() {
        return 0;
    }

    @Override
    boolean hasSubElements() {
        return clTag.getDataType().hasMembers();
    }

    @Override
    boolean isDataHolder() {
        return clTag.getDataType().isAtomic();
    }

    @Override
    public void validateAddress() throws AddressNotFoundException {
        if (clTag == null) {
            throw new AddressNotFoundException(String.format("%s is an invalid ControlLogix tag", this.address));
        }
        if (memberCLDataType == null) {
            throw new AddressNotFoundException(String.format("%s is an invalid ControlLogix tag", this.address));
        }
        // Validate the Bit Address the easy way
        if( ((bitNumber >= 0) && ((bitNumber >= (memberCLDataType.getByteSize() * 8)) || !memberCLDataType.isAtomic())) ) {
            throw new AddressNotFoundException(String.format("\"%s\" is not a valid address.", this.address));
        }
        // Validate the Array Indices
        if( clTag.isArray() ) {
            int dimensionCnt = clTag.getNumberDimensions();
            if ((arrayIndex1 < 0) || (arrayIndex1 >= clTag.getArrayDimension1())) {
                throw new AddressNotFoundException(String.format("%s array index is out of range.", this.address));
            }
            if (dimensionCnt >= 2) {
                if((arrayIndex2 < 0) || (arrayIndex2 >= clTag.getArrayDimension2())) {
                    throw new AddressNotFoundException(String.format("%s array index is out of range.", this.address));
                }
            }
            if (dimensionCnt == 3) {
                if ((arrayIndex3 < 0) || (arrayIndex3 >= clTag.getArrayDimension3())) {
                    throw new AddressNotFoundException(String.format("%s array index is out of range.", this.address));
                }
            }
        }
        // Validate the Member Array Path Index
        if (memberCLDataType.isArray()) {
            int index = extractMemberArrayIndex(this.memberPath);
            if ((index < 0) || (index >= memberCLDataType.getArrayDimension())) {
                throw new AddressNotFoundException(String.format("%s array index is out of range.", this.address));
            }
        }
    }

    @Override
    public int compareTo(AbstractAddress o) {
        Integer thisOffset = this.getMemberOffset();
        Integer thatOffset = ((ABControlLogixAddress)o).getMemberOffset();
        int result = thisOffset.compareTo(thatOffset);
        if (result == 0) {
            Integer thisSize = this.getMemberCLDataType().getByteSize();
            Integer thatSize = ((ABControlLogixAddress)o).getMemberCLDataType().getByteSize();
            result = thisSize.compareTo(thatSize);
        }
        return result;
    }

    public boolean equals(AbstractAddress o) {
        ABControlLogixAddress address = (ABControlLogixAddress)o;
        // Support comparing addresses while ignoring bit numbers.
        String thisAddress = this.address;
        int ndx = findBitNumberEnd(thisAddress);
        if (ndx >= 0) {
            thisAddress = thisAddress.substring(0, ndx);
        }
        String compareAddress = address.address;
        ndx = address.findBitNumberEnd(compareAddress);
        if (ndx >= 0) {
            compareAddress = compareAddress.substring(0, ndx);
        }
        return thisAddress.equals(compareAddress);
    }

    private int findBitNumberEnd(String tagName) {
        int ndx = -1;
        int bitSpecifierNdx = this.address.lastIndexOf('.');
        if (bitSpecifierNdx >= 0) {
            String bitNumber = tagName.substring(bitSpecifierNdx + 1);
            char c = bitNumber.charAt(0);
            if ((c >= '0') && (c <= '9')) {
                ndx = bitSpecifierNdx;
            }
        }
        return ndx;
    }

    // Returns the trailing array index of the Member Path, or 0 if there is none.
    public int getMemberPathIndex() {
        int index = 0;
        try {
            if (memberPath.endsWith("]")) {
                int ndx = memberPath.lastIndexOf('[');
                String indexStr = memberPath.substring(ndx + 1, memberPath.length() - 1);
                index = Integer.parseInt(indexStr);
            }
        } catch (Exception e) {
            // Unparsable index, keep 0
        }
        return index;
    }

    // Returns the Member Path without its trailing array index.
    public String getBaseMemberPath() {
        String thisMemberPath = memberPath;
        if (thisMemberPath.endsWith("]")) {
            return thisMemberPath.substring(0, thisMemberPath.lastIndexOf('['));
        }
        return thisMemberPath;
    }

    public boolean comparePaths(ABControlLogixAddress address) {
        return getBaseMemberPath().equals(address.getBaseMemberPath());
    }

    @Override
    public OpcUaDataType getDataType() {
        return clTag.getDataType().getDataType();
    }

    @Override
    public byte[] getValue(Variant obj, Object[] extra) throws Exception {
        return clTag.getDataType().getDataValue(obj);
    }

    @Override
    public Variant getValue(byte[] obj, int offset, Object[] extra) {
        return null;
    }

    @Override
    public boolean isReadOnly() {
        // Writing to ControlLogix structured Tag Data Types is not supported, and there's no point if the end result is not an Atomic value.
        return !memberCLDataType.isAtomic();
    }

    public boolean getUseSymbolic() {
        return useSymbolic;
    }

    public int getArrayIndex1() {
        return arrayIndex1;
    }

    public int getArrayIndex2() {
        return arrayIndex2;
    }

    public int getArrayIndex3() {
        return arrayIndex3;
    }

    // This method Parses the address into the ControlLogix Tag Name, the optional ArrayIndex, and the optional Member Path.
    private boolean parseAddress(String address, ABControlLogixTagManager tagManager) throws AddressNotFoundException {

        boolean valid = false;
        String addr = address;
        isClxInternalTag = address.startsWith("__");
        // Start by looking for a bit part of the address, if so remove it from further tests
        int bitSpecifierNdx = extractBitNumber(addr);
        if (bitSpecifierNdx >= 0) {
            addr = addr.substring(0, bitSpecifierNdx);
        }
        // There is no real way to detect the difference between a Tag name and a Member name, a Tag name can have a "."
        // in it just like a member, a tag name can have a "]" and just like a member. The only rule is that the Tag name
        // is before the first "." that is not part of the Tag name. If the first "." is part of the Tag name, then
        // the second one is the Tag/Member separator.  So once we detect the second "." then that is the tag name
        // terminator
        int tagEndNdx = findTagEnd(addr);
        if (tagEndNdx > 0) {
            String tagPath = addr.substring(0, tagEndNdx);
            if(tagEndNdx + 1 < addr.length()){
                memberPath = addr.substring(tagEndNdx + 1);
            }else {
                memberPath = "";
            }
            isClxInternalTag = memberPath.contains("__");
            tagEndNdx = extractTagArrayIndexes(tagPath);
            if (tagEndNdx > 0) {
                tagPath = tagPath.substring(0, tagEndNdx);
            }
            clTag = tagManager.findTag(tagPath);
            if (clTag != null) {
                valid = true;
                if( clTag.isArray() ) {
                    String indexStr = memberPath;
                    // Needs to remove the Member portion here...
                    int ndx = memberPath.indexOf('.');
                    if (ndx >= 0) {
                        indexStr = memberPath.substring(0, ndx);
                        // Set the memberPath to the final path for use below.
                        memberPath = memberPath.substring(ndx+1);
                    }
                    else {
                        // There is no member path, this address is an Array Index.
                        memberPath = "";
                    }
                    extractTagArrayIndexes(indexStr);
                }
            }
        }

        return valid;
    }

    private int extractBitNumber(String tagName) throws AddressNotFoundException {
        int ndx = -1;
        int bitSpecifierNdx = this.address.lastIndexOf('.');
        if (bitSpecifierNdx >= 0) {
            String bitNumber = tagName.substring(bitSpecifierNdx + 1);
            char c = bitNumber.charAt(0);
            if ((c >= '0') && (c <= '9')) {
                try {
                    this.bitNumber = Integer.parseInt(this.address.substring(bitSpecifierNdx + 1));
                    ndx = bitSpecifierNdx;
                }
                catch (Exception e) {
                    throw new AddressNotFoundException(String.format("\"%s\" is not a valid address.", this.address));
                }
            }
        }
        return ndx;
    }

    private int extractTagArrayIndexes(String tagName) {
        int ndx = tagName.indexOf('[');
        if (ndx > 0) {
            String indexStr = tagName.substring(ndx);
            if (indexStr.endsWith("]")) {
                String[] indexes = indexStr.substring(1, indexStr.length() - 1).split(",");
                if( indexes.length >= 1 ) {
                    this.arrayIndex1 = Integer.parseInt(indexes[0]);
                }
                if( indexes.length >= 2 ) {
                    this.arrayIndex2 = Integer.parseInt(indexes[1]);
                }
                if( indexes.length >= 3 ) {
                    this.arrayIndex3 = Integer.parseInt(indexes[2]);
                }
            }
            else {
                ndx = -1;
            }
        }
        return ndx;
    }

    private int extractMemberArrayIndex(String memberName) {
        int ndx = findMemberArrayIndex(memberName);
        if (ndx >= 0) {
            if (ndx + 1 < memberName.length() - 1) {
                try {
                    return Integer.parseInt(memberName.substring(ndx + 1, memberName.length() - 1));
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    private int findMemberArrayIndex(String memberName) {
        int ndx = memberName.lastIndexOf('[');
        if ((ndx > 0) && memberName.endsWith("]")) {
            return ndx;
        }
        return -1;
    }

    public boolean isInternalClxTag() {
        return isClxInternalTag;
    }

    /**
     * Find the location of the End part of a tag address
     * This is tricky since a member name may be "length.<member>" - so we can't look at the names only
     * @param address - Address to look for the end in
     * @return index of the second ".", the address length if there is only one, or -1 if there is none
     */
    public static int findTagEnd(String address){
        int cnt = 0;
        int ndx = 0;
        while( (cnt < 2) && (ndx+1 < address.length()) ) {
            ndx = address.indexOf('.', ndx+1);
            if( ndx >= 0 ) {
                cnt++;
            }
            else {
                break;
            }
        }
        if( cnt == 1 ) {
            ndx = address.length();
        }
        return ndx;
    }

    /**
     * Separate a tag path into 2 parts <tag> and <rest of path>
     * @param address - Address to separate - This may have more than 2 parts
     * @return - List of the First tag name and the rest of the path
     */
    public static List<String> separateTagPath(String address){
        List<String> result = new ArrayList<String>(2);
        int tagEndNdx = findTagEnd(address);
        if( tagEndNdx > 0 ) {
            result.add(address.substring(0, tagEndNdx));
            if( tagEndNdx+1 < address.length() ) {
                result.add(address.substring(tagEndNdx + 1));
            }
        }
        else {
            result.add(address);
        }
        return result;
    }

    /**
     * Get the Display name for this address
     * This would be the last element in the address string
     * @return nice display name for this address
     */
    public String getDisplayName(){
        String displayName = "";
        int ndx = address.lastIndexOf('.');
        if( (ndx >= 0) && (ndx < address.length()-1) ) {
            displayName = address.substring(ndx+1);
        }
        else {
            displayName = address; // Not found return the string at least
        }
        return displayName;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
