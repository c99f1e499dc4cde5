package com.garvozo.xopc.driver.util;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The tree of driver tags by their "/"-separated addresses, which tag drivers browse and look tags up in.
 */
class TagTreeTest {

    private static List<String> childAddresses(TagTree.TagTreeNode<String> node) {
        return node.getChildren().stream().map(TagTree.TagTreeNode::getAddress).toList();
    }

    @Test
    void addressesBuildFoldersThatKeepTheirChildren() {
        TagTree<String> tree = new TagTree<>();
        tree.addTag("Port/Message", "message");
        tree.addTag("Port/Fields/Field0", "field0");
        tree.addTag("Port/Fields/Field1", "field1");
        tree.addTag("Port/Fields", "folder tag");

        TagTree.TagTreeNode<String> port = tree.findTag("Port");
        assertNull(port.getTag());
        assertEquals(List.of("Port"), childAddresses(tree.getRoot()));
        assertEquals(List.of("Port/Message", "Port/Fields"), childAddresses(port));
        assertEquals(List.of("Port/Fields/Field0", "Port/Fields/Field1"), childAddresses(tree.findTag("Port/Fields")));
        assertEquals("folder tag", tree.findTag("Port/Fields").getTag());
        assertEquals("field1", tree.findTag("Port/Fields/Field1").getTag());
        assertNull(tree.findTag("Port/Missing"));
        assertNull(tree.findTag(""));
    }

    @Test
    void removingANodeRemovesItsSubtree() {
        TagTree<String> tree = new TagTree<>();
        tree.addTag("A/B/C", "c");
        tree.addTag("A/D", "d");

        assertEquals("A/B", tree.removeTag("A/B").getAddress());

        assertNull(tree.findTag("A/B/C"));
        assertEquals(List.of("A/D"), childAddresses(tree.findTag("A")));
        assertNull(tree.removeTag("A/X"));
    }
}
