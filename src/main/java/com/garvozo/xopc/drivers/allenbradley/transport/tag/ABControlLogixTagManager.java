package com.garvozo.xopc.drivers.allenbradley.transport.tag;

import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.address.ABControlLogixAddress;
import com.garvozo.xopc.drivers.allenbradley.transport.ABByteUtilities;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseData;
import com.garvozo.xopc.drivers.allenbradley.transport.ABResponseOperation;

import io.netty.buffer.ByteBufUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

/**
 * An instance of this class manages the ControlLogix tags, the mapping between
 * tagPaths and CLTags, and the CLTags themselves.
 * 
 */
public class ABControlLogixTagManager implements Serializable {

	// region Image
	// Fields...

	/** Serialized Version ID */
	private static final long serialVersionUID = 1L;

	/**
	 * This structure maps a format code to the definition of that data type. The
	 * format code is used to find the template description for a given structure.
	 * Members of a structure refer to format codes, these format codes are looked
	 * up to find their definitions.
	 * 
	 */
	private Map<Short, ABControlLogixDataType> controlLogixDataTypes;

	/**
	 * lock object for root tag
	 */
	private transient Object rootTagLock;

	/**
	 * Root tag. All controller scoped tags are contained in the root tag.
	 */
	private ABControlLogixTag rootTag;

	/**
	 * The maximum size of a string.
	 */
	private int maxStringSize;

	/**
	 * True means a tag browse has been completed.
	 */
	private boolean browseComplete = false;

	/**
	 * Flag indicates whether the current tag data is up to date with the
	 * controller.
	 */
	private boolean tagDataValid;

	/**
	 * safeToReadWrite indicates that it is safe to perform read/write operations.
	 */
	private transient boolean safeToReadWrite;

	/**
	 * The number of tags added to the tag manager.
	 */
	private int addedTagCount;

	/**
	 * a simple key so we know if the saved tags are valid or should be refreshed
	 */
	private String key;

	/**
	 * the ControlLogix PLC edit number. incremented on every edit action.
	 */
	private int controlLogixEditNumber;

	/**
	 * True means that single dimension STRING arrays are to be hidden from the user...
	 */
	private boolean hideStringArrays;
	
	/**
	 * A reference to the ControlLogixDriver
	 */
	private transient ControlLogixDriver clxDriver;

	/**
	 * A logging object for writing log messages.
	 */
	private static transient Logger log = Logger.getLogger(ABControlLogixTagManager.class);

	// endregion

	/**
	 * Constructor passing the maximum string size
	 * 
	 * @param maxStringSize
	 *            The maximum string size.
	 * @param key
	 *            a tag file database key, used to indicate that saved tags are valid or not
	 */
	public ABControlLogixTagManager(int maxStringSize, String key, boolean hideStringArrays,
					ControlLogixDriver clxDriver) {
		// Set the maximum string size...
		this.maxStringSize = maxStringSize;
		this.clxDriver = clxDriver;
		this.key = key;
		controlLogixDataTypes = new ConcurrentHashMap<Short, ABControlLogixDataType>();
		addedTagCount = 0;
		tagDataValid = false;
		safeToReadWrite = false;
		this.hideStringArrays = hideStringArrays;
		rootTagLock = new Object();
	}

	/**
	 * Deserializes a tag manager from the supplied filePath
	 *
	 * @param filePath the fully qualified file path including device name and .bin extension
	 * @param key a unique key to indicate that a tag manager could be reloaded from disk when the service restarts.
	 * @param clxDriver a reference to the driver instance
	 * @return an instance of the loaded tag manager, otherwise null.
	 */
	public static ABControlLogixTagManager loadTagManager(String filePath, String key, ControlLogixDriver clxDriver) {
		// Attempt to load last known tag list...
		ABControlLogixTagManager tagManager = null;
		try {
			FileInputStream fis = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			tagManager = (ABControlLogixTagManager) ois.readObject();
			// Check if the saved tag list is valid
			if (tagManager.checkKey(key)) {
				tagManager.setBrowseComplete(true);
				tagManager.rootTagLock = new Object();
				tagManager.clxDriver = clxDriver;
				ois.close();
			} else {
				// Checking the key failed, so the saved tag manager is no longer valid
				ois.close();
				tagManager = null;
			}
		} catch (Exception ex) {
			tagManager = null;
			log.debug(String.format("Device tags file not found for filePath of=%s, key=%s",
					filePath, key), ex);
		}
		return tagManager;
	}

