package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.util.AddressNotFoundException;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 *  PLC-5 addressing class
 */

public class ABPLC5Address extends ABAddress {
	
	/** Cached file map */
	protected static ABFileInfo fileInfo = null;
	/**
	 * Guards the static fileInfo map. Lazy creation and rebuilds both take this lock, so readers
	 * that also take it never see a half-filled map.
	 */
	private static Object fileInfoLock = new Object();  // MUST be synchronized for all addess types
	
	/**
	 * Static method for retrieving the file info map
	 */
	public static ABFileInfo getABFileInfo() {
		synchronized(fileInfoLock) {
			// The map is built on first use. createFileInfo takes this same lock again, which
			// Java's reentrant monitors allow.
			if (fileInfo == null) createFileInfo();
			return fileInfo;
		}
	}
	
	/** 
	 * Get the address map
	 *
	 * @return Returns a map of all the available files for the address type 
	 */
	public ABFileInfo getFileInfo() {
		synchronized(fileInfoLock) {
			if (fileInfo == null) createFileInfo();
			return fileInfo;
		}
	}
	
	/**
	 * This static method creates the file map based on the PLC-5 addressing scheme.
	 */
	public static void createFileInfo() {
		synchronized(fileInfoLock) {
			// Each call replaces the whole map. References handed out earlier keep pointing at the
			// old instance.
			fileInfo = new ABFileInfo();		
			fileInfo.addFile("O",277, OpcUaDataType.Int16, (short) 16, false, true, (short) 320, (short) 320);		// Output File
			fileInfo.addFile("I",277, OpcUaDataType.Int16, (short) 16, true, false, (short) 576, (short) 576);		// Input File
			fileInfo.addFile("S",127, OpcUaDataType.Int16, (short) 16, false, true, (short) 832, (short) 832);		// Status File
			fileInfo.addFile("B",1999, OpcUaDataType.Int16, (short) 16, false, true, (short) 16, (short) 16);			// Binary File
			
			ABFileInfo.ABFile tFile = fileInfo.addFile("T",1999, null, (short) 80, (short) 80);							// Timer File
			tFile.addSubElement("EN", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			tFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			tFile.addSubElement("TT", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			tFile.addSubElement("PRE", OpcUaDataType.UInt16, (short) 16, (short) 1);
			tFile.addSubElement("ACC", OpcUaDataType.UInt16, (short) 16, (short) 2);
			
			ABFileInfo.ABFile cFile = fileInfo.addFile("C",1999, null, (short) 96, (short) 96);							// Counter File
			cFile.addSubElement("CU", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			cFile.addSubElement("CD", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			cFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			cFile.addSubElement("OV", OpcUaDataType.UInt16, true, (short) 0, (short) 12);
			cFile.addSubElement("UN", OpcUaDataType.UInt16, true, (short) 0, (short) 11);
			cFile.addSubElement("UA", OpcUaDataType.UInt16, true, (short) 0, (short) 10);
			cFile.addSubElement("PRE", OpcUaDataType.Int16, (short) 16, (short) 1);
			cFile.addSubElement("ACC", OpcUaDataType.Int16, (short) 16, (short) 2);
			
			ABFileInfo.ABFile rFile = fileInfo.addFile("R",1999, null, (short) 112, (short) 112);						// Control File
			rFile.addSubElement("EN", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			rFile.addSubElement("EU", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			rFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			rFile.addSubElement("EM", OpcUaDataType.UInt16, true, (short) 0, (short) 12);
			rFile.addSubElement("ER", OpcUaDataType.UInt16, true, (short) 0, (short) 11);
			rFile.addSubElement("UL", OpcUaDataType.UInt16, true, (short) 0, (short) 10);
			rFile.addSubElement("IN", OpcUaDataType.UInt16, true, (short) 0, (short) 9);
			rFile.addSubElement("FD", OpcUaDataType.UInt16, true, (short) 0, (short) 8);
			rFile.addSubElement("LEN", OpcUaDataType.UInt16, (short) 16, (short) 1);
			rFile.addSubElement("POS", OpcUaDataType.UInt16, (short) 16, (short) 2);
			
			fileInfo.addFile("N",1999, OpcUaDataType.Int16, (short) 16, false, true, (short) 64, (short) 64);			// Integer File
			fileInfo.addFile("F",1999, OpcUaDataType.Float, (short) 8, (short) 8);										// Float File
			
			ABFileInfo.ABFile stFile = fileInfo.addFile("ST",780, OpcUaDataType.String, (short) 30, (short) 30);			// String File
			stFile.addSubElement("LEN", OpcUaDataType.UInt16, true);
			stFile.addSubElement("STR", OpcUaDataType.String, false, 82);
			stFile.setLengthSubElement("LEN");
		}
	}
	
	
	/**
	 * Static method for validating if the specified folder is an address type supported
	 * by the driver.  If the folder is valid then an Address object can be created
	 * using the path.
	 * @param address The address path to validate
	 * @return A boolean value indicating if the address is a valid node
	 */
	public static boolean validateFolder(String address) {
		synchronized(fileInfoLock) {
			// Upper-casing makes designators case-insensitive, so "n7:0" looks up "N".
			String a = address.toUpperCase();
			
			int ndx1 = findTextEnd(a, 0);
			String fileDesignator = a.substring(0, ndx1+1);

		    ABFileInfo.ABFile abFile = getABFileInfo().getABFile(fileDesignator);
		    return (abFile != null);
		}
	}
	
	/**
	 * Constructor with the specified address string
	 */
	public ABPLC5Address(String address) throws AddressNotFoundException {
		super(address);
	}
	
	/**
	 * Constructor with default values
	 */
	@SuppressWarnings("this-escape")
	public ABPLC5Address(short fileNumber) {
		super();
		this.fileNumber = fileNumber;
	}
	
	/**
	 * Parse the address string
	 */
	protected void parseAddress(String address) throws Exception {
		synchronized(fileInfoLock) {
			String a = address.toUpperCase();
			// find end of file designator
			int ndx1 = findFileDesignatorEnd(a);
			fileDesignator = a.substring(0, ndx1+1);
			
			if (fileDesignator.equals("O") || fileDesignator.equals("I")) {
				// handle I/O tags, the element number is octal
				ioType = true;
				// PLC-5 I/O form "O:17/5": the element is octal, so 17 gives element 15, and the
				// bit follows '/'. The file number is fixed at 0 for O and 1 for I. Without ':' at
				// position 1 none of these fields are set.
				if (a.charAt(1) == ':') {
					int ndx2 = findNumericEnd(a, 2);
					fileNumber = (short) (fileDesignator.equals("O") ? 0 : 1);
					elementNumber = Short.parseShort(a.substring(2, ndx2+1), 8);
					// '/' gives a bit number and '.' a sub IO word, each read to the end of the
					// string. Anything else leaves the sub IO word at 0.
					if (a.length() > ndx2+2 && a.charAt(ndx2+1) == '/') {
						bitNumber = Short.parseShort(a.substring(ndx2+2));
					} else if (a.length() > ndx2+2 && a.charAt(ndx2+1) == '.') {
						subIOWord = Short.parseShort(a.substring(ndx2+2));
					} else {
						subIOWord = 0;
					}
				}
			} else {
				// find end of file number
				ndx1++;
				int ndx2 = findNumericEnd(a, ndx1);
				
				// get the file number
				fileNumber = Short.parseShort(a.substring(ndx1, ndx2+1));
				
				// For "N7:10/3" the file number ends at index 1. The two increments skip the ':'
				// so the element starts at index 3 and ends at index 4.
				ndx2++;
				
				// find end of element number
				ndx2++;
				int ndx3 = findNumericEnd(a, ndx2);
				
				// get the element number or bit offset number
				if (a.charAt(ndx2-1) == ':') {
					elementNumber = Short.parseShort(a.substring(ndx2, ndx3+1));
				} else if (a.charAt(ndx2-1) == '/') {
					// In the "B3/42" form, a '/' right after the file number is a bit offset from
					// the file start. The element starts at 0 and normalizeBit splits the offset.
					bitNumber = Short.parseShort(a.substring(ndx2, ndx3+1));
					elementNumber = 0;
				}
				
				ndx3++;
				if (ndx3 < a.length()) {
					// Only '.' or '/' may follow the element; any other character rejects the
					// address.
					if (a.charAt(ndx3) != '.' && a.charAt(ndx3) != '/') throw new Exception();
					
					ndx3++;
					// Letters after the separator name a sub element, as in "T4:0.ACC". Digits are
					// a bit number. Anything else is rejected.
					if (findTextEnd(a, ndx3) >= 0) subElementDesignator = a.substring(ndx3);
						else if (findNumericEnd(a, ndx3) >= 0) bitNumber = Short.parseShort(a.substring(ndx3));
						else throw new Exception(); 
				}
			}
		}
	}
	
	/**
	 * Verify that the parsed address is valid
	 */
	protected void validateAddress() throws Exception {
		synchronized(fileInfoLock) {
			// Range checks are left to the file entry, and a false result becomes a bare
			// Exception.
			if (!abFile.validateAddress(fileNumber, elementNumber, bitNumber, subElementDesignator)) throw new Exception();	
		}
	}
	
	/**
	 * Normalize the bit number for an address (bit offset to element bit number)
	 */
	protected void normalizeBit() {
		if (abFile != null) {
			if (abFile.getDesignator().equals("O") || abFile.getDesignator().equals("I")) {
				// I/O bit numbers are written with octal digits. 10 to 17 map to 8 to 15, so 13
				// becomes 11. 8 and 9 are not octal digits and become -1.
				if (bitNumber > 7){
					if (bitNumber > 7 && bitNumber < 10) {
						bitNumber = -1;
					} else {
						bitNumber = (short) (bitNumber - 2);
					}
				}
			} else {
				// -32768 marks an unset element or bit number and skips the conversion.
				if (abFile != null && elementNumber != -32768 && bitNumber != -32768) {
					short bitsPerElement = abFile.getBitsPerElement();
					// find length of sub element
					if (abFile.hasSubElements()) {
						// A matching sub element's width replaces the file's width.
						ABFileInfo.ABFile.ABFileSubElement abFileSubElement = abFile.getSubElement(subElementDesignator);
						if (abFileSubElement != null)
							bitsPerElement = abFileSubElement.getBitsPerElement();
					}
					
					// A width of 0 leaves the address unchanged and avoids a division by zero. For
					// "B3/42" with 16 bits: element 0 + 42/16 = 2, bit 42%16 = 10.
					if (bitsPerElement > 0) {
						short offset = (short) (bitNumber / bitsPerElement);
						elementNumber = (short) (elementNumber + offset);
						bitNumber = (short) (bitNumber%bitsPerElement);
					}
				}
			}
		}
    }
}
