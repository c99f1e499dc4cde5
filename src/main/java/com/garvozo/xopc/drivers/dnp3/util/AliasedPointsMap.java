/*
 * Builds a tree of folder and point nodes from aliased points and answers path queries against it.
 * Each point's folder path is split on slash or backslash, and folders are created or reused along
 * the way. Lookups go through a Guava loading cache keyed by path string. On a miss, the cache
 * walks the tree from the root by browse name, and an unresolvable path ends as an empty result.
 * Cached entries are the live tree nodes and expire three minutes after their last access.
 */
package com.garvozo.xopc.drivers.dnp3.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasedPointsMap {

  Logger logger = LoggerFactory.getLogger("drivers.dnp3.AliasedPointsMap");

  /**
   * Loads never return null, because a Guava loader returning null is an error. A missing path
   * throws instead, and Guava does not store failed loads, so they are retried on the next lookup.
   */
  LoadingCache<String, AliasedNode> cache =
      CacheBuilder.newBuilder()
          .expireAfterAccess(3, TimeUnit.MINUTES)
          .build(
              new CacheLoader<>() {

                @Override
                public AliasedNode load(String address) throws Exception {
                  AliasedNode node = createNode(address);

                  if (node == null) {
                    throw new PathNotFoundException();
                  }

                  return node;
                }
              });

  /**
   * The root's path and browse name are the same text, and createNode strips that text's length
   * from every address.
   */
  AliasedNode root = new AliasedNode("Aliased Points", "Aliased Points");

  public AliasedPointsMap(List<AliasedPoint> points) {
    points.forEach(p -> put(p));
  }

  public void put(AliasedPoint point) {
    AliasedNode parent = root;
    // For example, folder path "A\B" with display name "P" gives folder paths "Aliased Points/A/"
    // and "Aliased Points/A/B/", and point path "Aliased Points/A/B/P". Folder paths therefore end
    // in "/".
    StringBuilder pathSoFar = new StringBuilder(root.getPath() + "/");

    Optional<String> optionalFolderPath = point.getFolderPath();
    if (optionalFolderPath.isPresent()) {
      for (String p : StringUtils.split(optionalFolderPath.get(), "/\\")) {
        pathSoFar.append(p).append("/");
        // The first child whose browse name equals this segment is reused, so repeated folder
        // paths share one folder node.
        Optional<AliasedNode> child = parent.children.stream().filter(c -> p.equals(c.getBrowseName())).findFirst();
        if (child.isPresent()) {
          parent = child.get();
        } else {
          AliasedNode childFolder = new AliasedNode(pathSoFar.toString(), p);
          parent.children.add(childFolder);
          parent = childFolder;
        }
      }
    }

    // Nothing checks for an existing name here, so a repeated display name adds a second sibling.
    // Path lookup always resolves to the first one added.
    parent.children.add(new AliasedNode(pathSoFar + point.getDisplayName(), point.getDisplayName(), point));
  }

  // Always use get() to resolve path/address to a node
  private Optional<AliasedNode> get(String path) {
    try {
      return Optional.ofNullable(cache.get(path));
    } catch (ExecutionException e) {
      // The exception's cause is the loader's PathNotFoundException for unknown paths, so this is
      // logged only at debug level.
      logger.debug("Error caching address {}: {}", path, e.getCause());
      return Optional.empty();
    }
  }

  // Traverse the point tree based on the address
  private AliasedNode createNode(String address) {
    AliasedNode currentNode = root;
    // Strip the first part of the path since it is always the root node, which is not part of the points tree
    if (address.length() < "Aliased Points".length()) {
      return null;
    }
    // For example, "Aliased Points/A/P" becomes "/A/P", which splits to the segments A and P.
    address = address.substring("Aliased Points".length());
    for (String p : StringUtils.split(address, "/\\")) {
      Optional<AliasedNode> child = currentNode.children.stream().filter(c -> p.equals(c.getBrowseName())).findFirst();
      if (!child.isPresent()) {
        currentNode = null;
        break;
      } else {
        currentNode = child.get();
      }
    }
    // An address with no segments after the prefix returns the root itself, which counts as a
    // folder.
    return currentNode;
  }

  // Return all AliasedPoints regardless of path
  public List<AliasedPoint> getPoints() {
    List<AliasedPoint> points = Lists.newArrayList();
    // Collects points depth-first in insertion order; the root is skipped because it never holds a
    // point.
    root.children.forEach(c -> points.addAll(getPoints(c)));
    return points;
  }

  private @NonNull List<AliasedPoint> getPoints(AliasedNode n) {
    if (!n.isFolder()) {
      // This is a point
      Optional<AliasedPoint> point = n.getPoint();
      if (point.isPresent()) {
        return Lists.newArrayList(point.get());
      }
      return Collections.emptyList();
    } else {
      // This is a folder
      List<AliasedPoint> points = Lists.newArrayList();
      n.children.stream().map(this::getPoints).forEach(points::addAll);
      return points;
    }
  }

  public boolean isEmpty() {
    return this.root.children.isEmpty();
  }

  public boolean exists(String path) {
    return get(path).isPresent();
  }

  public boolean isFolderPath(String path) {
    Optional<AliasedNode> node = get(path);
    return node.isPresent() && node.get().isFolder();
  }

  public List<String> getChildPaths(String path) {
    List<String> paths = Lists.newArrayList();
    Optional<AliasedNode> node = get(path);
    if (node.isPresent()) {
      // getChildren gives a snapshot copy, and folder child paths keep their trailing "/".
      node.get().getChildren().forEach(c -> paths.add(c.getPath()));
    }
    return paths;
  }

  public Optional<AliasedPoint> getPoint(String path) {
    Optional<AliasedNode> node = get(path);
    if (node.isPresent() && !node.get().isFolder()) {
      return node.get().getPoint();
    } else {
      return Optional.empty();
    }
  }

  public String getBrowseName(String path) {
    Optional<AliasedNode> node = get(path);
    if (node.isPresent()) {
      return node.get().getBrowseName();
    } else {
      // An unknown path yields an empty name rather than null.
      return "";
    }
  }

  // Exists and is a leaf node
  public boolean isPointPath(String path) {
    return getPoint(path).isPresent();
  }

  // The path in this context mimics the string formatting of a folder path
  private static class AliasedNode {
    private final String path;
    private final String browseName; // Without any preceding path
    private final Optional<AliasedPoint> point;
    /**
     * Mutated directly by put through the outer class; callers outside only see copies via
     * getChildren.
     */
    List<AliasedNode> children = Lists.newArrayList();

    public AliasedNode(String path, String browseName) {
      this(path, browseName, null);
    }

    public AliasedNode(String path, String browseName, AliasedPoint point) {
      this.path = path;
      this.browseName = browseName;
      this.point = Optional.ofNullable(point);
    }

    public String getPath() {
      return this.path;
    }

    public String getBrowseName() {
      return this.browseName;
    }

    public Optional<AliasedPoint> getPoint() {
      return this.point;
    }

    public boolean isFolder() {
      // The root and every folder are built without a point, which is what marks them as folders.
      return !this.point.isPresent();
    }

    public List<AliasedNode> getChildren() {
      return ImmutableList.copyOf(this.children);
    }
  }

  /**
   * A checked exception, so the loader's failure reaches get as an ExecutionException.
   */
  private class PathNotFoundException extends Exception {}
}