	/**
	 * Serializes the tag manager to disk for quick initialization at a future time.
	 *
	 * @param filePath the fully qualified file path of the device tags file.
	 */
	public static void saveTagManager(ABControlLogixTagManager tagManager, String filePath) {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			// Serialize the browse hierarchy and save to disk...
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(tagManager);
			oos.close();
		} catch (Exception ex) {
			log.error(String.format("Error saving browse information to filePath of=%s", filePath));
		}
	}

	/**
	 * Getter for the ControlLogixEditNumber Property.
	 *
	 * @return the current property value.
	 */
	public int getControlLogixEditNumber() {
		return controlLogixEditNumber;
	}

	/**
	 * Setter for the ControlLogixEditNumber Property.
	 *
	 * @param controlLogixEditNumber the new property value.
	 */
	public void setControlLogixEditNumber(int controlLogixEditNumber) {
		this.controlLogixEditNumber = controlLogixEditNumber;
	}

	/**
	 * Returns true if the L7x series or LxxER series PLCs,
	 *         otherwise false.
	 */
	public boolean isL7xOrLxxERSeries() {
		boolean isL7xSeries = false;
		boolean isLxxERSeries = false;
		if (clxDriver.getDeviceInfo() != null) {
			// L7x series is 1769-L7[0-9].*...
			isL7xSeries = clxDriver.getDeviceInfo().getProductName().matches("1769\\-L7[0-9].*") ||
							clxDriver.getDeviceInfo().getProductName().matches("1756\\-L7[0-9].*");
			// LxxER Series is 1769-L[123][0-9]ER.*...
			isLxxERSeries = clxDriver.getDeviceInfo().getProductName().matches("1769\\-L[123][0-9]ER.*");
		}
		return isL7xSeries || isLxxERSeries;
	}

	/**
	 * A simple check to see if the passed in key matches the key provided by the database
	 *
	 * @param key a tag file database key, used to indicate that saved tags are valid or not
	 * @return true if the key's match.
	 */
	private boolean checkKey(String key) {
		return this.key != null ? this.key.equals(key.toLowerCase()) : false;
	}

	/**
	 * Getter for the BrowseComplete Property.
	 * 
	 * @return True if browse is complete, otherwise false.
	 */
	public boolean getBrowseComplete() {
		return browseComplete;
	}

	/**
	 * Getter for the MaxStringSize Property.
	 * 
	 * @return the maximum string size.
	 */
	public int getMaxStringSize() {
		return maxStringSize;
	}

	/**
	 * Sets the BrowseComplete Property.
	 * 
	 * @param browseComplete
	 *            True to indicate browse has completed, false to indicate browse
	 *            in process.
	 */
	public void setBrowseComplete(boolean browseComplete) {
		this.browseComplete = browseComplete;
		tagDataValid = browseComplete;
	}

	/**
	 * Invalidates the current tag data forcing a tag data refresh.
	 */
	public void invalidateTagData() {
		tagDataValid = false;
	}

	/**
	 * Determines if the current tag data is valid.
	 * 
	 * @return True if the tag data is valid, otherwise false.
	 */
	public boolean isTagDataValid() {
		// Is the flag indicating invalid data set?
		if (!tagDataValid) {
			return false;
		}

		// If browse is not completed, then we do not have tag data...
		if (!browseComplete) {
			return false;
		}

		return true;
	}

	/**
	 * Getter for the SafeToReadWrite Property. Indicates that browse is complete
	 * and the system is ready to perform read/write operations.
	 * 
	 * @return true if ready to read/write, otherwise false.
	 */
	public boolean isSafeToReadWrite() {
		return safeToReadWrite;
	}

	/**
	 * Setter for the SafeToReadWrite property.
	 * 
	 * @param safeToReadWrite
	 *            The new boolean value.
	 */
	public void setSafeToReadWrite(boolean safeToReadWrite) {
		this.safeToReadWrite = safeToReadWrite;
	}

	/**
	 * Getter for the AddedTagCount Property.
	 *
	 * @return the number of tags having been added.
	 */
	public int getAddedTagCount() {
		return addedTagCount;
	}

	/**
	 * Getter for the ControlLogixDataTypes Property.
	 * 
	 * @return An instance of the ControlLogixDataTypes.
	 */
	private Map<Short, ABControlLogixDataType> getControlLogixDataTypes() {
		return controlLogixDataTypes;
	}

	/**
	 * This method outputs all of the ControlLogix user defined types to the log.
	 */
	public void logClxTypeInfo() {
		// Header...
		log.info("Begin Log CLX Data Type Information.");
		for (Map.Entry<Short, ABControlLogixDataType> entry : controlLogixDataTypes.entrySet()) {
			// Information detail header...
			log.info(String.format("Details for CLX Data Type %s - %X.", entry.getValue().getMemberName(), entry.getKey()));
			// Log the member detail...
			logClxTypeInfo(entry.getValue(), 0);
		}
		// Footer...
		log.info("End Log CLX Data Type Information.");
	}

	/**
	 * This method outputs a recursive tree structure of the ControlLogix type.
	 * 
	 * @param type
	 *            The ControlLogixDataType to process.
	 */
	private void logClxTypeInfo(ABControlLogixDataType type, int indent) {
		try {
			// Construct the information string...
			StringBuilder sb = new StringBuilder();
			sb.append(StringUtils.repeat('>', indent));
			sb.append("Member Name: ");
			sb.append(type.getMemberName());
			sb.append(", Format Code: ");
			sb.append(String.format("%X", type.getFormatCode()));
			// Determine what kind of tag it is...
			if (type.isRoot()) {
				sb.append(", Kind: ROOT");
			} else if (type.isBoolArray()) {
				sb.append(", Kind: BOOL ARRAY");
			} else if (type.isGlobal()) {
				sb.append(", Kind: GLOBAL");
			} else if (type.isMapLocal()) {
				sb.append(", Kind: MAP LOCAL");
			} else if (type.isRoutine()) {
				sb.append(", Kind: ROUTINE");
			} else if (type.isTask()) {
				sb.append(", Kind: TASK");
			} else if (type.isSystem()) {
				sb.append(", Kind: SYSTEM");
			} else if (type.isStructured()) {
				sb.append(", Kind: STRUCTURE");
			} else if (type.isAtomic()) {
				sb.append(", Kind: ATOMIC");
			}
			sb.append(", Member Offset: ");
			sb.append(type.getMemberOffset());
			sb.append(", Array Dimension: ");
			sb.append(type.getArrayDimension());
			sb.append(", Byte Size: ");
			sb.append(type.getByteSize());
			if (type.isStructured() && type.getNumberElements() > 0) {
				// This is for user defined tags...
				sb.append(", Member Count: ");
				sb.append(type.getNumberElements());
				sb.append(", Size: ");
				sb.append(type.getTemplateSize());
			}
			if (type.hasBitMask()) {
				sb.append(", Bit Mask: ");
				sb.append(String.format("%X", type.getBitMask()));
			}

			// Log the information...
			log.info(sb.toString());
			// If it is not an atomic member, go through every item adding it to
			// the list...
			if (!type.isAtomic() && type.hasMembers()) {
				for (ABControlLogixDataType childType : type.getMembers()) {
					logClxTypeInfo(childType, indent + 1);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Adds a ControlLogix data type to the ControlLogix data type cache.
	 * 
	 * @param dataType
	 *            The data type to add.
	 */
	public void addDataType(ABControlLogixDataType dataType) {
		getControlLogixDataTypes().put(dataType.getFormatCode(), dataType);
	}

	/**
	 * Getter for the RootTag Property.
	 * 
	 * @return The current root tag.
	 */
	public ABControlLogixTag getRootTag() {
		return rootTag;
	}

	/**
	 * Adds a tag to this tag manager at the specified level. Adds a new tag to the
	 * ControlLogix tag hierarchy.
	 * 
	 * @param parentTag
	 *            Tong based parent tag, may be null.
	 * @param instanceID
	 *            The tags instance identifier.
	 * @param tagName
	 *            The tag name.
	 * @param formatCode
	 *            The tag data type format code.
	 * @return The tag that was added.
	 */
	public ABControlLogixTag addTag(ABControlLogixTag parentTag, short instanceID, String tagName, short formatCode) {
		// default the dimension parameter...
		return addTag(parentTag, instanceID, tagName, formatCode, 0, 0, 0);
	}

	/**
	 * Adds a tag to this tag manager at the specified level. Adds a new tag to the
	 * ControlLogix tag hierarchy.
	 * 
	 * @param parentTag
	 *            Tong based parent tag, may be null.
	 * @param instanceID
	 *            The tags instance identifier.
	 * @param tagName
	 *            The tag name.
	 * @param formatCode
	 *            The tag data type format code.
	 * @param arrayDimension1
	 *            The number of elements in dimension 1.
	 * @param arrayDimension2
	 *            The number of elements in dimension 2.
	 * @param arrayDimension3
	 *            The number of elements in dimension 3.
	 * @return The tag that was added.
	 */
	public ABControlLogixTag addTag(ABControlLogixTag parentTag,
					short instanceID,
					String tagName,
					short formatCode,
					int arrayDimension1,
					int arrayDimension2,
					int arrayDimension3) {
		ABControlLogixTag addedTag = null;

		ABControlLogixDataType dataType = findDataType(formatCode);
		if (dataType == null) {
			dataType = addDataType(formatCode, arrayDimension1, tagName);
		}
		synchronized (rootTagLock) {
			// If a root tag has not been set yet or this is a root item, then it
			// has no parent...
			if (rootTag == null) {
				rootTag = new ABControlLogixTag(null, tagName, instanceID, dataType, arrayDimension1,
								arrayDimension2, arrayDimension3);
				addedTag = rootTag;
			} else {
				// set the parent to the global tag if tag is not browseable or global.
				if (!dataType.isBrowseable() && !dataType.isGlobal()
								&& parentTag.getDataType().isRoot() && !dataType.isMapLocal()
								&& !dataType.isTask()) {
					// get global tag instance.
					parentTag = rootTag.findGlobalTag();
				}

				if (parentTag != null) {
					int newArrayDimension1 = arrayDimension1;
					if (dataType.isBoolArray()) {
						newArrayDimension1 = 0;
					}
					// This is a child item. Find the parent and add to the
					// hierarchy
					addedTag = new ABControlLogixTag(parentTag, tagName, instanceID, dataType,
									newArrayDimension1, arrayDimension2, arrayDimension3);
					parentTag.addChild(tagName, addedTag);
				} else {
					log.warn(String.format("Parent couldn't be found while adding tag: %s, Instance ID: "
									+ "%h, Format Code: %h", tagName,
									(instanceID & 0x0000ffff), (formatCode) & 0x0000ffff));
				}
			}
		}

		if (addedTag != null) {
			// Increment the number of tags added...
			addedTagCount++;
		}
		
		// Return the tag that was added...
		return addedTag;
	}

	/**
	 * Tag verification is not performed; this always returns false.
	 *
	 * @param tagPath the tag path to verify
	 * @return false
	 */
	public boolean verifyTag(String tagPath) {
		boolean verified = false;
		
		return verified;
	}

	/**
	 * Looks for a tag in the ControlLogix tag hierarchy.
	 * 
	 * @param tagPath
	 *            The full tag path using dot notation.
	 * @return The tong based tag, otherwise null if a tag could not be found.
	 */
	public ABControlLogixTag findTag(String tagPath) {
		ABControlLogixTag tag;
		synchronized (rootTagLock) {
			// This can be needed to extract exact controller scope tag
			// definitions...
			String path = removeAllArrayFolders(tagPath); // reduces '[' workload
			tag = rootTag.findTag(path); // reduces '[' workload
		}
		return tag;
	}

	/**
	 * Looks for a tag in the ControlLogix tag hierarchy.
	 * 
	 * @param clDataType The ABControlLogixDataType definition used to locate the tag.
	 * @return The associated ABControlLogixTag, if found.
	 */
	public ABControlLogixTag findTag(ABControlLogixDataType clDataType) {
		ABControlLogixTag tag;
		synchronized (rootTagLock) {
			tag = rootTag.findTag(clDataType);
		}
		return tag;
	}

	/**
	 * Returns the next missing browse item the address hierarchy. When null, all
	 * browse actions are complete.
	 * 
	 * @return The next item to get missing browse info on.
	 */
	public ABControlLogixTag getNextMissingBrowse() {
		ABControlLogixTag nextBrowseTag;
		synchronized (rootTagLock) {
			nextBrowseTag = rootTag.getNextBrowseTag();
		}
		return nextBrowseTag;
	}

	/**
	 * This method finds the ControlLogixDataType for the specified format code
	 * 
	 * @param formatCode
	 *            The type code to get info on (e.g. 0x0FCE).
	 * @return The ControlLogixTag type, otherwise null if the format code cannot
	 *         be found.
	 */
	public ABControlLogixDataType findDataType(short formatCode) {
		ABControlLogixDataType result = null;
		// Walk the types, looking for the specified format code...
		for (ABControlLogixDataType type : controlLogixDataTypes.values()) {
			result = type.findDataType(formatCode);
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Certain types of structured data in the PLC has an empty type when
	 * downloaded. If this is encountered, the type information needs to be located
	 * and used.
	 * 
	 * @param clDataType
	 *            The data type to validate.
	 * @return The correctly populated data type.
	 */
	public ABControlLogixDataType validateDataType(ABControlLogixDataType clDataType) {
		if (clDataType.isStructured() && !clDataType.hasMembers()) {
			return findDataType(clDataType.getFormatCode());
		}
		return clDataType;
	}

	/**
	 * This method adds a data type to the ControlLogix type cache.
	 * 
	 * @param formatCode
	 *            The type code to add.
	 * @param arrayDimension
	 * 			  The array dimension of the data type.
	 *@param memberName
	 * 			  The data type name, used to explicitly set booleans.
	 * @return The ABControlLogixDataType structure reflecting the data type.
	 */
	public ABControlLogixDataType addDataType(short formatCode, int arrayDimension, String memberName) {
		ABControlLogixDataType dataType = new ABControlLogixDataType(formatCode, arrayDimension, memberName);
		controlLogixDataTypes.put(formatCode, dataType);
		return dataType;
	}

	/**
	 * This method walks the member definitions looking for the specified member
	 * path returned.
	 * 
	 * @param clDataType
	 *            The parent data type to use when looking for the specified
	 *            member.
	 * @param memberPath
	 *            The members to walk using dot notation (ex. member1.member2). Can
	 *            include array indicies.
	 * @return The ControlLogixDataType associated with the specified member
	 *         path...
	 */
	public ABControlLogixDataType findMember(ABControlLogixDataType clDataType, String memberPath) {
		ABControlLogixDataType result = null;
		// Input verification...
		if (clDataType.isAtomic()) {
			if (StringUtils.isBlank(memberPath) || !StringUtils.isNumeric(memberPath)) {
				result = clDataType;
			}
		} else if (clDataType.hasMembers()) {
			String childMemberName;
			// Perform validation on the passed in memberPath...
			if (StringUtils.isBlank(memberPath)) {
				return null;
			}
			int ndx = memberPath.indexOf('.');
			if (ndx < 0) {
				// Determine the child member name...
				// This is a single element... but could be an array...
				if (clDataType.isBoolArray()) {
					// For array type structures, the array dimension is indicated by the bit mask...
					childMemberName = memberPath;
				} else {
					// This is a single element possibly an array...
					childMemberName = extractTagName(memberPath);
				}
				for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
					if (childMemberName.equals(childDataType.getMemberName())) {
						if (childDataType.isBoolArray() && childDataType.hasMembers() && memberPath.endsWith("]")) {
							// Need to find the sub-member...
							for (ABControlLogixDataType arrayDataType : childDataType.getMembers()) {
								if (memberPath.equals(arrayDataType.getMemberName())) {
									result = arrayDataType;
									break;
								}
							}
							break;
						}
						// Array index is handled by the format code, ignore the array indicies...
						result = childDataType;
						break;
					}
				}
				return result;
			}
			// We have more elements. Extract them into subfields...
			String memberPathElement = memberPath.substring(0, ndx);
			childMemberName = memberPathElement;
			if (clDataType.isArray() || memberPathElement.endsWith("]")) {
				childMemberName = extractTagName(memberPathElement);
			}
			for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
				if (childMemberName.equals(childDataType.getMemberName())) {
					// Validate if needed...
					ABControlLogixDataType realDataType = validateDataType(childDataType);

					// Call find member recursively to find the child type...
					String nextMemberPath = memberPath.substring(ndx + 1);
					result = findMember(realDataType, nextMemberPath);
					break;
				}
			}
		}
		return result;
	}

	/**
	 * This function located the "keys" associated with the specified register
	 * offset.
	 * 
	 * @param thisAddress
	 *            The ControlLogix address to attempt to get the keys for.
	 * @return A list of integer keys associated with the rack, slot, program,
	 *         tag, member path and array indexes.
	 */
	public List<Integer> getMemberIDList(ABControlLogixAddress thisAddress) {
		List<Integer> result = new ArrayList<Integer>();
		// Add the tag array indicies...
		ABControlLogixTag tag = thisAddress.getControlLogixTag();
		int numDimensions = tag.getNumberDimensions();
		if (numDimensions > 0) {
			result.add(thisAddress.getArrayIndex1());
		}
		if (numDimensions > 1) {
			result.add(thisAddress.getArrayIndex2());
		}
		if (numDimensions > 2) {
			result.add(thisAddress.getArrayIndex3());
		}
		// Add the member path indicies...
		getMemberIDList(tag.getDataType(), removeAllArrayFolders(thisAddress.getMemberPath()), result);

		// Add the member array index, if needed.
		if (thisAddress.getMemberCLDataType().getParent() != null
						&& thisAddress.getMemberCLDataType().getParent().isBoolArray()) {
			int element = thisAddress.getMemberCLDataType().getMemberID() / 32;
			result.add(element);
		}

		return result;
	}

	/**
	 * This method finds the member list for the specified member
	 * @param clDataType
	 *            The parent ControlLogixDataType to locate the member definition
	 *            for.
	 * @param memberPath
	 *            The member path to locate.
	 * @param list
	 *            The list of keys to add to.
	 */
	public void getMemberIDList(ABControlLogixDataType clDataType, String memberPath, List<Integer> list) {
		if (clDataType.isAtomic()) {
			// If it has an array, get the index...
			if (memberPath.endsWith("]")) {
				list.add(extractArrayIndex(memberPath));
			}
		} else if (clDataType.hasMembers()) {
			int ndx = memberPath.indexOf('.');
			if (ndx < 0) {
				// This is the only element...
				String childMemberName = extractTagName(memberPath);
				for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
					if (childMemberName.equals(childDataType.getMemberName())) {
						// Include the member ID...
						list.add(childDataType.getMemberID());
						// Add the array element, if needed...
						if (!childDataType.isBoolArray() && memberPath.endsWith("]")) {
							list.add(extractArrayIndex(memberPath));
						}
						break;
					}
				}
				return;
			}
			// We have more elements. Extract them into subfields...
			String memberPathElement = memberPath.substring(0, ndx);
			String childMemberName = memberPathElement;
			int arrayIndex = -1;
			childMemberName = extractTagName(memberPathElement);
			// We are processing an array, extract the index...
			if (memberPathElement.endsWith("]")) {
				arrayIndex = extractArrayIndex(memberPathElement);
			}
			for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
				if (childMemberName.equals(childDataType.getMemberName())) {
					// Include the member ID...
					list.add(childDataType.getMemberID());
					if (arrayIndex != -1) {
						list.add(arrayIndex);
					}
					ABControlLogixDataType realDataType = validateDataType(childDataType);
					// Call find member recursively to find the child type...
					String nextMemberPath = memberPath.substring(ndx + 1);
					getMemberIDList(realDataType, nextMemberPath, list);
					break;
				}
			}
		}
	}

	/**
	 * This function finds the offset for the specified register.
	 * 
	 * @param clDataType
	 *            The ControlLogix tag type that contains the field. Starts at the
	 *            top tag for recursive calls.
	 * @param isTagDataType
	 *            True if the datatype is the top level of the tag, false if it is
	 *            a member.
	 * @param memberPath
	 *            The fieldName to locate. Uses dot notation to locate the field
	 *            (ex. member1.member2)
	 * @return The offset to the address.
	 */
	public int getMemberOffset(ABControlLogixDataType clDataType,
					boolean isTagDataType, String memberPath) {
		// Initialize the return result...
		int offset = 0;
		// Are we at the leaf and atomic?
		if (clDataType.isAtomic()) {
			offset = clDataType.getStructureOffset();
			if (clDataType.isArray()) {
				// Extract the element number from the member name...
				// This has already been validated...
				offset += extractArrayIndex(memberPath) * clDataType.getByteSize();
			}
		} else if (clDataType.isBoolArray()) {
			// Find the bool index and return the address...
			for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
				if (memberPath.equals(childDataType.getMemberName())) {
					offset += childDataType.getStructureOffset();
					 break;
				}
			}
		} else if (clDataType.hasMembers()) {
			int ndx = memberPath.indexOf('.');
			if (ndx < 0) {
				// This is the only element...
				// If the tag ends with "]", it is an array...
				String childMemberName = extractTagName(memberPath);
				for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
					if (childMemberName.equals(childDataType.getMemberName())) {
						// For unidimensional arrays here to handle bool arrays
						// which are handle as atomics... passed member name to unsparsed array index
						offset += childDataType.getStructureOffset();
						if (childDataType.isArray()) {
							offset += extractArrayIndex(memberPath) * childDataType.getByteSize();
						}
						if (childDataType.isBoolArray()) {
							offset += extractArrayIndex(memberPath) / 32 * 4;
						}
						// do not count the first level array offset for String type they only have a data and length member elements
						if (childDataType.isStringType()) {
							offset -= 4;
						}
						break;
					}
				}
				return offset;
			}

			// We have more elements. Extract them into subfields...
			String memberPathElement = memberPath.substring(0, ndx);
			String childMemberName = memberPathElement;
			if (clDataType.isAtomic() && clDataType.isArray()) {
				// handles atomic array elements
				childMemberName = extractTagName(memberPathElement);
				// The member name is fully disambiguated...
				if (!isTagDataType) {
					// If we are also on the top and have validated in this
					// context know not to add it again...
					offset += extractArrayIndex(memberPathElement) * clDataType.getByteSize();
				}
			}
			else if (memberPathElement.endsWith("]")) {
				// The member name is fully disambiguated...
				childMemberName = extractTagName(memberPathElement);
			}
			for (ABControlLogixDataType childDataType : clDataType.getMembers()) {
				if (childMemberName.equals(childDataType.getMemberName())) {
					// Corrects the data type...
					ABControlLogixDataType realDataType = validateDataType(childDataType);
					// If array... add multiple of that...

					if (childDataType.isArray()) {
						// If we are also on the top and have validated in this
						// context know not to add it again...
						offset += extractArrayIndex(memberPathElement) * realDataType.getByteSize();
					}

					offset += childDataType.getStructureOffset();
					offset += getMemberOffset(realDataType, false, memberPath.substring(ndx + 1));
					break;
				}
			}
		}
		return offset;
	}

	/**
	 * Extracts the tag name from a '[' and ']' delimited String
	 * @param memberName the delimited string 'name[X]'
	 * @return only the name without any '[' and ']' delimiters.
	 */
	private String extractTagName(String memberName) {
		int ndx = findArrayIndex(memberName);
		if (ndx >= 0) {
			return memberName.substring(0, ndx);
		}
		return memberName;
	}

	/**
	 * Extracts the integer result value from a '[' and ']' delimited String
	 * @param memberName the delimited string 'name[X]'
	 * @return an integer parsed value from tag name string 
	 */
	private int extractArrayIndex(String memberName) {
		int ndx = findArrayIndex(memberName);
		if (ndx >= 0 && ndx + 1 < memberName.length() - 1) {
			return Integer.parseInt(memberName.substring(ndx + 1,
							memberName.length() - 1));
		}
		return 0;
	}

	/**
	 * Finds the first array index in the specified tag name.
	 * @param memberName the pathed tag name,
	 * @return The index indicating the position of the first '['. -1 if not found
	 */
	private int findArrayIndex(String memberName) {
		int ndx = memberName.indexOf('[');
		
		// only a name followed by an index that closes with ']' counts
		if (ndx > 0 && memberName.endsWith("]")) {
			return ndx;
		}
		return -1;
	}

	/**
	 * Gets the list of browse items for OPC Nodes.
	 *
	 * @param address The parent address. If null or empty, the root tag list
	 *            will be returned.
	 * @return The browse list of nodes.
	 */
	public List<String> getBrowseList(String address) {
		List<String> children = new ArrayList<String>();
		// If the passed address is null or empty, we are at the root, so get a
		// list of root items...
		if (address == null || address.isEmpty()) {
			// Get the root items...
			getRootBrowseList(children);
		} else {
			getTagBrowseList(children, address);
		}

		return children;
	}

	/**
	 * Adds the root level controller scoped items
	 * @param children The list to add the browse items to...
	 */
	private void getRootBrowseList(List<String> children) {
		// We are at the root, return the root items...
		// Include program scoped items as well by viewing the type of child tag
		for (ABControlLogixTag childTag : getRootTag().getChilren().values()) {
			ABControlLogixDataType clxDataType = childTag.getDataType();
			if (clxDataType.isBrowseable() || clxDataType.isGlobal()) {
				children.add(childTag.getTagName());
			}
		}
	}

	/**
	 * This method adds the browse nodes to the specified children list.
	 * 
	 * @param children
	 *            The list to add the children to...
	 * @param address
	 *            The parent address to get children for.
	 */
	private void getTagBrowseList(List<String> children, String address) {
		// Separate the tag names...
		List<String> pathParts = ABControlLogixAddress
						.separateTagPath(address);
		ABControlLogixTag tag = null;
		if (!pathParts.isEmpty()) {
			// Look for the tag name, since it can be an array, we ignore the
			// indicies...
			tag = findTag(pathParts.get(0));
			if (tag != null) {
				boolean hasArrayIndex = false;
				if (address.endsWith("]")) {
					hasArrayIndex = true;
				}
				if (pathParts.size() == 2 && pathParts.get(1).contains("[")) {
					// if part 1 contains a "[" go through and replace all of them.
					// Member index does not need to be included. 
					pathParts.set(1, removeAllArrayIndexes(pathParts.get(1), false));
				}
				if (pathParts.size() == 2) {
					getMemberBrowseList(children, tag, address, pathParts.get(1), hasArrayIndex);
				} else {
					getTagBrowseList(children, tag, address, hasArrayIndex);
				}
			}
		}
	}
	
	/**
	 * Removes all the array folders from the member path.
	 * @param memberPath the member path string to process.
	 * @return the processed path.
	 */
	public String removeAllArrayFolders(String memberPath) {
		// Processes memberPath from the last element to the first 
		// arrays tagName[n][m] have to remain in previous member so leave the last
		// continue to insert it if the previous is the same to drop the duplicates. 
		String[] segmentArray = memberPath.split("\\.");
		StringBuilder sb = new StringBuilder();
		
		for (int ndx = segmentArray.length - 1; ndx >= 0; ndx--) {
			int tokenNdx = segmentArray[ndx].indexOf("[");
			
			if (tokenNdx >= 0) {
				String baseSegment = segmentArray[ndx].substring(0, tokenNdx);
				if (ndx > 0 && baseSegment.equals(segmentArray[ndx - 1])) {
					insertSegment(sb, segmentArray[ndx]);
					ndx--; // skip the duplicate
				
				} else {
					insertSegment(sb, segmentArray[ndx]);
				}
			} else {
				insertSegment(sb, segmentArray[ndx]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Inserts and formats the member path string.
	 * 
	 * @param sb member path string builder
	 * @param segment member segment string
	 */
	private void insertSegment(StringBuilder sb, String segment) {
		if (!sb.isEmpty()) {
			sb.insert(0,".");
		} 
		sb.insert(0, segment);
	}
	
	/**
	 * Removes all the array indexes from a member path.
	 * @param memberPath the member path.
	 * @param includeTagArray true will include the tag array.
	 * @return the member path
	 */
	public String removeAllArrayIndexes(String memberPath, boolean includeTagArray) {
		return removeAllArrayIndexes(memberPath, includeTagArray, true);
	}

	
	/**
	 * Removes the array indexes from the segments of a member path. A segment
	 * whose base name repeats the previous segment is dropped. The first segment
	 * is kept, without its index, only when includeTagArray is true. When
	 * includeMemberArray is false, the last segment keeps its index.
	 * 
	 * @param memberPath the member qualified path.
	 * @param includeTagArray true will include the tag array.
	 * @param includeMemberArray true will include the member array.
	 * @return the memberPath.
	 */
	public String removeAllArrayIndexes(String memberPath, boolean includeTagArray, boolean includeMemberArray) {
		// This is used to remove all the array indexes as needed. Path is in the format:
		// TAGArray[index]. Member1Array[index].Member2...
		String[] segmentArray = memberPath.split("\\.");
		StringBuilder sb = new StringBuilder();
		// We don't need to worry about the beginning. The tag manager will resolve
		// the member type by looking up the tag path.
		for (int ndx = 0; ndx < segmentArray.length; ndx++) {
			int tokenNdx = segmentArray[ndx].indexOf("[");
			
			if (tokenNdx >= 0 && (ndx < segmentArray.length - 1 || includeMemberArray)) {
				// if current segment and previous segment have the same name we are likely dealing with
				// the tag array index so continue
				String baseSegment = segmentArray[ndx].substring(0, tokenNdx);
				if (ndx > 0 && !baseSegment.equals(segmentArray[ndx - 1])) {
					addSegment(sb, baseSegment);
				} else if (ndx == 0 && includeTagArray) {
					addSegment(sb, baseSegment);
				}
			} else {
				addSegment(sb, segmentArray[ndx]);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Formats and inserts a member path string segment.
	 * @param sb member path string builder
	 * @param segment member path string segment
	 */
	private void addSegment(StringBuilder sb, String segment) {
		if (!sb.isEmpty()) {
			sb.append(".");
		}
		sb.append(segment);
	}

	/**
	 * This method gets a list of browse items from the specified tag.
	 * @param children The list to place browse items into.
	 * @param address  The tag path to get members for.
	 * @param tag      The tag to use to get the members to add.
	 * @param hasArrayIndex True if the tag item has an array index.
	 */
	private void getTagBrowseList(List<String> children, ABControlLogixTag tag, String address, boolean hasArrayIndex) {
		// We are trying to get the root item members to add. Does it have
		// members?
		ABControlLogixDataType clxDataType = validateDataType(tag.getControlLogixDataType());
		if (clxDataType.isBrowseable() || clxDataType.isGlobal()) {
			// This is collections of collections. These should all be browseable...
			for (ABControlLogixTag childTag : tag.getChilren().values()) {
				// Do not show any hidden attributes.
				if (!childTag.getControlLogixDataType().isHidden()) {
					children.add(childTag.getTagPath());
				}
			}
		} else if (tag.isArray() && !hasArrayIndex) {
			// Generate the list of array item items...
			int arrayDim1 = tag.getArrayDimension1();
			int arrayDim2 = tag.getArrayDimension2();
			int arrayDim3 = tag.getArrayDimension3();
			if (arrayDim1 > 0 && arrayDim2 > 0 && arrayDim3 > 0) {
				// Three Dimensional Array case...
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					for (int ndx2 = 0; ndx2 < arrayDim2; ndx2++) {
						for (int ndx3 = 0; ndx3 < arrayDim3; ndx3++) {
							String tagName = String.format("%s.%s[%d,%d,%d]", address, tag.getTagName(), ndx1, ndx2, ndx3);
							children.add(tagName);
						}
					}
				}
			} else if (arrayDim1 > 0 && arrayDim2 > 0) {
				// Two Dimensional case...
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					for (int ndx2 = 0; ndx2 < arrayDim2; ndx2++) {
						String tagName = String.format("%s.%s[%d,%d]", address, tag.getTagName(), ndx1, ndx2);
						children.add(tagName);
					}
				}
			} else {
				// One element case...
				for (int ndx1 = 0; ndx1 < arrayDim1; ndx1++) {
					String tagName = String.format("%s.%s[%d]", address, tag.getTagName(), ndx1);
					children.add(tagName);
				}
			}
		} else if (!tag.getControlLogixDataType().isAtomic() && clxDataType.hasMembers()) {
			// Add any members if they are available...
			for (ABControlLogixDataType childDataType : clxDataType.getMembers()) {
				getMemberBrowseItem(children, tag, childDataType, address);
			}
		}
	}

	/**
	 * This method gets a list of browse items from the specified member in a
	 * tag.
	 * @param children The list to place browse items into.
	 * @param address  The tag path to get members for.
	 * @param tag      The tag to use to get the members to add.
	 * @param memberPath  The member path of the tag to add.
	 * @param hasArrayIndex True if the member path has an array index.
	 */
	private void getMemberBrowseList(List<String> children, ABControlLogixTag tag,
					String address, String memberPath, boolean hasArrayIndex) {
		// We are trying to get the root item members to add. Does it have
		// members?
		// First make sure the data type is correct...
		ABControlLogixDataType clxDataType = null;
		if (memberPath.isEmpty() ) {
			// Just use the tag data type.
			clxDataType = tag.getControlLogixDataType();
		} else {
			// find the member data type using the member path
			clxDataType = findMember(tag.getControlLogixDataType(), memberPath);
		}
		
		if (clxDataType != null) {
			ABControlLogixDataType memberCLDataType = validateDataType(clxDataType);
	
			// Perform a special check to see if the specified member is an array
			// If it does have an array we insert.
			if (clxDataType.isArray() && !hasArrayIndex) {
				// here we have to handle member arrays that could be numeric,
				// atomics or structured.
				for (int ndx1 = 0; ndx1 < clxDataType.getArrayDimension(); ndx1++) {
					String tagName = String.format("%s.%s[%d]", address, clxDataType.getMemberName(), ndx1);
					children.add(tagName);
				}
			} else if (!memberCLDataType.isBoolArray() || (memberCLDataType.isBoolArray() && !hasArrayIndex)) {
				// Members of a structured atomic data type... 
				// Add any members if they are available...
				for (ABControlLogixDataType childDataType : memberCLDataType.getMembers()) {
					getMemberBrowseItem(children, tag, childDataType, address);
				}
			}
		}
	}

	
	/**
	 * Gets the browse item for the specified tag member
	 * @param children          the list of children to add the browse item to
	 * @param tag               the tag 
	 * @param memberDataType    the member data type for the tag
	 * @param address           the tag address
	 */
	private void getMemberBrowseItem(List<String> children, ABControlLogixTag tag,
					ABControlLogixDataType memberDataType, String address) {
		// Add any members if they are available...
		ABControlLogixDataType trueMemberDataType = validateDataType(memberDataType);
		// If the data type is null, just return
		if (trueMemberDataType == null) {
			return;
		}

		// If the user defined data type is hidden, do not add it as a browse item.
		if (trueMemberDataType.isHidden()) {
			return;
		}

		// determine how we will add the browse item
		if (trueMemberDataType.isArray()) {
			if (address.endsWith(memberDataType.getMemberName())) {
				for (int ndx1 = 0; ndx1 < memberDataType.getArrayDimension(); ndx1++) {
					String tagName = String.format("%s.%s[%d]", address, trueMemberDataType.getMemberName(), ndx1);
					children.add(tagName);
				}
			} else {
				String tagName = String.format("%s.%s", address, memberDataType.getMemberName());
				children.add(tagName);
			}
		} else if (trueMemberDataType.isAtomic()) {
			// Atomic element case... add member...
			String tagName = String.format("%s.%s", address, memberDataType.getMemberName());
			children.add(tagName);
		} else if (trueMemberDataType.hasMembers()) {
			// Collection of Collections. Add the member since it is still a
			// collection of items...
			String tagName = String.format("%s.%s", address, memberDataType.getMemberName());
			children.add(tagName);
		}
	}

	/**
	 * Gets the next user defined data type that has not been defined yet...
	 *
	 * @return The data type which has yet to be defined or null if all types have 
	 *         been defined...
	 */
	public ABControlLogixDataType getNextMissingDefinition() {
		ABControlLogixDataType result = null;
		for (ABControlLogixDataType type : controlLogixDataTypes.values()) {
			// Get the next missing definition item...
			result = type.getNextMissingDefinition();
			if (result != null) {
				// This tag needs to be added to the list of un-browsed ids...
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Sets the tag offset error flag on the tag and on its parent.
	 */
	public void setTagOffsetErrorFlag(ABControlLogixTag tag) {
		tag.setTagOffsetErrorFlag();
		tag.getParent().setTagOffsetErrorFlag();
	}

	/**
	 * Gets the next missing tag offset up to the specified list size.
	 *
	 * @param maxCount The maximum number of tags to get offsets for.
	 * @return The list of tags to get offsets for.
	 */
	public List<ABControlLogixTag> getNextMissingTagOffset(int maxCount) {
		List<ABControlLogixTag> tagList = new ArrayList<ABControlLogixTag>();
		synchronized (rootTagLock) {
			rootTag.getNextMissingTagOffset(tagList, maxCount);
		}
		return tagList;
	}
	
	// Handle Browse Processing...
	// Fields...
	private int tagCount = 0;
	// Appears to use the same size as UNconnected Message Instance header...
	/** Instance Packet Offset */
	private static final int OFFSET_INSTANCE_ATTRIBUTENUMBER = 2;
	/** Instance Packet Offset */
	private static final int OFFSET_INSTANCE_MAPID = 6;
	/** Instance Packet Offset */
	private static final int OFFSET_MAPID_ATTRIBUTENUMBER = 2;
	/** Instance Packet Offset */
	private static final int OFFSET_MAPID_MAPID = 6;
	/** Instance Packet Offset */
	private static final int OFFSET_NUMBERELEMENTS = 2;
	/** Instance Packet Offset */
	private static final int OFFSET_STRUCTURESIZE = 10;
	/** Instance Packet Offset */
	private static final int OFFSET_TEMPLATESIZE = 6;

	// Items used for handling the defined data...
	private static final int OFFSET_ARRAYDIMENSION = 0;
	private static final int OFFSET_FORMATCODE = 2;
	private static final int OFFSET_STRUCTUREOFFSET = 4;
	private static final int MEMBER_DEFINITIONBLOCKSIZE = 8;

	// Properties...
	/**
	 * Getter for the TagCount Property.
	 * 
	 * @return The number of tags to process for the get attribute list reply(ies).
	 */
	public int getTagCount() {
		return tagCount;
	}

	// Handle Browse Processing...
	// Methods...
	/**
	 * This method handles the get attribute list reply and returns the browse
	 * list.
	 * 
	 * @param parent
	 *            The parent that get the browse items.
	 * @param reply
	 *            The reply to process.
	 * @return The last tag processed.
	 */
	public ABControlLogixTag handleBrowseReply(ABControlLogixAddress parent, ABResponseData reply) 
					throws Exception {		
		ABControlLogixTag lastTag = null;

		// Get the parent tag...
		ABControlLogixTag parentTag = findTag(parent.getControlLogixTag()
						.getTagPath());
		if (parentTag != null) {
			ByteBuffer buf = reply.getBuf();
			// Always Setup the byte buffer as little endian...
			buf.order(ByteOrder.LITTLE_ENDIAN);
			String tagName = "";

			parentTag.getChilren();
			try {
				// Process all data in the packet until exhausted.
				while (buf.position() < buf.limit()) {
					// instance identifier
					short instanceID = buf.getShort();
					// symbol name string length item count; equals 2
					buf.getShort();
					// symbol type
					short type = buf.getShort();
					// address
					buf.getShort();
					// Array dimensions 1, 2, and 3
					int dimension1 = buf.getInt();
					int dimension2 = buf.getInt();
					int dimension3 = buf.getInt();
					// Get the length of the tag name...
					short tagNameSize = buf.getShort();
					// Get the tag name...
					byte[] data = new byte[tagNameSize];
					buf.get(data, 0, tagNameSize);
					tagName = getStringFromBytes(data);

					// Do not show any hidden attributes.
					if (!tagName.startsWith("__")) {
						// log the tag being trace browsed
						if (log.isTraceEnabled()) {
							log.trace(String.format("Adding tag item: %s, instance: %h, type: %h", tagName,
											(instanceID & 0x0000ffff),
											(type) & 0x0000ffff));
						}
						
						if (clxDriver.isTagMonitored(tagName)) {
							clxDriver.logTagMonitorInfo("Adding tag %s, instance: %h, type: %h", tagName,
									(instanceID & 0x0000ffff), (type) & 0x0000ffff);
						}
						
						lastTag = addTag(parentTag, instanceID, tagName, type,
										dimension1, dimension2, dimension3);
						tagCount++;

					} else { // special processing for the program tag category definition tags... we do see type definitinos
						lastTag = new ABControlLogixTag(parentTag, tagName, instanceID,
										new ABControlLogixDataType(type));
					}
				}
				
				// Confirm that we processed some of the data...
				if (log.isTraceEnabled()) {
					if (lastTag != null) {
						log.trace(String.format("Last tag: %s", lastTag.getTagPath()));
					} else {
						log.trace("No browse data to process");
					}
				}
			} catch (Exception e) {
				log.error(
					String.format("Error processing tag %s, parent tag: %s.", tagName, parentTag.getTagName()), e);
			}
		} else {
			log.error(String.format("Parent tag %s not found.", parent.getControlLogixTag().getTagPath()));
			throw new Exception(String.format("Parent tag %s not found.", parent.getControlLogixTag().getTagPath()));
		}
		return lastTag;
	}

	/**
	 * Clears out the parentMap prior to kicking the tag timer. 
	 */
	public void clearParentMap() {
		parentMap.clear();
	}
	
	/**
	 * This method handles the kick timer reply, adding each program instance
	 * in the reply to the parent map.
	 * 
	 * @param buf The buffer to process.
	 * @return The instanceID of the last program instance read, or null if
	 *         the reply held none.
	 */
	public Short handleKickTimerReply(ByteBuffer buf) {
		Short lastInstance = null;
		
		//Always Setup the byte buffer as little endian...
		buf.order(ByteOrder.LITTLE_ENDIAN);
		while (buf.position() + 4 <= buf.limit()) {
			// Process all data contained in the packet...
			// Get if the instance object...
			short instanceID =  buf.getShort();
			if (findParentMapByInstanceID(instanceID) == null) {
				parentMap.add(new ParentMap(instanceID));
			}
			lastInstance = instanceID;
			// Move to the next Entry...
			buf.getShort();
			if (log.isTraceEnabled()) {
				log.trace(String.format("Adding program instance to parent map. instance: %h", (instanceID & 0x0000ffff)));
			}
		}
		
		return lastInstance;
	}

	/**
	 * This method handles the get attribute instance reply. Sets the mapID of
	 * the parent map entry for the specified instance.
	 * 
	 * @param buf
	 *            The buffer to process.
	 * @return Returns true if properly processed, otherwise false.
	 */
	public boolean handleInstanceAttributeReply(short instanceID, ByteBuffer buf) {
		boolean successful = false;
		// Always Setup the byte buffer as little endian...
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Verify the size of the buffer...
		// Need at least 8 bytes in the packet for the process mapID operation to succeed...
		if (buf.limit() >= 8) {
			// Verify the attribute number...
			if (buf.getShort(OFFSET_INSTANCE_ATTRIBUTENUMBER) == 0x0010) {
				// we are looking for instance attribute 0x10 that has the 
				// MapId value
				// Get the mapID...
				short mapID = buf.getShort(OFFSET_INSTANCE_MAPID);
				// Now find the associated tag 
				ParentMap map = findParentMapByInstanceID(instanceID);
				
				if (map != null) {
					if (log.isTraceEnabled()) {
						if (map.isMapIDValid()) {
							log.trace(String.format("Setting program instance attribute "
											+ "(mapID already set). instance: %h, mapID: %h",
											(instanceID & 0x0000ffff),
											(mapID & 0x0000ffff)));
						} else {
							log.trace(String.format(
											"Setting program instance attribute. instance: %h, mapID: %h",
											(instanceID & 0x0000ffff),
											(mapID & 0x0000ffff)));
						}
					}
					
					map.setMapID(mapID);
					successful = true;
				} else {
					if (log.isTraceEnabled()) {
						log.trace(String.format("Map not found. instance: %h, mapID: %h",
										(instanceID & 0x0000ffff),
										(mapID & 0x0000ffff)));
					}
				}
			} else {
				if (log.isTraceEnabled()) {		
					log.trace(String.format("Attribute not found. attribute: %h",
									(buf.getShort(OFFSET_INSTANCE_ATTRIBUTENUMBER) & 0x0000ffff)));
				}
			}
		}
		
		return successful;
	}
	
	/**
	 * This method handles the get program mapped instance reply. 
	 * Finds the instanceID by searching through the tag's 
	 * of type MapLocal for a matching mapID
	 * 
	 * @param instanceID The instanceID of the program tag.
	 * @param buf The buffer to process.
	 * 
	 * @return True if successful, otherwise false.
	 */
	public boolean handleMapIDReply(short instanceID, ByteBuffer buf) {
		boolean successful = false;
		// Always Setup the byte buffer as little endian...
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// Process data for the get mapID...
		// Need at least 8 bytes in the packet for the process mapID operation to succeed...
		if (buf.limit() >= 8) {
			// Verify the attribute number...
			if (buf.getShort(OFFSET_MAPID_ATTRIBUTENUMBER) == 0x0003) {
				// we are looking for mapped instance objects that have the MapId
				// associated with the MapLocal instance object
				// Get the mapID...
				short mapID = buf.getShort(OFFSET_MAPID_MAPID);
				// Now find the associated program map
				synchronized (rootTagLock) {
					ABControlLogixTag programTag = rootTag.findProgramTag(instanceID);
					// we should be able to find the program
					if (programTag != null) {
						if (log.isTraceEnabled()) {
							log.trace("Parent Map Table:");
							for (ParentMap map : parentMap) {
								// Do this instead of using the object toString to avoid OOM situations
								log.trace(String.format("%h=%h", new Object[] {
												(map.getInstanceID() & 0x0000ffff),
												(map.isMapIDValid() ? (map.getMapID() & 0x0000ffff) : 0xffff)}));
							}
						}
						
						ParentMap map = findParentMapByMapID(mapID);
						if (map != null) {
							if (log.isTraceEnabled()) {
								log.trace(String.format("Setting mapped instance for tag: %s, instance: %h, "
												+ "mapID: %h, reference: %h", programTag.getTagName(),
												(instanceID & 0x0000ffff), (mapID & 0x0000ffff),
												(map.getInstanceID() & 0x0000ffff)));
							}
							// Set the mapped instanceID for the program tag.
							programTag.setMappedInstance(map.getInstanceID());
							successful = true;
						} 
					}
				}
			}
		}
		return successful;
	}

	// Handle Read Attribute Reply (Template Data)
	// Fields...
	private int memberDefCount = 0;
	/** Template Packet Offset */
	private static final int OFFSET_ATTRIBUTECOUNT = 0;
	/** Template Packet Offset */
	private static final int OFFSET_FIRSTATTRIBUTE = 2;

	private static final int ATTRIBUTE_BLOCKSIZE = 8;

	// Properties...
	/**
	 * Getter for the MemberDefCount Property. This value verifies that enough
	 * member definitions have been parsed.
	 * 
	 * @return The number of member definitions to process for the template
	 *         definition.
	 */
	public int getMemberDefCount() {
		return memberDefCount;
	}

	/**
	 * This method updates the controller structure definitions.
	 * 
	 * @param currentTemplateID
	 *            The structureID (tag type) to process.
	 * @param buf
	 *            The buffer to process.
	 * @param operation
	 *            The type of operation to handle.
	 * @return True if the template member definitions have been processed,
	 *         otherwise false.
	 */
	public boolean handleTemplateReply(int currentTemplateID, ByteBuffer buf,
					ABResponseOperation operation) {
		boolean templateComplete = false;
		// Get the ControlLogix Data Type to process...
		ABControlLogixDataType clDataType = findDataType((short) currentTemplateID);
		if (clDataType != null) {
			// Always Setup the byte buffer as little endian...
			buf.order(ByteOrder.LITTLE_ENDIAN);
			if (operation == ABResponseOperation.GET_TEMPLATEATTRIBUTES) {
				// Process data for the get template attributes operation carried
				// out to get template size and number of fields in a structure...
				int numberElements = buf.getInt(OFFSET_NUMBERELEMENTS) & 0x0000ffff;
				int structureSize = buf.getInt(OFFSET_STRUCTURESIZE);
				int templateSize = buf.getInt(OFFSET_TEMPLATESIZE) & 0x0000ffff;
				clDataType.setTemplateInfo((templateSize - 5) * 4, structureSize,
						numberElements);
			} else if (operation == ABResponseOperation.READ) {
				try {
					// Process data for the read structure definition operation carried
					// out to get member definitions for a structure...
					// Go through all reserved member positions from 0 to the member
					// count and add field to structure type...
					int numberElements = clDataType.getNumberElements();
					int ndx = 0;
					// Strings may have offsets... Just get them...
					// Calculate the offset for the member names...
					int positionMemberNames = numberElements * MEMBER_DEFINITIONBLOCKSIZE;
					byte[] data = new byte[buf.limit() - positionMemberNames];
					buf.position(positionMemberNames);
					buf.get(data, 0, data.length);
					// Get the names as an array of strings...
					String memberNames[] = getStringsFromBytes(data);
					// Move the position marker back to the beginning...
					buf.position(0);

					if (numberElements > memberNames.length - 1) {
						numberElements = memberNames.length - 1;
					}
					while (ndx < (numberElements)) {
						// Add the new field/member to the structure...
						int blockOffset = ndx * MEMBER_DEFINITIONBLOCKSIZE;
						int dimensionOrBit = buf
								.getInt(blockOffset + OFFSET_ARRAYDIMENSION) & 0x0000ffff;
						short formatCode = buf.getShort(blockOffset + OFFSET_FORMATCODE);
						int structureOffset = ((buf.get(blockOffset+ OFFSET_STRUCTUREOFFSET) & 0xFF)
										| ((buf.get(blockOffset + OFFSET_STRUCTUREOFFSET + 1) << 8) & 0xFF00)
										| ((buf.get(blockOffset + OFFSET_STRUCTUREOFFSET + 2) << 16) & 0xFF0000)
										| ((buf.get(blockOffset + OFFSET_STRUCTUREOFFSET + 3) << 24) & 0xFF000000));
						// Get the member name from the list extracted above, need to add 1 to the index for an unexplained reason...
						String memberName = ((ndx + 1) < memberNames.length) ? memberNames[ndx + 1] : String.format("NoName%d", ndx);

						if (clxDriver.isTagMonitored(memberName)) {
							clxDriver.logTagMonitorInfo("Adding member %s to template ID %h, format code: %h, offset: %d, dimension or bit: %d:", 
									memberName, (currentTemplateID & 0x0000ffff), (formatCode & 0x0000ffff), structureOffset, dimensionOrBit);
						}
						
						if ( log.isTraceEnabled() ) {
							log.trace(String.format("Adding member to template ID %h, Format Code: %h, Member Name: %s, Structure Offset: %d, Dimension: %d",
						 		new Object[] {(currentTemplateID & 0x0000ffff), (formatCode & 0x0000ffff), memberName, structureOffset, dimensionOrBit}));
						}
						
						boolean isString = (memberNames.length == 3) && memberNames[ndx + 1].equals("DATA") && (memberNames[1].equals("LEN") || memberNames[2].equals("LEN")) 
											&& (dimensionOrBit <= maxStringSize);
						
						ABControlLogixDataType memberCLDataType = clDataType.addMember(ndx, dimensionOrBit, formatCode, structureOffset, memberName, isString && hideStringArrays);
						memberDefCount += 1;
						
						// Process strings as arrays of bytes...
						if (isString) {
							// Add and artificial STRING member...
							clDataType.addMember(ndx, dimensionOrBit, (short) 0, structureOffset, "STRING");
						}

						// Add so we remember we processed it and now have it
						// for subsequent tags to use...
						if (findDataType(formatCode) == null) {
							addDataType(memberCLDataType);
						}
						
						// Move to the next member definition...
						ndx += 1;
					}
					// The definition is considered complete once the member
					// definitions have been parsed, whatever their number.
					templateComplete = true;
				} catch (Exception ex) {
					byte[] bytes = buf.array();
					log.error(String.format("Error parsing template reply: %s", ByteBufUtil.hexDump(bytes)), ex);
					templateComplete = true;
				}
			}
		}
		return templateComplete;
	}

	/**
	 * Handles getting tag attributes for a tag
	 * @param tag       the tag
	 * @param reply the reply message containing the tag attributes
	 */
	public void handleTagAttributeReply(ABControlLogixTag tag, ABResponseData reply) {
		ByteBuffer buf = reply.getBuf();
		// Always Setup the byte buffer as little endian...
		buf.order(ByteOrder.LITTLE_ENDIAN);
		
		// Verify the size of the buffer...
		// Need at least 2 bytes in the packet for the process attributes operation
		// to succeed...
		if (buf.limit() >= 2) {
			// Get the attribute count...
			int attributeCount = buf.getShort(OFFSET_ATTRIBUTECOUNT);
			
			// Validate the buffer is large enough...
			if (buf.limit() >= (2 + (attributeCount * ATTRIBUTE_BLOCKSIZE))) {
				int offset = Integer.MIN_VALUE;
				for (int ndx = 0; ndx < attributeCount; ndx++) {
					// Go to the start of the block...
					buf.position((ndx * ATTRIBUTE_BLOCKSIZE) + OFFSET_FIRSTATTRIBUTE);
					// Positioned on the attribute number...
					short attributeID = buf.getShort();
					switch (attributeID) {
					  case 3: // handles tag offset attribute				
						buf.getShort(); 
						offset = buf.getInt();
						break;
					}
				}
				if (offset != Integer.MIN_VALUE && tag != null) {
					tag.setTagOffset(offset);
					if (clxDriver.isTagMonitored(tag.getTagName())) {
						clxDriver.logTagMonitorInfo("Setting tag offset for %s to %d, InstanceID: %h", tag.getTagPath(), offset, tag.getInstanceID() & 0x0000ffff);
					}
					
					if (log.isTraceEnabled()) {
						log.trace(String.format("Setting tag offset for %s to %d, InstanceID: %h",tag.getTagPath(), offset, 
													tag.getInstanceID() & 0x0000ffff));
					}
				}
			}
		}
	}

	/**
	 * Converts a byte array to a string.
	 * 
	 * @param bytes
	 *            The byte array to convert.
	 * @return The converted string...
	 */
	public static String getStringFromBytes(byte[] bytes) {
		StringBuffer buffer = new StringBuffer(bytes.length);
		for (int ndx = 0; ndx < bytes.length; ndx++) {
			if (bytes[ndx] != 0) {
				buffer.append((char) bytes[ndx]);
			}
		}
		return buffer.toString();
	}

	/**
	 * Converts a byte array to an array of strings.
	 * 
	 * @param bytes
	 *            The byte array to convert.
	 * @return The converted string...
	 */
	public static String[] getStringsFromBytes(byte[] bytes) {
		StringBuffer buffer = new StringBuffer(bytes.length);
		for (int ndx = 0; ndx < bytes.length; ndx++) {
			buffer.append((char) bytes[ndx]);
		}
		return buffer.toString().split("\\x00");
	}

	/**
	 * This method gets the value of the specified data item.
	 * 
	 * @param data
	 *            The response result.
	 * @param address
	 *            The ControlLogix address to reference.
	 * @param arrayOffset
	 *            The array offset.
	 * @return The data item as a Variant.
	 */
	public Variant getDataValue(byte[] data, ABControlLogixAddress address, int arrayOffset) {
		Variant value = null;
		// Get the field offset for the specified address...
		int dataOffset = address.getMemberOffset();
		ABControlLogixDataType memberDataType = address.getMemberCLDataType();
		try {
			// See if we have a valid offset and member data type...
			value = (dataOffset >= 0 && memberDataType != null) ? memberDataType.getDataValue(data, dataOffset - arrayOffset) : null;
			// From the specification for Control Net: When a bool is part of a 
			// structure, the entire 32 bits of bools are read. Without looking
			// at the type, we cannot assume that a bit within the integer is 
			// referenced. If it is, a bit address is provided.
			// Handle the bitmask as needed if specified...
			if (value != null && (address.hasBitMask() || memberDataType.isInternalBit())) {
				value = ABByteUtilities.applyMask(value, address.getLongBitMask());
			}
		} catch (Exception ex) {
			// Return the value as far as it was obtained...
		}
		return value;
	}

	/**
	 * Conversion of a value to ControlLogix format is not done here.
	 * 
	 * @param value
	 *            The Variant based value.
	 * @return Always null.
	 */
	public byte[] getDataValue(Variant value) {
		byte[] data = null;
		return data;
	}

	// Map ID Methods...

	/**
	 * Returns the next tag that needs to be browsed for its map ID
	 * @return The next tag with missing MapID
	 */
	public ABControlLogixTag getNextMissingMapID() {
		ABControlLogixTag nextMissingMapID;
		synchronized (rootTagLock) {
			nextMissingMapID = rootTag.getNextMissingMapID();
		}
		return nextMissingMapID;
	}

	/** The parent Map Map */
	private List<ParentMap> parentMap = new ArrayList<ParentMap>();
		
	/**
	 * This method gets the instanceID of the next missing map attribute to
	 * browse.
	 * 
	 * @return The instanceID of the next missing map attribute. Null if there
	 *         are no missing map attributes.
	 */
	public Short getNextMissingMapAttributes() {
		for (ParentMap map : parentMap) {
			if (!map.isMapIDValid()) {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Need mapping for instanceID: %h, mapID: %h, isMapValid: %s",
									(map.getInstanceID() & 0x0000ffff), (map.isMapIDValid() ? (map.getMapID() & 0x0000ffff) : 0xffff), map.isMapIDValid()));
				}
				return map.getInstanceID();
			}
		}
		return null;
	}

	/**
	 * Provides a public mechanism for finding a ParentMap by the
	 * instanceID.
	 * 
	 * @param instanceID
	 *            The instanceID to find.
	 * @return The associated parentMap with the specified instanceID,
	 *         otherwise null.
	 */
	public ParentMap findParentMapByInstanceID(short instanceID) {
		for (ParentMap map : parentMap) {
			if (map.getInstanceID() == instanceID) {
				return map;
			}
		}
		return null;
	}

	/**
	 * Provides a public mechanism for finding a ParentMap by the
	 * mapID.
	 * 
	 * @param mapID
	 *            The mapID to find.
	 * @return The associated ParentMap with the specified mapID,
	 *         otherwise null.
	 */
	public ParentMap findParentMapByMapID(short mapID) {
		for (ParentMap map : parentMap) {
			if (map.isMapIDValid() && map.getMapID() == mapID) {
				return map;
			}
		}
		return null;
	}
	
	/**
	 * This class represents a ParentMap entry. The ParentMap links
	 * the map ID with the instanceID.
	 * 
	 */
	public class ParentMap implements Serializable {
		
		/** Serialized Version ID */
		private static final long serialVersionUID = 1L;
		/** Program InstanceID */
		private short instanceID;
		/** The map ID */
		private Short mapID;

		public ParentMap(short instanceID) {
			this.instanceID = instanceID;
			this.mapID = null;
		}

		/**
		 * Getter for the InstanceID Property.
		 * 
		 * @return The current instanceID.
		 */
		public short getInstanceID() {
			return instanceID;
		}

		/**
		 * Getter for the MapID Property.
		 * 
		 * @return The current mapID value.
		 */
		public Short getMapID() {
			return mapID;
		}

		/**
		 * Setter for the MapID Property.
		 * 
		 * @param mapID
		 *            The new mapID value.
		 */
		public void setMapID(short mapID) {
			this.mapID = mapID;
		}
		
		/**
		 * Returns indicates whether or not the mapID value is valid.
		 * @return True if the mapID has been set, otherwise returns false.
		 */
		public boolean isMapIDValid() {
			return (mapID != null);
		}
	}
	// endregion

	public List<String> getDifference(ABControlLogixTagManager that) {
		return rootTag.getDifference(that.rootTag);
	}
}
