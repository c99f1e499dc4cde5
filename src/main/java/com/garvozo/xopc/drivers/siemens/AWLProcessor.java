/*
 * Builds a browse tree of folder and variable nodes from parsed AWL data blocks, working out each
 * variable's byte address along the way. The constructor indexes user-defined types by name.
 * process then walks every data block: it creates a DB folder under the root and recurses through
 * the block's struct, carrying one running byte offset. Struct and UDT members become nested
 * folders, and scalar members become variable nodes addressed by block, type code and offset.
 * Arrays only advance the offset. Each created node is added to its parent and also registered in
 * the shared map under its address.
 */
package com.garvozo.xopc.drivers.siemens;

import com.garvozo.xopc.driver.api.browsing.BrowseNode;
import com.garvozo.xopc.driver.api.browsing.DataVariableNode;
import com.garvozo.xopc.driver.api.browsing.FolderNode;
import com.garvozo.xopc.drivers.siemens.address.S7DataType;
import com.garvozo.xopc.drivers.siemens.awl.AWL;
import com.garvozo.xopc.drivers.siemens.awl.Assignment;
import com.garvozo.xopc.drivers.siemens.awl.DataBlock;
import com.garvozo.xopc.drivers.siemens.awl.Struct;
import com.garvozo.xopc.drivers.siemens.awl.Type;
import com.garvozo.xopc.drivers.siemens.awl.UserDefinedType;
import com.garvozo.xopc.drivers.siemens.util.MutableContainer;
import com.garvozo.xopc.drivers.siemens.util.S7ByteUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class AWLProcessor {

    /**
     * Filled once by the constructor and read by addAssignment when a member refers to a UDT by
     * name.
     */
    private Map<String, UserDefinedType> udtMap = new HashMap<String, UserDefinedType>();

    private final AWL awl;
    private final FolderNode rootNode;
    /**
     * Shared map from node address to node; each folder and variable built here is put under its
     * address, so a repeated address replaces the earlier entry.
     */
    private final Map<String, BrowseNode> nodes;

    public AWLProcessor(AWL awl, FolderNode rootNode, Map<String, BrowseNode> nodes) {
        this.awl = awl;
        this.rootNode = rootNode;
        this.nodes = nodes;
        // If two UDTs share a name, the later one in the list is kept.
        for (UserDefinedType udt : awl.getUdts()) {
            udtMap.put(udt.getName(), udt);
        }
    }


    public void process() {
        List<DataBlock> dataBlocks = awl.getDataBlocks();
        for (DataBlock db : dataBlocks) {
            String id = db.getId();
            Struct s = db.getStruct();

            // each data block starts at offset 0
            MutableContainer<Integer> offset = new Offset();

            FolderNode dbFolder = new FolderNode("DB" + id);
            rootNode.addChild(dbFolder);
            nodes.put(dbFolder.getAddress(), dbFolder);

            // The same offset object is passed down every recursive call for this block, so each
            // member's address is the sum of the sizes of all members declared before it.
            addStruct(dbFolder, s, offset, id);
        }
    }


    /**
     * Members are handled strictly in declaration order; the running offset depends on that order.
     */
    private void addStruct(FolderNode parent, Struct s, MutableContainer<Integer> offset, String blockId) {
        List<Assignment> assignments = s.getAssignments();
        for (Assignment a : assignments) {
            addAssignment(parent, a, offset, blockId);
        }
    }


    private void addAssignment(FolderNode parent, Assignment a, MutableContainer<Integer> offset, String blockId) {
        String name = a.getName();
        Type t = a.getType();
        if (t == Type.STRUCT) {
            String nodeId = parent.getAddress() + "/" + name;
            FolderNode structParent = new FolderNode(nodeId, name);
            parent.addChild(structParent);
            nodes.put(structParent.getAddress(), structParent);

            Struct s = a.getStruct();
            // Example: if the struct starts at offset 10 and its members end at 16, one element is
            // 6 bytes, and an element count of 3 moves the offset to 16 + 6 * 2 = 28.
            int start = offset.get();
            addStruct(structParent, s, offset, blockId);
            // The other elements of an array of structures take the same room again.
            offset.set(offset.get() + (offset.get() - start) * (a.getElementCount() - 1));
        } else if (t == Type.UDT) {
            String udtName = a.getUdtName();
            // The UDT's members are laid out exactly like an inline struct at the current offset.
            UserDefinedType udt = udtMap.get(udtName);
            Struct s = udt.getStruct();

            String nodeId = parent.getAddress() + "/" + name;
            FolderNode structParent = new FolderNode(nodeId, name);
            parent.addChild(structParent);
            nodes.put(structParent.getAddress(), structParent);

            int start = offset.get();
            addStruct(structParent, s, offset, blockId);
            // Same stretch for arrays of UDT elements as in the STRUCT branch above.
            offset.set(offset.get() + (offset.get() - start) * (a.getElementCount() - 1));
        } else {
            Assignment.Dim[] dims = a.getDims();
            if (dims.length == 0) {
                S7DataType dataType = getS7DataType(t);
                // For block 5 at offset 12 this gives DB5, a comma, the type's code, then 12.
                String nodeId = String.format("DB%s,%s%s", blockId, dataType.getCode(), offset.get());
                int size = S7ByteUtilities.getNumBytes(dataType.getDataType());

                // A negative length leaves the size from getNumBytes; with length 20 the address
                // gains ".20" and the member takes 22 bytes.
                if (t == Type.STRING && a.getLength() > -1) {
                    // The string's address carries its length; its two header bytes come before the characters.
                    nodeId += "." + a.getLength();
                    size = a.getLength() + 2;
                }

                BrowseNode node = new DataVariableNode(
                        nodeId, name, new DataValue(StatusCode.BAD), dataType.getDataType());
                parent.addChild(node);
                nodes.put(node.getAddress(), node);

                offset.set(offset.get() + size);
            } else {
                // An array is not made into nodes, but its elements take their room in the block.
                int size = t == Type.STRING ? a.getLength() + 2 : S7ByteUtilities.getNumBytes(getS7DataType(t).getDataType());
                offset.set(offset.get() + size * a.getElementCount());
            }
        }
    }


    /**
     * Any type not listed, such as STRUCT or UDT, throws a RuntimeException.
     */
    private S7DataType getS7DataType(Type t) {
        switch (t) {
            case BOOL:
                return S7DataType.WORD;
            case BYTE:
                return S7DataType.BYTE;
            case CHAR:
                return S7DataType.CHAR;
            case DINT:
                return S7DataType.DINT;
            case DWORD:
                return S7DataType.DWORD;
            case INT:
                return S7DataType.INT;
            case REAL:
                return S7DataType.REAL;
            case STRING:
                return S7DataType.STRING;
            case WORD:
                return S7DataType.WORD;
            default:
                throw new RuntimeException(String.format("Cannot get S7DataType for Type %s.", t));
        }
    }


    /**
     * Holds the running byte offset for one block; get and set are separate calls, so an update is
     * not atomic.
     */
    private static class Offset implements MutableContainer<Integer> {

        volatile Integer value = 0;

        @Override
        public Integer get() {
            return value;
        }


        @Override
        public void set(Integer newValue) {
            value = newValue;
        }

    }

}
