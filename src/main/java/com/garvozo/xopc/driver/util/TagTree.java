/*
 * Stores values in a tree addressed by slash-separated paths, one node per path element below an
 * unnamed root. addTag walks the path, creating missing nodes, and sets the tag only on the last
 * one. findTag and removeTag walk existing nodes only and return null at the first missing
 * element. Each node keys its children by element name in insertion order, and getAddress rebuilds
 * a path by climbing parents.
 */
package com.garvozo.xopc.driver.util;

import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.apache.commons.lang3.StringUtils;

public class TagTree<T> {

    private final TagTreeNode<T> root = new TagTreeNode<>(null, "");

    /**
     * @param address tag address with elements separated by "/" (e.g. "Simulation/Simulation Items/List/Sequential Int32").
     * @param tag     tag object
     * @return the node in the tree where the tag was added
     */
    public TagTreeNode<T> addTag(final String address, final T tag) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        // split keeps leading and inner empty elements but drops trailing ones, so "a//b" creates
        // an empty-named node under "a", "a/" acts as "a", and "/" yields no elements, returning
        // the root untouched.
        Iterator iterator = Iterators.forArray(address.split("/"));
        TagTreeNode<T> currentNode = root;
        while (iterator.hasNext()) {
            String addressElement = (String) iterator.next();
            TagTreeNode<T> childNode = currentNode.findChild(addressElement);
            if (childNode == null) {
                childNode = new TagTreeNode<>(currentNode, addressElement);
            }
            // Putting an existing child back under the same key leaves LinkedHashMap order
            // unchanged.
            currentNode.addChild(childNode);
            if (!iterator.hasNext()) {
                // Intermediate nodes created on the way keep a null tag, and adding an address
                // again replaces its tag.
                childNode.setTag(tag);
            }
            currentNode = childNode;
        }
        return currentNode;
    }

    public TagTreeNode<T> removeTag(final String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        Iterator iterator = Iterators.forArray(address.split("/"));
        TagTreeNode<T> currentNode = root;
        while (iterator.hasNext()) {
            String addressElement = (String) iterator.next();
            TagTreeNode<T> childNode = currentNode.findChild(addressElement);
            if (childNode == null) {
                return null;
            }
            currentNode = childNode;
        }
        // The whole subtree goes with the node. An address such as "/" leaves currentNode at the
        // root, whose null parent makes this throw NullPointerException.
        currentNode.parent.removeChild(currentNode);
        return currentNode;
    }

    public TagTreeNode<T> findTag(final String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }

        Iterator iterator = Iterators.forArray(address.split("/"));
        TagTreeNode<T> currentNode = root;
        while (iterator.hasNext()) {
            String addressElement = (String) iterator.next();
            TagTreeNode<T> childNode = currentNode.findChild(addressElement);
            if (childNode == null) {
                return null;
            }
            currentNode = childNode;
        }
        // Intermediate path nodes are returned too, so getTag may be null.
        return currentNode;
    }

    public TagTreeNode<T> getRoot() {
        return root;
    }

    /**
     * represents a node in the tree
     */
    public static class TagTreeNode<E> {

        /**
         * Keyed by element name, so adding a different node with an existing name replaces the old
         * node and its subtree.
         */
        final LinkedHashMap<String, TagTreeNode<E>> children = new LinkedHashMap<>();
        final TagTreeNode<E> parent;
        final String addressElement;
        E tag;

        public TagTreeNode(final TagTreeNode<E> parent, final String addressElement) {
            this.parent = parent;
            this.addressElement = addressElement;
        }

        public void addChild(final TagTreeNode<E> child) {
            children.put(child.getAddressElement(), child);
        }

        public void removeChild(final TagTreeNode<E> child) {
            children.remove(child.getAddressElement());
        }

        public TagTreeNode<E> findChild(final String addressElement) {
            return children.get(addressElement);
        }

        public TagTreeNode<E> getParent() {
            return parent;
        }

        public Collection<TagTreeNode<E>> getChildren() {
            // values() is a live view backed by the map, so later adds and removes show through
            // it.
            return children.values();
        }

        public String getAddressElement() {
            return addressElement;
        }

        public String getAddress() {
            final LinkedList<String> pathElements = new LinkedList<>();
            TagTreeNode<E> node = this;
            while (node != null) {
                // Empty elements are skipped, which drops the root but also inner empty-named
                // nodes, so a node added as "a//b" reports "a/b".
                if (!node.getAddressElement().isEmpty()) {
                    pathElements.addFirst(node.getAddressElement());
                }
                node = node.getParent();
            }
            return StringUtils.join(pathElements, '/');
        }

        public void setTag(final E tag) {
            this.tag = tag;
        }

        public E getTag() {
            return tag;
        }

    }

}
