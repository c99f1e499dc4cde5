package com.garvozo.xopc.drivers.dnp3.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.Collections.emptyList;

public class AliasedPointsMap {

    Logger logger = LoggerFactory.getLogger("drivers.dnp3.AliasedPointsMap");

    LoadingCache<String, AliasedNode> cache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(3, TimeUnit.MINUTES)
            .build(new CacheLoader<String, AliasedNode>() {
                @Override
                public AliasedNode load(String address) throws Exception {
                    AliasedNode node = createNode(address);
                    if (node == null)
                        throw new PathNotFoundException();
                    else
                        return node;
                }
            });

    AliasedNode root = new AliasedNode("Aliased Points", "Aliased Points");

    public AliasedPointsMap(List<AliasedPoint> points) {
        points.forEach(p -> put(p));
    }

    /**
     * Inserts the {@link AliasedPoint} into the map as an AliasedNode with a path
     * delimited by the AliasedPoint.folderPath and AliasedPoint.displayName.  Missing folder nodes along the
     * path are created. The created AliasedNode contains the AliasedPoint, which represents the point for
     * which the alias is created.
     *
     * @param point AliasedPoint to be added to map.
     */
    public void put(AliasedPoint point) {
        AliasedNode parent = root;
        StringBuilder pathSoFar = new StringBuilder(root.getPath() + "/");
        Optional<String> optionalFolderPath = point.getFolderPath();
        if (optionalFolderPath.isPresent()) {
            for (String p : StringUtils.split(optionalFolderPath.get(), "/\\")) {
                pathSoFar.append(p + "/");
                Optional<AliasedNode> child =
                        parent.children.stream().filter(c -> p.equals(c.getBrowseName())).findFirst();
                if (child.isPresent()) {
                    parent = child.get();
                } else {
                    AliasedNode childFolder = new AliasedNode(pathSoFar.toString(), p);
                    parent.children.add(childFolder);
                    parent = childFolder;
                }
            }
        }

        parent.children.add(new AliasedNode(pathSoFar.toString() + point.getDisplayName(), point.getDisplayName(),
                point));
    }

    /**
     * Wrapper around cache for any gets to this class.
     *
     * @param path of the desired AliasedNode
     * @return Optional containing AliasedNode represented by the given string path.
     */
    private Optional<AliasedNode> get(String path) {
        try {
            return Optional.ofNullable(cache.get(path));
        } catch (ExecutionException e) {
            logger.debug("Error caching address {}: {}", path, e.getCause());
            return Optional.empty();
        }
    }

    /**
     * Retrieves the AliasedNode represented by the given path,
     * delimited by AliasedPoint.folderPath and AliasedPoint.displayName.
     *
     * @param address path of desired AliasedPoint
     * @return AliasedNode represented by the given path, or null if no such node exists
     */
    private AliasedNode createNode(String address) {
        AliasedNode currentNode = root;
        if (address.length() < "Aliased Points".length()) {
            return null;
        }
        address = address.substring("Aliased Points".length());
        for (String p : StringUtils.split(address, "/\\")) {
            Optional<AliasedNode> child =
                    currentNode.children.stream().filter(c -> p.equals(c.getBrowseName())).findFirst();
            if (child.isPresent()) {
                currentNode = child.get();
            } else {
                currentNode = null;
                break;
            }
        }
        return currentNode;
    }

    public List<AliasedPoint> getPoints() {
        List<AliasedPoint> points = newArrayList();
        root.children.forEach(c -> points.addAll(getPoints(c)));
        return points;
    }

    /**
     * Retrieves all {@link AliasedPoint}s contained in the tree-structure represented by the given {@link AliasedNode}.
     *
     * @param n AliasedNode to be traversed
     * @return all AliasedPoints contained in the given AliasedNode
     */
    @Nonnull
    private List<AliasedPoint> getPoints(AliasedNode n) {
        if (! n.isFolder()) {
            Optional<AliasedPoint> point = n.getPoint();
            if (point.isPresent())
                return newArrayList(point.get());
            else
                return emptyList();
        }

        List<AliasedPoint> points = newArrayList();

        n.children.stream().map(this::getPoints).forEach(points::addAll);

        return points;
    }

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

    public List<String> getChildPaths(String path) {
        List<String> paths = newArrayList();

        Optional<AliasedNode> node = get(path);
        if (node.isPresent())
            node.get().getChildren().forEach(c -> paths.add(c.getPath()));

        return paths;
    }

    public Optional<AliasedPoint> getPoint(String path) {
        Optional<AliasedNode> node = get(path);
        if (node.isPresent() && !node.get().isFolder())
            return node.get().getPoint();
        return Optional.empty();
    }

    public String getBrowseName(String path) {
        Optional<AliasedNode> node = get(path);
        if (node.isPresent())
            return node.get().getBrowseName();
        return "";
    }

    public boolean isPointPath(String path) {
        return getPoint(path).isPresent();
    }

    private static class AliasedNode {
        private final String path;
        private final String browseName;
        private final Optional<AliasedPoint> point;

        List<AliasedNode> children = newArrayList();

        // Constructor for folderNode
        public AliasedNode(String path, String browseName) {
            this(path, browseName, null);
        }

        // Constructor for node that may/may not contain point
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

        public Optional<AliasedPoint> getPoint() {
            return point;
        }

        // Any node without a point is a folder.
        public boolean isFolder() {
            return ! point.isPresent();
        }

        public List<AliasedNode> getChildren() {
            return ImmutableList.copyOf(children);
        }
    }

    private class PathNotFoundException extends Exception {
    }
}
