/*
 * Parses a text address that names a data file, element, optional sub-element and optional bit,
 * and answers layout questions about it. The constructor first has the subclass fill the parsed
 * fields through parseAddress, then looks up the file layout from getFileInfo by the designator,
 * then folds large bit numbers into the element, then validates. Parsed numeric fields hold -32768
 * when the address did not give them. Most getters combine those fields with the looked-up file
 * and its matching sub-element to find size, data type, bit mask and read-only state. Static
 * helpers find designator, letter and digit runs for subclass parsers.
 */
package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.util.AddressNotFoundException;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public abstract class ABAddress extends AbstractABAddress {
	protected ABFileInfo.ABFile abFile = null;
	protected String address = "";
	protected String fileDesignator = "";
	/**
	 * -32768 marks a number the address did not contain, and hasSubIOWord, getBitNumber,
	 * hasBitMask and others test against it.
	 */
	protected short fileNumber = -32768;
	protected short elementNumber = -32768;
	protected short subIOWord = -32768;
	protected String subElementDesignator = "";
	protected short bitNumber = -32768;
	protected boolean ioType = false;
	protected boolean isValid = false;

	public ABAddress() {
	}

	/**
	 * The order matters: normalizeBit needs abFile to be resolved, and validateAddress then checks
	 * the normalized element and bit, not the raw ones.
	 */
	public ABAddress(String address) throws AddressNotFoundException {
		try {
			this.address = address;
			parseAddress(address);
			abFile = getFileInfo().getABFile(fileDesignator);
			if (abFile == null) {
				throw new AddressNotFoundException(String.format("\"%s\" is not a valid address.", address));
			}
			normalizeBit();
			validateAddress();
			isValid = true;
		}
		catch (Exception ex) {
			// This also rewraps the AddressNotFoundException thrown above, so every failure,
			// including a subclass parse error, reaches the caller with the same message.
			throw new AddressNotFoundException(String.format("\"%s\" is not a valid address.", address));
		}
	}

	public abstract ABFileInfo getFileInfo();

	public boolean isIOType() {
		return ioType;
	}

	public short getSubIOWord() {
		return subIOWord;
	}

	public boolean hasSubIOWord() {
		return (subIOWord != -32768);
	}

	@Override
	public boolean getIsValid() {
		return isValid;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getFileDesignator() {
		return fileDesignator;
	}

	@Override
	public short getFileTypeCode() {
		if (abFile != null) {
			return abFile.getFileTypeCode();
		}
		else {
			return 0;
		}
	}

	@Override
	public short getFileNumber() {
		return fileNumber;
	}

	@Override
	public short getElementNumber() {
		return elementNumber;
	}

	@Override
	public String getSubElementDesignator() {
		return subElementDesignator;
	}

	@Override
	public boolean hasSubElements() {
		return (abFile != null) && (abFile.hasSubElements());
	}

	@Override
	public short getSubElementNumber() {
		// Stays -1 when the file has no sub-elements or when the designator matches none of them.
		short subElementNumber = -1;
		if ((abFile != null) && (abFile.hasSubElements())) {
			ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
			if (abFileSubElement != null) {
				subElementNumber = abFileSubElement.getSubElementNumber();
			}
		}
		return subElementNumber;
	}

	@Override
	public boolean isDataHolder() {
		boolean isDataHolder = false;
		if (abFile != null) {
			if (abFile.hasSubElements()) {
				ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
				isDataHolder = (abFileSubElement != null);
			} else {
				isDataHolder = true;
			}
		}
		return isDataHolder;
	}

	@Override
	public short getBitNumber() {
		// An explicit bit from the address wins, then the sub-element's own bit position, and 0 is
		// returned when neither applies.
		short bitNumber = 0;
		if (this.bitNumber != -32768) {
			bitNumber = this.bitNumber;
		} else if ((abFile != null) && (abFile.hasSubElements())) {
			ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
			if (abFileSubElement != null) {
				bitNumber = abFileSubElement.getSubElementBitNumber();
			}
		}
		return bitNumber;
	}

	@Override
	public boolean hasBitMask() {
		boolean hasBitMask = false;
		if (bitNumber != -32768) {
			hasBitMask = true;
		} else if ((abFile != null) && (abFile.hasSubElements())) {
			ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
			if (abFileSubElement != null) {
				hasBitMask = abFileSubElement.hasBitMask();
			}
		}
		return hasBitMask;
	}

	@Override
	public int getBitMask() {
		int bitMask = 0;
		if (bitNumber != -32768) {
			// For example, bit 5 gives mask 0x20.
			bitMask = 1 << bitNumber;
		} else if ((abFile != null) && (abFile.hasSubElements())) {
			ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
			if (abFileSubElement != null) {
				bitMask = abFileSubElement.getSubElementBitMask();
			}
		}
		return bitMask;
	}

	/**
	 * Unlike getByteSize, this keeps the whole element's size for fixed-length files and does not
	 * narrow it to a sub-element.
	 */
	public int getElementByteSize() {
		int byteSize = 0;
		if (abFile != null) {
			if (abFile.isVariableLength()) {
				byteSize = abFile.getFileEntrySize();
			} else {
				byteSize = abFile.getByteSize();
			}
		}
		return byteSize;
	}

	@Override
	public int getByteSize() {
		int byteSize = 0;
		if (abFile != null) {
			byteSize = abFile.getByteSize();
			// Variable-length files with sub-elements use the entry size. Fixed-length ones use
			// the matched sub-element's size and fall back to the file's byte size.
			if (abFile.hasSubElements()) {
				if (abFile.isVariableLength()) {
					byteSize = abFile.getFileEntrySize();
				} else {
					ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
					if (abFileSubElement != null) {
						byteSize = abFileSubElement.getByteSize();
					}
				}
			}
		}
		return byteSize;
	}

	@Override
	public boolean isVariableLength() {
		if (abFile != null) {
			return abFile.isVariableLength();
		} else {
			return false;
		}
	}

	@Override
	public int getLengthByteSize() {
		if (abFile != null) {
			return abFile.getLengthByteSize();
		} else {
			return 0;
		}
	}

	@Override
	public OpcUaDataType getLengthDataType() {
		if (abFile != null) {
			return abFile.getLengthDataType();
		} else {
			return null;
		}
	}

	@Override
	public boolean isLengthSubElement() {
		// An empty designator means none was parsed, so no length lookup is made.
		if ((abFile != null) && (!subElementDesignator.equals(""))) {
			return abFile.isLengthSubElement(subElementDesignator);
		} else {
			return false;
		}
	}

	public short getBrowseMemoryAddress() {
		if (abFile != null) {
			return abFile.getMemoryAddress();
		} else {
			return 0;
		}
	}

	@Override
	public int compareTo(AbstractAddress o) {
		// The cast requires the other address to be an ABAddress.
		ABAddress address = (ABAddress)o;
		if (!fileDesignator.equals(address.fileDesignator)) {
			return fileDesignator.compareTo(address.fileDesignator);
		}
		if (fileNumber != address.fileNumber) {
			// compareUnsigned sign-extends the shorts, so the -32768 marker and any negative value
			// sort after every non-negative number.
			return Integer.compareUnsigned(fileNumber, address.fileNumber);
		}
		if (elementNumber != address.elementNumber) {
			return Integer.compareUnsigned(elementNumber, address.elementNumber);
		}
		if (!subElementDesignator.equals(address.subElementDesignator)) {
			// Different designators are ordered by sub-element number. An unknown designator gives
			// -1, which compares as the largest.
			return Integer.compareUnsigned(getSubElementNumber(), address.getSubElementNumber());
		}
		// Sub-I/O words break ties only when both addresses are I/O typed. bitNumber is never
		// compared, so addresses that differ only by bit compare equal.
		if (isIOType() && address.isIOType() && (subIOWord != address.subIOWord)) {
			return Integer.compareUnsigned(subIOWord, address.subIOWord);
		}
		return 0;
	}

	@Override
	public OpcUaDataType getDataType() {
		OpcUaDataType dataType = null;
		if (abFile != null) {
			// An explicit bit makes the value Boolean. The sub-element's type overrides the file's
			// type only when no bit was given.
			if (bitNumber != -32768) {
				dataType = OpcUaDataType.Boolean;
			} else {
				dataType = abFile.getDataType();
			}
			if (abFile.hasSubElements()) {
				ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
				if ((abFileSubElement != null) && (bitNumber == -32768)) {
					dataType = abFileSubElement.getDataType();
				}
			}
		}
		return dataType;
	}

	@Override
	public byte[] getValue(Variant obj, Object[] extra) throws Exception {
		return null;
	}

	@Override
	public Variant getValue(byte[] obj, int offset, Object[] extra) {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		boolean readOnly = true;
		// When no file was resolved, the address counts as read-only. A matched sub-element's flag
		// replaces the file's flag.
		if (abFile != null) {
			readOnly = abFile.getReadOnly();
			if (abFile.hasSubElements()) {
				ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
				if (abFileSubElement != null) {
					readOnly = abFileSubElement.getReadOnly();
				}
			}
		}
		return readOnly;
	}

	@Override
	public boolean getAllowBitWrites() {
		boolean allowBitWrites = false;
		if (abFile != null) {
			allowBitWrites = abFile.getAllowBitWrites();
		}
		return allowBitWrites;
	}

	protected abstract void parseAddress(String address) throws Exception;

	@Override
	protected void validateAddress() throws Exception {
		// The file layout judges the parsed numbers. A false result becomes an exception that the
		// constructor turns into AddressNotFoundException.
		if (!abFile.validateAddress(fileNumber, elementNumber, bitNumber, subElementDesignator)) {
			throw new Exception();
		}
	}


	/**
	 * Walks back from the ':' over digits, or from the '/' when there is no colon, and returns the
	 * index of the last character before the file number. For "N7:0" the index of ':' is 2, '7' is
	 * skipped, and 0 is returned. The result is -1 when neither separator exists or when only
	 * digits precede it.
	 */
	protected static int findFileDesignatorEnd(String address) {
		int ndx = address.indexOf(':');
		if (ndx >= 0) {
			while(--ndx >= 0) {
				char c = address.charAt(ndx);
				if ((c < '0') || (c > '9')) {
					return ndx;
				}
			}
			return ndx;
		}
		else {
			ndx = address.indexOf('/');
			if (ndx >= 0) {
				while(--ndx >= 0) {
					char c = address.charAt(ndx);
					if ((c < '0') || (c > '9')) {
						return ndx;
					}
				}
			}
			return ndx;
		}
	}

	/**
	 * Returns the index of the last character in the run of uppercase A-Z letters starting at
	 * startNdx. For example, "T4:0.ACC" from 5 gives 7. The result is -1 when the first character
	 * is not a capital letter or startNdx is past the end.
	 */
	protected static int findTextEnd(
			String address,
			int startNdx) {
		int endNdx = -1;

		for (int ndx = startNdx; ndx < address.length(); ++ndx) {
			char c = address.charAt(ndx);
			if ((c < 'A') || (c > 'Z')) {
				break;
			}
			endNdx = ndx;
		}
		return endNdx;
	}

	/**
	 * Same scan as findTextEnd but over digits. For example, "N7:15" from 3 gives 4, and it
	 * returns -1 if no digit starts at startNdx.
	 */
	protected static int findNumericEnd(
			String address,
			int startNdx) {
		int endNdx = -1;

		for (int ndx = startNdx; ndx < address.length(); ++ndx) {
			char c = address.charAt(ndx);
			if ((c < '0') || (c > '9')) {
				break;
			}
			endNdx = ndx;
		}
		return endNdx;
	}

	/**
	 * Moves whole elements out of an oversized bit. With 16 bits per element, element 2 bit 35
	 * gives offset 2, element 4 and bit 3. A matched sub-element's width replaces the file's
	 * width, and a width of zero or less leaves the fields unchanged.
	 */
	protected void normalizeBit() {
		if ((abFile != null) &&
			(elementNumber != -32768) &&
			(bitNumber != -32768)) {
			short bitsPerElement = abFile.getBitsPerElement();
			if (abFile.hasSubElements()) {
				ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
				if (abFileSubElement != null) {
					bitsPerElement = abFileSubElement.getBitsPerElement();
				}
			}
			if (bitsPerElement > 0) {
				short offset = (short) (bitNumber / bitsPerElement);
				elementNumber += offset;
				bitNumber %= bitsPerElement;
			}
		}
	}

	/**
	 * Rewrites the text after the first '/', or after the first '.' when there is no '/', as a
	 * plain decimal joined by '/'. For example, "B3/007" becomes "B3/7" and "N7:0.05" becomes
	 * "N7:0/5".
	 */
	public static String removeLeadingZeros(String address) {
		String correctedAddress = address;

		try {
			int ndx = correctedAddress.indexOf('/');
			if (ndx < 0) {
				ndx = correctedAddress.indexOf('.');
			}
			if ((ndx >= 0) &&
				(ndx < (correctedAddress.length() - 1))) {
				char digit = correctedAddress.charAt(ndx + 1);
				if ((digit >= '0') && (digit <= '9')) {
					String base = correctedAddress.substring(0, ndx);
					// The whole tail is parsed, so a tail such as "5x" throws. The exception is
					// swallowed and the input is returned unchanged.
					Integer bit = Integer.parseInt(correctedAddress.substring(ndx + 1));
					correctedAddress = String.format("%s/%d", base, bit);
				}
			}
		}
		catch (Exception ex) {
		}

		return correctedAddress;
	}
}
