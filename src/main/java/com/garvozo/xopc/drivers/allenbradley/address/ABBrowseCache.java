/*
 * Keeps a tree of browse nodes as a flat map from address to node, so a node or its children can
 * be looked up without walking the tree. setBrowseComplete rebuilds the map from the top-level
 * nodes and stamps the time, and isBrowseCacheValid then reports whether that result is still
 * fresh under the timeout. The whole object can be written to a file and read back with Java
 * serialization, and a loaded cache is accepted only if its stored key matches.
 */
package com.garvozo.xopc.drivers.allenbradley.address;

import com.garvozo.xopc.driver.api.browsing.BrowseNode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;

public class ABBrowseCache implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String ROOT_NODE_ADDRESS = "ROOT";
	protected Map<String, BrowseNode> browseMap = null;
	// Browse timeout default to 5 minutes
	private int browseCacheTimeout = 5 * 60 * 1000;
	/**
	 * A null stamp makes the cache invalid whenever the timeout is positive.
	 */
	private DateTime createdAt = null;
	private boolean browseValid;

	/**
	 * Browse cache key checked when a cache is loaded from disk.
	 */
	private String key;
	private boolean browsePending;

	public ABBrowseCache() {
		// A timeout of zero means a completed browse never expires.
		this(0, "");
	}

	/**
	 * Constructs a browse cache.
	 */
	public ABBrowseCache(int browseCacheTimeout, String key) {
		this.browseCacheTimeout = browseCacheTimeout;
		this.key = key;
		this.createdAt = null;
		this.browseValid = false;
		this.browsePending = false;
	}


	/**
	 * Load the browse cache from disk.
	 */
	public static ABBrowseCache loadBrowseCache(String filePath, int browseCacheTimeout, String key) {
		ABBrowseCache cache = null;
		try {
			FileInputStream fis = new FileInputStream(filePath);
			ObjectInputStream ois = new ObjectInputStream(fis);
			cache = (ABBrowseCache) ois.readObject();
			// A match replaces the saved timeout with the caller's value and restarts the
			// freshness clock at load time. The saved validity and pending flags are kept as they
			// were.
			if (cache.checkKey(key)) {
				cache.browseCacheTimeout = browseCacheTimeout;
				cache.createdAt = DateTime.now();
			} else {
				cache = null;
			}
			ois.close();
		}
		catch (Exception ex) {
			// Any read, cast or key failure gives null, so callers must handle a null result.
			cache = null;
		}
		return cache;
	}

	/**
	 * Store the browse cache to disk.
	 */
	public static void saveBrowseCache(ABBrowseCache browseCache, String filePath) {
		// Errors are swallowed, so a failed save gives the caller no sign of it.
		try {
			FileOutputStream fos = new FileOutputStream(filePath);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(browseCache);
			oos.close();
		}
		catch (Exception ex) {
		}
	}

	public boolean getBrowsePending() {
		return browsePending;
	}

	public void setBrowsePending(boolean browsePending) {
		this.browsePending = browsePending;
	}

	/**
	 * Retrieves the browse node for the specified address.
	 */
	public BrowseNode getBrowseNode(String address) {
		BrowseNode browseNode = null;
		// Null or empty means the ROOT entry, which exists only if a node's address is "ROOT".
		if ((address == null) || (address.isEmpty())) {
			address = ROOT_NODE_ADDRESS;
		}
		if (browseMap != null) {
			browseNode = browseMap.get(address);
		}
		return browseNode;
	}

	/**
	 * Retrieves the child browse nodes for the specified address.
	 */
	public List<BrowseNode> getBrowseNodes(String address) {
		List<BrowseNode> results = new ArrayList<>();
		if ((address == null) || (address.isEmpty())) {
			address = ROOT_NODE_ADDRESS;
		}
		BrowseNode node = null;
		if (browseMap != null) {
			node = browseMap.get(address);
		}
		// An unknown address, or no map yet, gives an empty list rather than null.
		if (node != null) {
			Iterator<BrowseNode> iter = node.getChildren();
			while (iter.hasNext()) {
				results.add(iter.next());
			}
		}
		return results;
	}

	private boolean checkKey(String key) {
		// Only the argument is lowercased. A stored "plc1" matches "PLC1", but a stored "PLC1"
		// never matches. A null stored key always fails.
		return this.key != null ? this.key.equals(key.toLowerCase()) : false;
	}

	public void setBrowseComplete(List<BrowseNode> browseNodes) {
		// A null list marks the cache invalid but still clears the map, so later lookups find
		// nothing.
		browseValid = (browseNodes != null);
		createdAt = (browseValid ? DateTime.now() : null);
		if (browseMap == null) {
			browseMap = new HashMap<>();
		}
		createBrowseMap(browseNodes, browseMap);
		browsePending = false;
	}

	public void invalidateBrowseCache() {
		browseValid = false;
	}

	public boolean isBrowseCacheValid()
	{
		if (!browseValid) {
			return false;
		}
		// With a timeout of 300000 ms and a browse at time t, the cache stays valid until the
		// current time passes t + 300000.
		return (browseCacheTimeout <= 0) ||
			   ((createdAt != null) && ((createdAt.getJavaTime() + browseCacheTimeout) >= DateTime.now().getJavaTime()));
	}

	public void createBrowseMap(List<BrowseNode> browseNodes, Map<String, BrowseNode> browseMap) {
		// Clearing drops the entries of any earlier browse before the new tree is added.
		browseMap.clear();
		if (browseNodes != null) {
			for (BrowseNode node : browseNodes) {
				createBrowseMap(node, browseMap);
			}
		}
	}

	private void createBrowseMap(BrowseNode browseNode, Map<String, BrowseNode> browseMap) {
		// If two nodes share an address, the one visited later replaces the earlier one.
		browseMap.put(browseNode.getAddress(), browseNode);
		for (Iterator<BrowseNode> it = browseNode.getChildren(); it.hasNext();) {
			BrowseNode child = it.next();
			createBrowseMap(child, browseMap);
		}
	}
}
