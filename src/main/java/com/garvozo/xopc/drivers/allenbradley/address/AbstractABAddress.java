package com.garvozo.xopc.drivers.allenbradley.address;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 * Abstract base class for Allen-Bradley address types
 */
public abstract class AbstractABAddress implements AbstractAddress {


    // *********************  
    // * Abstract methods
    // *********************

    /**
     * A boolean flag indicating if the Address was constructed from a valid address string
     * @return A boolean flag indicating if the Address is a valid address string
     */
    abstract boolean getIsValid();
    
    /**
     * Gets the path for the address
     * @return The address path
     */
    abstract String getAddress();
    
    /**
     * A boolean flag indicating if the tag is a data holding (Leaf) node
     * @return A boolean flag indicating if the tag is a data holding (Leaf) node
     */
    abstract boolean isDataHolder();

    /**
     * For tags that are bit addressed, this is the bit location associated with the address
     * @return A short value indicating the bit location of the tag offset
     */
    abstract short getBitNumber();
    
    /**
     * A boolean flag indicating if the Address has a bit mask.  Some PLC addressing schemes have the
     * ability to perform bit writes using an element size, the current value and a mask.
     * @return A boolean flag indicating if the Address has a bit mask
     */
    abstract boolean hasBitMask();
    
    /**
     * The bitmask value as an integer.  Some PLC's have the ability to perform bit writes by
     * specifying a bitmask.
     * @return An int value of the bit mask specified in the address
     */
    abstract int getBitMask();
    
    /**
     * The number of bytes that represents the value of the tag.
     * @return The number of bytes that represents the value of the tag
     */
    abstract int getByteSize();
    
    /**
     * An boolean flag indicating if the byte size of the PLC tag is variable length or fixed.  Some tags
     * can have a variable length, such as STRING data.  For these tags, preceding bytes are required for
     * specifying the number of bytes that follow the length bytes.
     * @return An boolean flag indicating if the tag is variable length
     */
    abstract boolean isVariableLength(); 
    
    /**
     * The number of length bytes preceding the actual data bytes for the tag.
     * @return The number of length bytes preceding the actual data bytes
     */
    abstract int getLengthByteSize();
    
    /**
     * The PLC data type of the bytes preceding the actual data bytes for the tag.
     * @return The PLC data type of the PLC tag data length bytes
     */
    abstract OpcUaDataType getLengthDataType();
    
    /**
     * A boolean flag indicating if the length of the tag data is held in a sub element
     * @return A boolean flag indicating if the length is a sub element
     */
    abstract boolean isLengthSubElement();
    
    /**
     * A boolean flag indicating if bit writes are allowed for the address
     * @return A boolean flag indicating if bit writes are allowed
     */
    abstract boolean getAllowBitWrites();

    /**
     * Verify that the parsed address is valid
     */
    abstract void validateAddress() throws Exception;
    
    /**
     * This is the file designator of the tag address.  For example, for tag 'N123:4/5' this is 'N'.
     * @return The file designator of the tag
     */
    abstract String getFileDesignator();
    
    /**
     * This is the file number of the tag address.  For example, for tag 'N123:4/5' this is 123.
     * @return The file number of the tag
     */
    abstract short getFileNumber();
    
    /**
     * This is the element number of the tag address.  For example, for tag 'N123:4/5' this is 4.
     * @return The element number of the tag
     */
    abstract short getElementNumber();

    
    /**
     * This is the sub-element designator of the tag address.  For example, for tag 'T4:0.ACC' this is 'ACC'.
     * @return The sub element designator of the tag
     */
    abstract String getSubElementDesignator();

    /**
     * This is the sub-element number of the tag address.
     * @return The sub element number of the tag
     */
    abstract short getSubElementNumber();

    /**
     * The PLC file type code of the tag
     * @return The PLC file type code of the tag
     */
    abstract short getFileTypeCode();

    
    /**
     * An boolean flag indicating if the file represented by this tag contains subelements
     * @return An boolean flag indicating if the file represented by this tag contains subelements
     */
    abstract boolean hasSubElements();
}
