package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.util.AddressNotFoundException;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

/**
 * SLC Address class
 */

public class ABSLCAddress extends ABAddress {
	
	/** Cached file map */
	protected static ABFileInfo fileInfo = null;
	/**
	 * This lock and map are separate from the PLC-5 ones, because each address class keeps its own
	 * static fileInfo. All reads and rebuilds of it go through this lock.
	 */
	private static Object fileInfoLock = new Object();  // MUST be synchronized for all address types
	
	/**
	 * Static method for retrieving the file info map
	 */
	public static ABFileInfo getABFileInfo() {
		synchronized(fileInfoLock) {
			// The map is built on first use. createFileInfo re-enters this monitor, which Java
			// allows.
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
	 * This static method creates the file map based on the SLC addressing scheme.
	 */
	public static void createFileInfo() {
		synchronized(fileInfoLock) {
			// Each call replaces the whole map. References returned earlier keep the old instance.
			fileInfo = new ABFileInfo();
			// In Java, (short) 65535 wraps to -1.
			fileInfo.addFile("GETPROCESSORINFO",2610, OpcUaDataType.Int16, (short) 0, true, false, (short) 65535, (short) 65535);	// Get Processor Info (Request Only)
			fileInfo.addFile("503P",2610, OpcUaDataType.Int16, (short) 0, true, false, (short) 1, (short) 1, (short) 46);			// 503P Processor Info (Monitor only)
			fileInfo.addFile("504P",2610, OpcUaDataType.Int16, (short) 0, true, false, (short) 1, (short) 1, (short) 46);			// 504P Processor Info (Monitor only)
			fileInfo.addFile("505P",2610, OpcUaDataType.Int16, (short) 0, true, false, (short) 1, (short) 1, (short) 46);			// 505P Processor Info (Monitor only)
			// Unlike PLC-5, SLC I/O element numbers are parsed as decimal in parseAddress.
			fileInfo.addFile("O",320, OpcUaDataType.Int16, (short) 16, false, true, (short) 139, (short) 130);						// Output File
			fileInfo.addFile("I",320, OpcUaDataType.Int16, (short) 16, true, false, (short) 140, (short) 131);						// Input File
			fileInfo.addFile("S",100, OpcUaDataType.Int16, (short) 16, false, true, (short) 132, (short) 132);						// Status File
			fileInfo.addFile("B",256, OpcUaDataType.Int16, (short) 16, false, true, (short) 133, (short) 133);						// Binary File
			
			ABFileInfo.ABFile tFile = fileInfo.addFile("T",256, null, (short) 134, (short) 134);									// Timer File
			tFile.addSubElement("EN", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			tFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			tFile.addSubElement("TT", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			tFile.addSubElement("PRE", OpcUaDataType.UInt16, (short) 16, (short) 1);
			tFile.addSubElement("ACC", OpcUaDataType.UInt16, (short) 16, (short) 2);
			
			ABFileInfo.ABFile cFile = fileInfo.addFile("C",256, null, (short) 135, (short) 135);									// Counter File
			cFile.addSubElement("CU", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			cFile.addSubElement("CD", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			cFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			cFile.addSubElement("OV", OpcUaDataType.UInt16, true, (short) 0, (short) 12);
			cFile.addSubElement("UN", OpcUaDataType.UInt16, true, (short) 0, (short) 11);
			cFile.addSubElement("UA", OpcUaDataType.UInt16, true, (short) 0, (short) 10);
			cFile.addSubElement("PRE", OpcUaDataType.Int16, (short) 16, (short) 1);
			cFile.addSubElement("ACC", OpcUaDataType.Int16, (short) 16, (short) 2);
			
			ABFileInfo.ABFile rFile = fileInfo.addFile("R",256, null, (short) 136, (short) 136);									// Control File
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
			
			fileInfo.addFile("N",256, OpcUaDataType.Int16, (short) 16, false, true, (short) 137, (short) 137);						// Integer File
			fileInfo.addFile("F",256, OpcUaDataType.Float, (short) 138, (short) 138);											// Float File
			
			
			ABFileInfo.ABFile stFile = fileInfo.addFile("ST",256, OpcUaDataType.String, (short) 141, (short) 141);						// String File
			stFile.addSubElement("LEN", OpcUaDataType.UInt16, true);
			stFile.addSubElement("STR", OpcUaDataType.String, false, 82);
			stFile.setLengthSubElement("LEN");
			
			// L is the only 32-bit Int32 file in this map.
			fileInfo.addFile("L",256, OpcUaDataType.Int32, (short) 32, false, false, (short) 145, (short) 145);							// Long File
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
			String a = address.toUpperCase();
			
			// find end of file designator
			int ndx1 = findTextEnd(a, 0);
			// Only the leading letters decide the result; nothing after them is checked.
			String fileDesignator = a.substring(0, ndx1+1);

		    ABFileInfo.ABFile abFile = getABFileInfo().getABFile(fileDesignator);
		    return (abFile != null);
		}
	}
	
	/**
	 * Constructor
	 */
	@SuppressWarnings("this-escape")
	public ABSLCAddress(String address) throws AddressNotFoundException {
		super(address);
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
				// handle SLC Style I/O Tags 
				ioType = true;
				// SLC I/O form "I:1.2/3" gives element 1 (decimal), sub IO word 2 and bit 3. The
				// file number is fixed at 0 for O and 1 for I. Without ':' at position 1 none of
				// these fields are set.
				if (a.charAt(1) == ':') {
					// find end of element number
					int ndx2 = findNumericEnd(a, 2);
					fileNumber = (short) (fileDesignator.equals("O") ? 0 : 1);
					elementNumber = Short.parseShort(a.substring(2, ndx2+1));
					if (a.length() > ndx2+2 && a.charAt(ndx2+1) == '.') {
						// find end of sub IO word number
						int ndx3 = findNumericEnd(a, ndx2+2);
						subIOWord = Short.parseShort(a.substring(ndx2+2, ndx3+1));
						// Moving ndx2 to the end of the sub IO word lets the '/' check below work
						// with or without a '.' part.
						ndx2 = ndx3;
					} else {
						subIOWord = 0;
					}
					if (a.length() > ndx2+2 && a.charAt(ndx2+1) == '/') {
						// The bit text runs to the end of the string, so it must be all digits or
						// parseShort throws.
						bitNumber = Short.parseShort(a.substring(ndx2+2));
					}
				}
			} else {
				// find end of file number
				ndx1++;
				int ndx2 = findNumericEnd(a, ndx1);
				
				// get the file number
				fileNumber = Short.parseShort(a.substring(ndx1, ndx2+1));
				
				// For "N7:10/3" the file number ends at index 1. The two increments skip the ':'
				// so the element starts at index 3.
				ndx2++;
				
				// find end of element number
				ndx2++;
				int ndx3 = findNumericEnd(a, ndx2);
				
				// get the element number or bit offset number
				if (a.charAt(ndx2-1) == ':') {
					elementNumber = Short.parseShort(a.substring(ndx2, ndx3+1));
				} else if (a.charAt(ndx2-1) == '/') {
					// In the "B3/42" form, a '/' right after the file number is a bit offset from
					// the file start, with element 0.
					bitNumber = Short.parseShort(a.substring(ndx2, ndx3+1));
					elementNumber = 0;
				}
				
				ndx3++;
				if (ndx3 < a.length()) {
					// Only '.' or '/' may follow the element; any other character rejects the
					// address.
					if (a.charAt(ndx3) != '.' && a.charAt(ndx3) != '/') throw new Exception();
					
					ndx3++;
					// Letters give a sub element, as in "T4:0.ACC". Digits give a bit number.
					// Anything else is rejected.
					if (findTextEnd(a, ndx3) >= 0) subElementDesignator = a.substring(ndx3);
						else if (findNumericEnd(a, ndx3) >= 0) bitNumber = Short.parseShort(a.substring(ndx3));
						else throw new Exception(); 
				}
			}
		}
	}
}
