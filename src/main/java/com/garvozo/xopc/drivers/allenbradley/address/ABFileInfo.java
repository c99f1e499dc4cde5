/*
 * Keeps a registry of Allen-Bradley file definitions keyed by designator, each holding an element
 * limit, data type, bits per element, access flags, two type codes, an optional fixed memory
 * address and optional named sub-elements. Callers register files through addFile, look them up by
 * designator or browse type code, and use validateAddress to check the element, bit and
 * sub-element parts of an address against the matching definition. Only the designator map is
 * guarded by fileInfoLock; the sub-element maps inside each ABFile are not. The value -32768 marks
 * an absent element, bit, memory address or sub-element bit, and Integer.MIN_VALUE marks a byte
 * size not set or not yet computed.
 */
package com.garvozo.xopc.drivers.allenbradley.address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class ABFileInfo {
	// Field
	private Map<String, ABFile> fileInfo;
	/**
	 * Every read and write of fileInfo, including the browse-code scan, synchronizes on this
	 * object.
	 */
	private Object fileInfoLock = new Object();

	public ABFileInfo() {
		synchronized (fileInfoLock) {
			fileInfo = new HashMap<>();
		}
	}

	// Adds a writable file without bit-level settings
	public ABFile addFile(final String designator, final int maxElements, final OpcUaDataType dataType, final short fileTypeCode, final short browseFileTypeCode) {
		// bitsPerElement is 0 here, so ABFile.validateAddress rejects any bit number other than
		// -32768, because every bit value of 0 or more is at least bitsPerElement.
		ABFile abFile = new ABFile(designator, maxElements, dataType, (short) 0, false, false, fileTypeCode, browseFileTypeCode);
		synchronized (fileInfoLock) {
			// put replaces any earlier file with the same designator, and the new object is
			// returned either way.
			fileInfo.put(designator, abFile);
		}
		return abFile;
	}

	// Adds a file without bit-level settings
	public ABFile addFile(final String designator, final int maxElements, final OpcUaDataType dataType, final boolean readOnly, final short fileTypeCode, final short browseFileTypeCode) {
		ABFile abFile = new ABFile(designator, maxElements, dataType, (short) 0, readOnly, false, fileTypeCode, browseFileTypeCode);
		synchronized (fileInfoLock) {
			fileInfo.put(designator, abFile);
		}
		return abFile;
	}

	// Adds a file with bit-level settings
	public ABFile addFile(final String designator, final int maxElements, final OpcUaDataType dataType, final short bitsPerElement, final boolean readOnly, final boolean allowBitWrites, final short fileTypeCode, final short browseFileTypeCode) {
		ABFile abFile = new ABFile(designator, maxElements, dataType, bitsPerElement, readOnly, allowBitWrites, fileTypeCode, browseFileTypeCode);
		synchronized (fileInfoLock) {
			fileInfo.put(designator, abFile);
		}
		return abFile;
	}

	// Adds a file located at a fixed memory address
	public ABFile addFile(final String designator, final int maxElements, final OpcUaDataType dataType, final short bitsPerElement, final boolean readOnly, final boolean allowBitWrites, final short fileTypeCode, final short browseFileTypeCode, final short memoryAddress) {
		// Only this overload passes an explicit memory address; the others reach the ABFile
		// constructor that stores -32768, so hasMemoryAddress is false for them.
		ABFile abFile = new ABFile(designator, maxElements, dataType, bitsPerElement, readOnly, allowBitWrites, fileTypeCode, browseFileTypeCode, memoryAddress);
		synchronized (fileInfoLock) {
			fileInfo.put(designator, abFile);
		}
		return abFile;
	}
	
	public ABFile getABFile(String fileDesignator) {
		synchronized (fileInfoLock) {
			return fileInfo.get(fileDesignator);
		}
	}
	
	/**
	 * Linear scan over the HashMap values; if several files share a browse code, which one is
	 * returned depends on map iteration order. Returns null when none match.
	 */
	public ABFile getABFile(short browseFileTypeCode) {
		synchronized (fileInfoLock) {
			Iterator<ABFile> iterator = fileInfo.values().iterator();
			while (iterator.hasNext()) {
				ABFile file = iterator.next();
				if (file.getBrowseFileTypeCode() == browseFileTypeCode) {
					return file;
				}
			}
			return null;
		}
	}

	/**
	 * Returns null both for an unknown designator and for an address that fails validation, so the
	 * two cases cannot be told apart from the result.
	 */
	public ABFile validateAddress(String fileDesignator, short fileNumber, short elementNumber, short bitNumber, String subElementDesignator) {
		ABFile abFile = getABFile(fileDesignator);
		if (abFile != null) {
			if (abFile.validateAddress(fileNumber, elementNumber, bitNumber, subElementDesignator)) {
				return abFile;
			}
		}
		return null;
	}
	

	
	/**
	 * Non-static inner class, so each instance is created through an ABFileInfo instance.
	 */
	public class ABFile {
		// Fields
		private String designator;
		private int maxElements;
		private short bitsPerElement;
		private OpcUaDataType dataType;
		private boolean readOnly;
		private boolean allowBitWrites;
		private short fileTypeCode;
		private short browseFileTypeCode;
		private short memoryAddress;
		private Map<String, ABFileSubElement> subElements;
		private ABFileSubElement lengthSubElement;
		/**
		 * Cache for getFileEntrySize; Integer.MIN_VALUE means not computed yet.
		 */
		private int fileEntrySize = Integer.MIN_VALUE;

		// Constructors
		public ABFile(final String designator, final int maxElements, final OpcUaDataType dataType, final short bitsPerElement, final boolean readOnly, final boolean allowBitWrites, final short fileTypeCode, final short browseFileTypeCode) {
			this(designator, maxElements, dataType, bitsPerElement, readOnly, allowBitWrites, fileTypeCode, browseFileTypeCode, (short) -32768);
		}

		public ABFile(final String designator, final int maxElements, final OpcUaDataType dataType, final short bitsPerElement, final boolean readOnly, final boolean allowBitWrites, final short fileTypeCode, final short browseFileTypeCode, final short memoryAddress) {
			this.designator = designator;
			this.maxElements = maxElements;
			this.dataType = dataType;
			this.bitsPerElement = bitsPerElement;
			this.readOnly = readOnly;
			this.allowBitWrites = allowBitWrites;
			this.fileTypeCode = fileTypeCode;
			this.browseFileTypeCode = browseFileTypeCode;
			this.memoryAddress = memoryAddress;
			lengthSubElement = null;
		}

		// Accessors
		public String getDesignator() {
			return designator;
		}

		public int getMaxElements() {
			return maxElements;
		}

		public OpcUaDataType getDataType() {
			return dataType;
		}

		public short getBitsPerElement() {
			return bitsPerElement;
		}

		/**
		 * Without a file-level data type, the size falls back to the sum of the sub-element sizes.
		 * getNumBytes gives -1 for types outside its switch.
		 */
		public int getByteSize() {
			if (dataType != null) {
				return ABFileInfo.getNumBytes(dataType);
			}
			else {
				return getFileEntrySize();
			}
		}

		public boolean getReadOnly() {
			return readOnly;
		}

		public boolean getAllowBitWrites() {
			return allowBitWrites;
		}

		public short getFileTypeCode() {
			return fileTypeCode;
		}

		public short getBrowseFileTypeCode() {
			return browseFileTypeCode;
		}

		public short getMemoryAddress() {
			return memoryAddress;
		}

		public boolean hasMemoryAddress() {
			return memoryAddress != -32768;
		}

		public boolean hasSubElements() {
			return subElements != null && !subElements.isEmpty();
		}

		/**
		 * Throws NullPointerException if no sub-element was ever added, so check hasSubElements
		 * first. The list is a new copy in HashMap order.
		 */
		public List<ABFileSubElement> getSubElements() {
			return new ArrayList<ABFileSubElement>(subElements.values());
		}

		public int getFileEntrySize() {
			// Computed once and cached; sub-elements added or a length sub-element set after the
			// first call do not change the cached value.
			if (fileEntrySize == Integer.MIN_VALUE) {
				if (subElements != null) {
					fileEntrySize = 0;
					List<Short> subElementNumbers = new ArrayList<>(subElements.size());
					Iterator<ABFileSubElement> iterator = subElements.values().iterator();
					while (iterator.hasNext()) {
						ABFileSubElement abFileSubElement = iterator.next();
						// Variable-length entries sum every sub-element, including the length
						// sub-element itself. Example: Int16 sub-elements A and B with number 0
						// and C with number 1 give 6 bytes here but 4 in the fixed-length branch,
						// where B or A is skipped as sharing word 0.
						if (isVariableLength()) {
							fileEntrySize += abFileSubElement.getByteSize();
						}
						// Sub-elements sharing a word are counted once
						else if (!subElementNumbers.contains(abFileSubElement.getSubElementNumber())) {
							subElementNumbers.add(abFileSubElement.getSubElementNumber());
							fileEntrySize += abFileSubElement.getByteSize();
						}
					}
				}
				else if (dataType != null) {
					// dataType is non-null here, so getByteSize takes its getNumBytes branch and
					// does not call back into this method.
					fileEntrySize = getByteSize();
				}
				else {
					// Returns 0 without storing it, so the size is recomputed on each call until
					// sub-elements exist.
					return 0;
				}
			}
			return fileEntrySize;
		}

		public void setLengthSubElement(String designator) {
			// The sub-element must already be added; an unknown designator leaves lengthSubElement
			// null and the file stays fixed-length.
			lengthSubElement = getSubElement(designator);
		}

		public boolean isVariableLength() {
			return lengthSubElement != null;
		}

		public int getLengthByteSize() {
			if (lengthSubElement != null) {
				return lengthSubElement.getByteSize();
			}
			else {
				return 0;
			}
		}

		public OpcUaDataType getLengthDataType() {
			if (lengthSubElement != null) {
				return lengthSubElement.getDataType();
			}
			else {
				return null;
			}
		}

		public boolean isLengthSubElement(String designator) {
			if (lengthSubElement != null) {
				// The length sub-element is matched by its designator only.
				return lengthSubElement.designator.equals(designator);
			}
			else {
				return false;
			}
		}

		public ABFileSubElement getSubElement(String designator) {
			if (subElements != null) {
				return subElements.get(designator);
			}
			else {
				return null;
			}
		}

		public void addSubElement(String designator, OpcUaDataType dataType, boolean readOnly) {
			// Bit number -32768 means no bit mask, and maxBytes Integer.MIN_VALUE makes the size
			// come from the data type.
			addSubElement(designator, dataType, readOnly, (short) 0, (short) 0, (short) -32768, Integer.MIN_VALUE);
		}

		public void addSubElement(String designator, OpcUaDataType dataType, boolean readOnly, int maxBytes) {
			addSubElement(designator, dataType, readOnly, (short) 0, (short) 0, (short) -32768, maxBytes);
		}

		public void addSubElement(String designator, OpcUaDataType dataType, short subElementNumber) {
			addSubElement(designator, dataType, false, (short) 0, subElementNumber, (short) -32768, Integer.MIN_VALUE);
		}

		public void addSubElement(String designator, OpcUaDataType dataType, boolean readOnly, short subElementNumber, short subElementBitNumber) {
			addSubElement(designator, dataType, readOnly, (short) 0, subElementNumber, subElementBitNumber, Integer.MIN_VALUE);
		}

		public void addSubElement(String designator, OpcUaDataType dataType, short bitsPerElement, short subElementNumber) {
			addSubElement(designator, dataType, false, bitsPerElement, subElementNumber, (short) -32768, Integer.MIN_VALUE);
		}

		public void addSubElement(String designator, OpcUaDataType dataType, boolean readOnly, short bitsPerElement, short subElementNumber, short subElementBitNumber, int maxBytes) {
			if (subElements == null) {
				subElements = new HashMap<>();
			}
			// A sub-element with an existing designator replaces the earlier one.
			subElements.put(designator, new ABFileSubElement(designator, dataType, readOnly, bitsPerElement, subElementNumber, subElementBitNumber, maxBytes));
		}

		public boolean validateAddress(short fileNumber, short elementNumber, short bitNumber, String subElementDesignator) {
			// An element of -32768 means none was given and is accepted; otherwise it must lie in
			// 0 to maxElements - 1, so with 256 elements 255 passes and 256 fails. fileNumber is
			// never checked.
			boolean valid = (elementNumber == -32768) || ((elementNumber >= 0) && (elementNumber < maxElements));
			if (valid && bitNumber != -32768) {
				// Bits must lie in 0 to bitsPerElement - 1; with 16 bits per element, 15 passes
				// and 16 fails.
				if ((bitNumber < 0) || (bitNumber >= bitsPerElement)) {
					valid = false;
				}
			}
			// The empty string means no sub-element was given; a null designator would throw here
			// once the element and bit checks pass.
			if (valid && !subElementDesignator.equals("")) {
				if (subElements == null || !subElements.containsKey(subElementDesignator)) {
					valid = false;
				}
			}
			return valid;
		}



		public class ABFileSubElement {
			// Fields
			private String designator;
			private OpcUaDataType dataType;
			private boolean readOnly;
			private short bitsPerElement;
			private short subElementNumber;
			private short subElementBitNumber;
			/**
			 * Integer.MIN_VALUE means the byte size is taken from dataType instead.
			 */
			private int maxBlockBytes;

			// Constructors
			public ABFileSubElement(String designator, OpcUaDataType dataType, boolean readOnly, short bitsPerElement, short subElementNumber, short subElementBitNumber, int maxBlockBytes) {
				this.designator = designator;
				this.dataType = dataType;
				this.readOnly = readOnly;
				this.bitsPerElement = bitsPerElement;
				this.subElementNumber = subElementNumber;
				this.subElementBitNumber = subElementBitNumber;
				this.maxBlockBytes = maxBlockBytes;
			}

			// Accessors
			public String getDesignator() {
				return designator;
			}

			public OpcUaDataType getDataType() {
				// A bit-mapped sub-element is exposed as Boolean, while getByteSize still uses the
				// stored underlying type.
				if (hasBitMask()) {
					return OpcUaDataType.Boolean;
				}
				else {
					return dataType;
				}
			}

			public short getBitsPerElement() {
				return bitsPerElement;
			}

			public int getByteSize() {
				if (maxBlockBytes != Integer.MIN_VALUE) {
					return maxBlockBytes;
				}
				else {
					return ABFileInfo.getNumBytes(dataType);
				}
			}

			public boolean getReadOnly() {
				return readOnly;
			}

			public short getSubElementNumber() {
				return subElementNumber;
			}

			public short getSubElementBitNumber() {
				return subElementBitNumber;
			}

			public int getSubElementBitMask() {
				if (hasBitMask()) {
					// Example: bit number 3 gives 1 << 3 = 8. Bit numbers of 32 or more wrap,
					// since Java masks int shift counts to five bits.
					return (1 << subElementBitNumber);
				}
				else {
					return 0;
				}
			}

			public boolean hasBitMask() {
				return subElementBitNumber != -32768;
			}
		}




	}

	/**
	 * Byte widths of the fixed-size OPC UA types; any other type, such as String, yields -1.
	 */
	private static int getNumBytes(OpcUaDataType dataType) {
		switch (dataType) {
			case Boolean:
				return 1;
			case SByte:
				return 1;
			case Byte:
				return 1;
			case Int16:
				return 2;
			case UInt16:
				return 2;
			case Int32:
				return 4;
			case UInt32:
				return 4;
			case Float:
				return 4;
			case Int64:
				return 8;
			case UInt64:
				return 8;
			case Double:
				return 8;
			default:
				return -1;
		}
	}






}
