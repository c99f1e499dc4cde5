/*
 * Builds an in-memory folder tree of aliased points and answers path lookups against it. The
 * constructor and put hang each point under folders taken from its folder path, creating any that
 * are missing, all beneath one root named "Aliased Points". Queries go through get, which asks a
 * loading cache; on a miss the cache's loader calls createNode to walk the tree. The tree and the
 * cache hold the same node objects, so a cached folder sees children added after it was cached.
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

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliasedPointsMap {

    Logger logger = LoggerFactory.getLogger("drivers.dnp3.AliasedPointsMap");
    /**
     * Maps a lookup string to its node, and entries drop three minutes after last access. When the
     * loader throws, cache.get throws ExecutionException and nothing is stored, so an unknown path
     * is walked again on every request.
     */
    LoadingCache<String, AliasedNode> cache = CacheBuilder.newBuilder()
        .expireAfterAccess(3, TimeUnit.MINUTES)
        .build(
            new CacheLoader<String, AliasedNode>() {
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
     * Root folder; its path is also the prefix whose length createNode strips from every lookup.
     */
    AliasedNode root = new AliasedNode("Aliased Points", "Aliased Points");

    public AliasedPointsMap(List<AliasedPoint> points) {
        points.forEach(this::put);
    }

    /**
     * Matches or creates one folder for each segment of the folder path, splitting on both '/' and
     * '\' and skipping empty segments, then always adds a new leaf, even when a sibling already
     * has that name. Example: folder path "Pumps/North" with display name "P1" gives folders
     * "Aliased Points/Pumps/" and "Aliased Points/Pumps/North/" and the leaf "Aliased
     * Points/Pumps/North/P1".
     */
    public void put(AliasedPoint point) {
        AliasedNode parent = root;
        StringBuilder pathSoFar = new StringBuilder(root.getPath() + "/");
        Optional<String> optionalFolderPath = point.getFolderPath();
        if (optionalFolderPath.isPresent()) {
            for (String p : StringUtils.split(optionalFolderPath.get(), "/\\")) {
                pathSoFar.append(p).append("/");
                Optional<AliasedNode> child = parent.children.stream()
                    .filter(c -> p.equals(c.getBrowseName())).findFirst();
                if (child.isPresent()) {
                    parent = child.get();
                } else {
                    AliasedNode childFolder = new AliasedNode(pathSoFar.toString(), p);
                    parent.children.add(childFolder);
                    parent = childFolder;
                }
            }
        }
        parent.children.add(new AliasedNode(pathSoFar + point.getDisplayName(), point.getDisplayName(), point));
    }

    /**
     * Any load failure, including PathNotFoundException from the loader, is logged at debug level
     * and reported as empty.
     */
    private Optional<AliasedNode> get(String path) {
        try{
            return Optional.ofNullable(cache.get(path));
        } catch (ExecutionException e) {
            logger.debug("Error caching address {}: {}", path, e.getCause());
            return Optional.empty();
        }
    }

    /**
     * Drops as many leading characters as the root name has, then follows each remaining segment
     * to the first child with that browse name. For "Aliased Points/Pumps/P1" the rest "/Pumps/P1"
     * splits into "Pumps" and "P1". A string equal to the root name leaves no segments and returns
     * the root. Returns null when the string is shorter than the root name or a segment has no
     * match.
     */
    private AliasedNode createNode(String address) {
        AliasedNode currentNode = root;
        if (address.length() < "Aliased Points".length()) {
            return null;
        }
        address = address.substring("Aliased Points".length());
        for (String p : StringUtils.split(address, "/\\")) {
            Optional<AliasedNode> child = currentNode.children.stream()
                    .filter(c -> p.equals(c.getBrowseName())).findFirst();
            if (child.isPresent()) {
                currentNode = child.get();
            } else {
                currentNode = null;
                break;
            }
        }
        return currentNode;
    }

    /**
     * Collects leaf points depth-first in insertion order; a folder adds only the points found
     * below it.
     */
    public List<AliasedPoint> getPoints() {
        List<AliasedPoint> points = Lists.newArrayList();
        root.children.forEach(c -> {
            points.addAll(getPoints(c));
        });
        return points;
    }

    @Nonnull
    private List<AliasedPoint> getPoints(AliasedNode n) {
        if (n.isFolder()) {
            List<AliasedPoint> points = Lists.newArrayList();
            n.children.stream().map(this::getPoints).forEach(points::addAll);
            return points;
        }
        Optional<AliasedPoint> point = n.getPoint();
        if (point.isPresent()) return Lists.newArrayList(point.get());
        return Collections.emptyList();
    }

    /**
     * False from the first put on, because the first call always adds a child to the root and
     * nothing removes nodes.
     */
    public boolean isEmpty() {
        return root.children.isEmpty();
    }

    public boolean exists(String path) {
        return get(path).isPresent();
    }

    public boolean isFolderPath(String path) {
        Optional<AliasedNode> node = get(path);
        return node.isPresent() && node.get().isFolder();
    }

    /**
     * Returns the paths of direct children in insertion order, with folder paths ending in '/'. A
     * path that does not resolve gives an empty list.
     */
    public List<String> getChildPaths(String path) {
        List<String> paths = Lists.newArrayList();
        Optional<AliasedNode> node = get(path);
        if (node.isPresent()) {
            node.get().getChildren().forEach(c -> paths.add(c.getPath()));
        }
        return paths;
    }

    public Optional<AliasedPoint> getPoint(String path) {
        Optional<AliasedNode> node = get(path);
        if (node.isPresent()) {
            return node.get().isFolder() ? Optional.empty() : node.get().getPoint();
        }
        return Optional.empty();
    }

    /**
     * Returns an empty string rather than null when the path does not resolve.
     */
    public String getBrowseName(String path) {
        Optional<AliasedNode> node = get(path);
        if (node.isPresent()) return node.get().getBrowseName();
        return "";
    }

    public boolean isPointPath(String path) {
        return getPoint(path).isPresent();
    }

    /**
     * A node is a folder exactly when it holds no point, so the root and every folder created by
     * put count as folders.
     */
    @SuppressWarnings("unused")
    private static class AliasedNode{

        private final String path;
        private final String browseName;
        private final Optional<AliasedPoint> point;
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
            return path;
        }

        public String getBrowseName() {
            return browseName;
        }

        public Optional<AliasedPoint> getPoint(){
            return point;
        }

        public boolean isFolder() {
            return !point.isPresent();
        }

        /**
         * Returns a copy taken at call time, so callers cannot change the tree through it.
         */
        public List<AliasedNode> getChildren() {
            return ImmutableList.copyOf(children);
        }
    }

    @SuppressWarnings("serial")
    private class PathNotFoundException extends Exception{}

}
