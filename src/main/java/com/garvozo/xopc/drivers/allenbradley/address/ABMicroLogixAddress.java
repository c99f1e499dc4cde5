/*
 * Parses MicroLogix-style data-table addresses into the file, element, sub-word, bit and
 * sub-element fields of ABAddress, and keeps one static file table shared by every instance. The
 * table is built lazily on first request or rebuilt when createFileInfo is called directly. It
 * maps each file designator to its settings and, for structured files, to named sub-elements.
 * parseAddress and validateFolder look designators and sub-elements up in that table. All table
 * access goes through one lock.
 */
package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.util.AddressNotFoundException;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class ABMicroLogixAddress extends ABAddress {
	// Fields
	protected static ABFileInfo fileInfo = null;
	/**
	 * Guards every read and rebuild of fileInfo. Java monitors are reentrant, so validateFolder
	 * can call getABFileInfo while already holding the lock.
	 */
	private static Object fileInfoLock = new Object();
	
	// Constructor
	public ABMicroLogixAddress(String address) throws AddressNotFoundException {
		super(address);
	}

	// Accessors
	@Override
	public ABFileInfo getFileInfo() {
		// Builds the table lazily under the lock, so concurrent first callers build it once and
		// all get the same object.
		synchronized (fileInfoLock) {
			if (fileInfo == null) {
				createFileInfo();
			}
			return fileInfo;
		}
	}
	
	/**
	 * Static twin of getFileInfo for callers with no address instance.
	 */
	public static ABFileInfo getABFileInfo() {
		synchronized (fileInfoLock) {
			if (fileInfo == null) {
				createFileInfo();
			}
			return fileInfo;
		}
	}

	// Static Utils
	public static void createFileInfo() {
		synchronized (fileInfoLock) {
			// Each call replaces the whole table, so a direct call discards whatever the previous
			// table held.
			fileInfo = new ABFileInfo();
			// Add Special Files
			fileInfo.addFile("GETPROCESSORINFO", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) -1, (short) -1);
			fileInfo.addFile("1763-LEC", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 2, (short) 2, (short) 46);
			fileInfo.addFile("1762-LRC", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 2, (short) 2, (short) 46);
			fileInfo.addFile("1766-LEC", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 3, (short) 3, (short) 56);
			fileInfo.addFile("1764-LSP", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 2, (short) 2, (short) 46);
			fileInfo.addFile("UNKNOWNA", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 3, (short) 3, (short) 46);
			fileInfo.addFile("UNKNOWNB", 2641, OpcUaDataType.Int16, (short) 0, true, false, (short) 2, (short) 2, (short) 46);
			
			// Add Data Files
			fileInfo.addFile("O", 120, OpcUaDataType.Int16, (short) 16, false, true, (short) 139, (short) 130);
			fileInfo.addFile("I", 120, OpcUaDataType.Int16, (short) 16, true, false, (short) 140, (short) 131);
			fileInfo.addFile("S", 100, OpcUaDataType.Int16, (short) 16, false, true, (short) 132, (short) 132);
			fileInfo.addFile("B", 256, OpcUaDataType.Int16, (short) 16, false, true, (short) 133, (short) 133);

			//Add Timer File
			ABFileInfo.ABFile tFile = fileInfo.addFile("T", 256, null, (short) 134, (short) 134);
			// Timer sub-elements are found by name when an address ends in a suffix such as
			// T4:0.ACC.
			tFile.addSubElement("EN", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			tFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			tFile.addSubElement("TT", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			tFile.addSubElement("PRE", OpcUaDataType.UInt16, (short) 16, (short) 1);
			tFile.addSubElement("ACC", OpcUaDataType.UInt16, (short) 16, (short) 2);
			
			//Add Counter File
			ABFileInfo.ABFile cFile = fileInfo.addFile("C", 256, null, (short) 135, (short) 135);
			cFile.addSubElement("CU", OpcUaDataType.UInt16, true, (short) 0, (short) 15);
			cFile.addSubElement("CD", OpcUaDataType.UInt16, true, (short) 0, (short) 14);
			cFile.addSubElement("DN", OpcUaDataType.UInt16, true, (short) 0, (short) 13);
			cFile.addSubElement("OV", OpcUaDataType.UInt16, true, (short) 0, (short) 12);
			cFile.addSubElement("UN", OpcUaDataType.UInt16, true, (short) 0, (short) 11);
			cFile.addSubElement("UA", OpcUaDataType.UInt16, true, (short) 0, (short) 10);
			cFile.addSubElement("PRE", OpcUaDataType.Int16, (short) 16, (short) 1);
			cFile.addSubElement("ACC", OpcUaDataType.Int16, (short) 16, (short) 2);
			
			//Add Control File
			ABFileInfo.ABFile rFile = fileInfo.addFile("R", 256, null, (short) 136, (short) 136);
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

			// Add Integer File
			fileInfo.addFile("N", 256, OpcUaDataType.Int16, (short) 16, false, true, (short) 137, (short) 137);
			
			// Add Float File
			fileInfo.addFile("F", 256, OpcUaDataType.Float, (short) 138, (short) 138);
			
			// Add String File
			ABFileInfo.ABFile stFile = fileInfo.addFile("ST", 256, OpcUaDataType.String, (short) 141, (short) 141);
			stFile.addSubElement("LEN", OpcUaDataType.UInt16, true);
			stFile.addSubElement("STR", OpcUaDataType.String, false, 82);
			// Must follow the addSubElement call for LEN, since it names that sub-element as the
			// string's length holder.
			stFile.setLengthSubElement("LEN");
			
			// Add Long File
			fileInfo.addFile("L", 256, OpcUaDataType.Int32, (short) 32, false, false, (short) 145, (short) 145);
		}
	}
	
	public static boolean validateFolder(String address) {
		synchronized (fileInfoLock) {
			// Matching is case-insensitive because the address is upper-cased before any lookup.
			String upperAddress = address.toUpperCase();
			int ndx1 = findTextEnd(upperAddress, 0);
			// Only the leading letter run is checked, so "n7" and "N" validate alike and any
			// number after it is ignored.
			String fileDesignator = upperAddress.substring(0, ndx1 + 1);
			ABFileInfo.ABFile abFile = getABFileInfo().getABFile(fileDesignator);
			return (abFile != null);
		}
	}

	// Methods
	@Override
	protected void parseAddress(String address) throws Exception {
		synchronized (fileInfoLock) {
			String upperAddress = address.toUpperCase();
			int ndx1 = findFileDesignatorEnd(upperAddress);
			fileDesignator = upperAddress.substring(0, ndx1 + 1);
			// I/O files carry no file number in the address; it is fixed at 0 for O and 1 for I.
			if (fileDesignator.equals("O") || fileDesignator.equals("I")) {
				ioType = true;
				// Trace for "O:3.1/5", with designator O: element 3, then '.' gives subIOWord 1,
				// then '/' gives bitNumber 5.
				if (upperAddress.charAt(1) == ':') {
					int ndx2 = findNumericEnd(upperAddress, 2);
					fileNumber = (short) (fileDesignator.equals("O") ? 0 : 1);
					elementNumber = Short.parseShort(upperAddress.substring(2, ndx2 + 1));
					if (upperAddress.length() > ndx2 + 2 && upperAddress.charAt(ndx2 + 1) == '.') {
						int ndx3 = findNumericEnd(upperAddress, ndx2 + 2);
						subIOWord = Short.parseShort(upperAddress.substring(ndx2 + 2, ndx3 + 1));
						ndx2 = ndx3;
					}
					else {
						// Without a ".word" part the sub-word defaults to 0.
						subIOWord = 0;
					}
					// Only the '/' check uses ndx2 here, and ndx2 has been moved past any sub-word
					// so that the bit follows it.
					if (upperAddress.length() > ndx2 + 2 && upperAddress.charAt(ndx2 + 1) == '/') {
						bitNumber = Short.parseShort(upperAddress.substring(ndx2 + 2));
					}
				}
			}
			else {
				// Trace for "N7:12/3": file number 7, then the numeric run after ':' gives element
				// 12.
				int ndx2 = findNumericEnd(upperAddress, ndx1 + 1);
				fileNumber = Short.parseShort(upperAddress.substring(ndx1 + 1, ndx2 + 1));
				// The end of the run after the separator is found before the separator is known,
				// so ':' and '/' both use it.
				int ndx3 = findNumericEnd(upperAddress, ndx2 + 2);
				if (upperAddress.charAt(ndx2 + 1) == ':') {
					elementNumber = Short.parseShort(upperAddress.substring(ndx2 + 2, ndx3 + 1));
				}
				else if (upperAddress.charAt(ndx2 + 1) == '/') {
					// Form such as "B3/17": a bit addressed straight from the file start, counted
					// from element 0.
					bitNumber = Short.parseShort(upperAddress.substring(ndx2 + 2,  ndx3 + 1));
					elementNumber = 0;
				}
				// Any text left after the element must start with '.' or '/'. Otherwise parsing
				// fails with a plain Exception.
				if (ndx3 + 1 < upperAddress.length()) {
					if (upperAddress.charAt(ndx3 + 1) == '.' || upperAddress.charAt(ndx3 + 1) == '/') {
						ndx3 += 2;
					}
					else {
						throw new Exception();
					}
					// A negative result is taken to mean no letters follow, so the rest is treated
					// as a bit number instead.
					int ndx4 = findTextEnd(upperAddress, ndx3);
					if (ndx4 >= 0) {
						// The whole remaining text becomes the designator, for example "ACC" from
						// "T4:0.ACC".
						subElementDesignator = upperAddress.substring(ndx3);
						ABFileInfo.ABFile file = fileInfo.getABFile(fileDesignator);
						ABFileInfo.ABFile.ABFileSubElement subElement = file.getSubElement(subElementDesignator);
						// Fails for an unknown sub-element designator
						subElement.getSubElementNumber();
					} 
					else {
						int ndx5 = findNumericEnd(upperAddress, ndx3);
						if (ndx5 >= 0) {
							// In "N7:12/3" this takes bitNumber 3 from the text after the '/'.
							bitNumber = Short.parseShort(upperAddress.substring(ndx3));
						}
						else {
							// Reached when the tail after '.' or '/' is neither a name nor a
							// number.
							throw new Exception();
						}
					}
					
				}
				
			}
			
		}
	}
	
	
}
