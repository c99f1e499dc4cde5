/*
 * Models one node in a tree of tags. Each node has a parent, a name, a dotted path, an instance
 * ID, a data type, up to three array dimensions and a lazily created map of child tags. addChild
 * computes the child's path from the parent's current path, so a parent must already be attached
 * before children are added below it. Recursive depth-first walks find nodes by instance ID, path,
 * data-type reference or global flag, or collect the next nodes still needing browsing, a mapped
 * ID or an offset. getDifference walks this tree, looks up each child's path in another tree, and
 * collects the paths that are missing there or whose type or dimensions differ.
 */
package com.garvozo.xopc.drivers.allenbradley.transport.tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds the info for CL tag item
 */
public class ABControlLogixTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private static transient Logger log = Logger.getLogger(ABControlLogixTag.class);

    protected static final int OFFSET_INSTANCEID = 0;
    protected static final int OFFSET_FORMATCODE = 4;
    protected static final int OFFSET_BYTECOUNT = 6;
    protected static final int OFFSET_ARRAYDIMENSION1 = 8;
    protected static final int OFFSET_ARRAYDIMENSION2 = 12;
    protected static final int OFFSET_ARRAYDIMENSION3 = 16;
    protected static final int OFFSET_TAGNAMEBYTES = 20;
    protected static final int OFFSET_TAGNAME = 22;

    private ABControlLogixTag parent;
    private String tagName;
    /**
     * Starts equal to tagName and is rebuilt by setTagPath only when the tag is added under a
     * parent. It is not refreshed if the parent's own path changes afterwards.
     */
    private String tagPath;
    /**
     * Integer.MIN_VALUE means no offset has been set yet, 0x80000001 means the error flag is set,
     * and any other value is an offset already adjusted by setTagOffset.
     */
    private int tagOffset;
    private short instanceID;
    /**
     * A dimension of 0 means that dimension is absent.
     */
    private int arrayDimension1;
    private int arrayDimension2;
    private int arrayDimension3;
    private ABControlLogixDataType controlLogixDataType = null;
    /**
     * Stays null until getChilren or addChild creates it. The walks treat null and empty
     * differently: only a null map makes a node a leaf for getNextBrowseTag and
     * getNextMissingTagOffset.
     */
    private Map<String, ABControlLogixTag> children = null;
    private boolean mapResolved;

    private static final String PROGRAM_TAG_PREFIX = "Program:";

    /**
     * Builds a scalar tag by passing 0 for all three array dimensions.
     */
    public ABControlLogixTag(ABControlLogixTag parent, String tagName, short instanceID, ABControlLogixDataType
        controlLogixDataType) {
        this(parent, tagName, instanceID, controlLogixDataType, 0, 0, 0);
    }

    public ABControlLogixTag(ABControlLogixTag parent, String tagName, short instanceID, ABControlLogixDataType
        controlLogixDataType, int arrayDimension1, int arrayDimension2, int arrayDimension3) {
        this.parent = parent;
        this.tagName = tagName;
        this.tagPath = tagName;
        this.instanceID = instanceID;
        this.controlLogixDataType = controlLogixDataType;
        this.arrayDimension1 = arrayDimension1;
        this.arrayDimension2 = arrayDimension2;
        this.arrayDimension3 = arrayDimension3;
        // Starts with the "unset" sentinel so that hasTagOffset and isTagOffsetSet report false
        // until setTagOffset runs.
        this.tagOffset = Integer.MIN_VALUE;
        this.mapResolved = false;
    }

    /**
     * Creates the map on first call, so calling this on a leaf turns it into a node with an empty,
     * non-null children map.
     */
    public Map<String, ABControlLogixTag> getChilren() {
        if (children == null) {
            children = new HashMap<String, ABControlLogixTag>();
        }
        return children;
    }

    public ABControlLogixTag getParent() {
        return parent;
    }

    public ABControlLogixDataType getControlLogixDataType() {
        return controlLogixDataType;
    }

    /**
     * Applies only for a browseable type whose own name starts with the prefix. It drops the
     * prefix length from the front of tagPath and returns the rest, unless the rest is exactly
     * "Global", in which case tagPath is returned whole.
     */
    public String getTagName() {
        if (getDataType().isBrowseable() && tagName.startsWith(PROGRAM_TAG_PREFIX)) {
            String path = tagPath.substring(PROGRAM_TAG_PREFIX.length());
            return path.equals("Global") ? tagPath : path;
        }
        return tagName;
    }

    public String getSymbolicName() {
        return tagName;
    }

    /**
     * An empty parent path yields the bare name. Otherwise the path is "parent.name", for example
     * "MainProgram" and "Counter" give "MainProgram.Counter".
     */
    private void setTagPath(String parentPath) {
        if (parentPath.equals("")) {
            tagPath = tagName;
        } else {
            tagPath = String.format("%s.%s", parentPath, tagName);
        }
    }

    /**
     * For a browseable type, the "Program:" prefix is stripped: "Program:MainProgram" returns
     * "MainProgram", but "Program:Global" is returned unchanged. Children added via addChild
     * inherit the stripped form.
     */
    public String getTagPath() {
        if (getDataType().isBrowseable() && tagPath.startsWith(PROGRAM_TAG_PREFIX)) {
            String path = tagPath.substring(PROGRAM_TAG_PREFIX.length());
            return path.equals("Global") ? tagPath : path;
        }
        return tagPath;
    }

    public short getInstanceID() {
        return instanceID;
    }

    /**
     * Silently ignored when the data type is global, so a global tag keeps its construction-time
     * ID.
     */
    public void setInstanceID(short instanceID) {
        if (!controlLogixDataType.isGlobal()) this.instanceID = instanceID;
    }

    public boolean isMapResolved() {
        return mapResolved;
    }

    /**
     * Unlike setInstanceID, this overwrites the ID even for global types. It also marks the tag
     * resolved, which removes it from getNextMissingMapID and findProgramTag results.
     */
    public void setMappedInstance(short mappedInstance) {
        this.instanceID = mappedInstance;
        mapResolved = true;
    }

    public ABControlLogixDataType getDataType() {
        return controlLogixDataType;
    }

    /**
     * Uses the same test as isTagOffsetSet: false only for the two sentinel values.
     */
    public boolean hasTagOffset() {
        return tagOffset != Integer.MIN_VALUE && tagOffset != 0x80000001;
    }

    public int getTagOffset() {
        return tagOffset;
    }

    /**
     * The caller's offset is increased by 20 if there is a first dimension, by 4 for each of the
     * second and third dimensions, and by 20 more for a bool-array type. For example, 100 on a
     * two-dimensional non-bool array is stored as 124.
     */
    public void setTagOffset(int offset) {
        if (arrayDimension1 > 0) {
            offset += 20;
        }
        if (arrayDimension2 > 0) {
            offset += 4;
        }
        if (arrayDimension3 > 0) {
            offset += 4;
        }

        if (getDataType().isBoolArray()) {
            offset += 20;
        }

        tagOffset = offset;
    }

    /**
     * Counts up to the highest non-zero dimension, so dimension 3 alone being non-zero still
     * reports 3.
     */
    public int getNumberDimensions() {
        return arrayDimension3 > 0 ? 3 : arrayDimension2 > 0 ? 2 : arrayDimension1 > 0 ? 1 : 0;
    }

    public void setTagOffsetErrorFlag() {
        tagOffset = 0x80000001;
    }

    public boolean isTagOffsetErrorFlagSet() {
        return tagOffset == 0x80000001;
    }

    public boolean isTagOffsetSet() {
        return tagOffset != Integer.MIN_VALUE && tagOffset != 0x80000001;
    }

    public boolean isArray() {
        return arrayDimension1 > 0;
    }

    public int getArrayDimension1() {
        return arrayDimension1;
    }

    public int getArrayDimension2() {
        return arrayDimension2;
    }

    public int getArrayDimension3() {
        return arrayDimension3;
    }

    /**
     * Returns a row-major element index, not a byte offset. For dimensions 4×3×2 and indexes
     * (1,2,1): dim1_size is 2, dim2_size is 3×2=6, and the result is 1×6+2×2+1=11. Indexes for
     * absent dimensions are not range-checked, and negative values there are treated as 0. A
     * non-array returns 0 without checking any index.
     */
    public int getArrayOffset(int index1, int index2, int index3) {
        if (arrayDimension1 > 0) {
            if (index1 < 0 || index1 >= arrayDimension1) {
                throw new ArrayIndexOutOfBoundsException();
            }
            if (arrayDimension2 > 0 && (index2 < 0 || index2 >= arrayDimension2)) {
                throw new ArrayIndexOutOfBoundsException();
            }
            if (arrayDimension3 > 0 && (index3 < 0 || index3 >= arrayDimension3)) {
                throw new ArrayIndexOutOfBoundsException();
            }
            int dim1_size = arrayDimension3 == 0 ? 1 : arrayDimension3;
            int dim2_size = arrayDimension2 == 0 ? 1 : arrayDimension2;
            dim2_size = dim1_size * dim2_size;

            index2 = index2 > 0 ? index2 : 0;
            index3 = index3 > 0 ? index3 : 0;
            int arrayOffset = (index1 * dim2_size) + (index2 * dim1_size) + index3;

            return arrayOffset;
        }
        return 0;
    }

    /**
     * The map key is the argument, not the child's own name, and a key already present replaces
     * the earlier child. The child's path is taken from this tag's getTagPath, so any prefix
     * stripping carries down.
     */
    public void addChild(String tagName, ABControlLogixTag tag) {
        tag.setTagPath(this.getTagPath());
        getChilren().put(tagName, tag);
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /**
     * Searches pre-order, depth-first, and stops at the first match. Siblings are visited in
     * HashMap order, so with duplicate IDs the tag returned is not determined.
     */
    public ABControlLogixTag findTag(short instanceID) {
        ABControlLogixTag result = null;
        if (this.instanceID == instanceID) {
            result = this;
        } else if (children != null) {
            ABControlLogixTag childTag = null;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator(); iterator.hasNext() &&
                result == null; ) {
                childTag = iterator.next();
                result = childTag.findTag(instanceID);
            }
        }
        return result;
    }

    /**
     * Compares against getTagPath, so a browseable "Program:X" node matches "X", not "Program:X".
     */
    public ABControlLogixTag findTag(String tagPath) {
        ABControlLogixTag result = null;
        if (this.getTagPath().equals(tagPath)) {
            result = this;
        } else if (children != null) {
            ABControlLogixTag childTag = null;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator(); iterator.hasNext() &&
                result == null; ) {
                childTag = iterator.next();
                result = childTag.findTag(tagPath);
            }
        }
        return result;
    }

    public ABControlLogixTag findTag(ABControlLogixDataType clDataType) {
        ABControlLogixTag result = null;
        // Compares data types by reference, not by equals.
        if (controlLogixDataType == clDataType) {
            result = this;
        } else if (children != null) {
            ABControlLogixTag childTag = null;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator(); iterator.hasNext() &&
                result == null; ) {
                childTag = iterator.next();
                result = childTag.findTag(clDataType);
            }
        }
        return result;
    }

    public ABControlLogixTag findGlobalTag() {
        ABControlLogixTag result = null;
        if (controlLogixDataType.isGlobal()) {
            result = this;
        } else if (children != null) {
            ABControlLogixTag child;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator();
                 iterator.hasNext() && result == null; ) {
                child = iterator.next();
                result = child.findGlobalTag();
            }
        }
        return result;
    }

    /**
     * Returns the first browseable node that has no children map at all. A browseable node with an
     * empty or filled map is skipped in favour of its descendants.
     */
    public ABControlLogixTag getNextBrowseTag() {
        ABControlLogixTag browseTag = null;

        if (getDataType().isBrowseable() && children == null) {
            browseTag = this;
        } else if (children != null) {
            ABControlLogixTag childTag = null;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator(); iterator.hasNext() &&
                browseTag == null; ) {
                childTag = iterator.next();
                browseTag = childTag.getNextBrowseTag();
            }
        }
        return browseTag;
    }

    /**
     * Scans direct children only, not the whole subtree. It reads children without a null check,
     * so the map must already exist.
     */
    public ABControlLogixTag getNextMissingMapID() {
        for (ABControlLogixTag childTag : children.values()) {
            if (childTag.controlLogixDataType.isBrowseable() && !childTag.isMapResolved()) {
                return childTag;
            }
        }

        return null;
    }

    /**
     * Like getNextMissingMapID, this looks only at direct children and needs the children map to
     * exist. It also requires a matching instance ID.
     */
    public ABControlLogixTag findProgramTag(short instanceID) {
        for (ABControlLogixTag childTag : children.values()) {
            if (childTag.instanceID == instanceID && childTag.controlLogixDataType.isBrowseable() &&
                !childTag.isMapResolved()) {
                return childTag;
            }
        }

        return null;
    }

    /**
     * Adds leaves whose type is none of browseable, system or hidden and whose offset is neither
     * set nor flagged as an error. The size limit is checked before each child is visited, so a
     * walk started below maxCount stops at exactly maxCount entries.
     */
    public void getNextMissingTagOffset(List<ABControlLogixTag> tagList, int maxCount) {
        if (!(getDataType().isBrowseable() || getDataType().isSystem() || getDataType().isHidden())
            && children == null
            && (!isTagOffsetSet() && !isTagOffsetErrorFlagSet())) {
            tagList.add(this);
        } else if (children != null) {
            ABControlLogixTag childTag = null;
            for (Iterator<ABControlLogixTag> iterator = children.values().iterator(); iterator.hasNext() &&
                tagList.size() < maxCount; ) {
                childTag = iterator.next();
                childTag.getNextMissingTagOffset(tagList, maxCount);
            }
        }
    }

    /**
     * Builds a list of the paths of tags in "this" tag's tree that are missing from, or differ from, "that" tag's tree.
     * @param that   - "that" tag to compare against. The current tag is set as "this".
     * @return       - List of tag paths which are missing from "that" or differ from it.
     */
    public List<String> getDifference(ABControlLogixTag that) {
        List<String> differenceList = new ArrayList<String>();
        this.getDifference(that, differenceList);
        return differenceList;
    }

    /**
     * Checks this node first, then each child. A child whose path is absent from the other tree is
     * added once and not descended into.
     */
    private void getDifference(ABControlLogixTag thatTag, List<String> differenceList) {

        // First, check equality of the current tag objects.
        this.checkEquality(thatTag, differenceList);

        if (children != null) {
            for (ABControlLogixTag thisChildTag : children.values()) {
                // Searches the whole of the other subtree by path, not just its direct children.
                ABControlLogixTag thatChildTag = thatTag.findTag(thisChildTag.getTagPath());
                if (thatChildTag == null) {
                    // thisChildTag is not in thatTag at all. Add this to the difference list.
                    differenceList.add(thisChildTag.getTagPath());
                }
                else {
                    // Tag was found in "that" tree. Dig deeper and diff the child tag.
                    thisChildTag.getDifference(thatChildTag, differenceList);
                }
            }
        }

    }

    /**
     * The parent's path, or "" for the root, is passed so that the data type can build child paths
     * when it reports differences.
     */
    private void checkEquality(ABControlLogixTag thatTag, List<String> differenceList) {
        // Most checks are controlLogixDataType level, in which case the current data type level only has to check
        // the paths and lengths of children.
        String path = getParent() != null ? getParent().getTagPath() : "";
        this.getControlLogixDataType().checkEquality(thatTag.getDataType(), path, differenceList);

        // Also need to check array sizes at the tag level, since data type only has access to data type arrays, not
        // Array-of-<type> arrays.
        if (this.getArrayDimension1() != thatTag.getArrayDimension1() ||
            this.getArrayDimension2() != thatTag.getArrayDimension2() ||
            this.getArrayDimension3() != thatTag.getArrayDimension3()) {
            // The path is added even if the data-type check already reported this tag, so a path
            // can appear twice in the list.
            differenceList.add(this.getTagPath());
        }


    }

}
