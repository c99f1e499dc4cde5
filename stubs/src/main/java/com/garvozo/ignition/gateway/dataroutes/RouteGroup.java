/* Stand-in for the Ignition gateway's RouteGroup: the web routes a module mounts under its own path. */
package com.garvozo.ignition.gateway.dataroutes;

public interface RouteGroup {

    /**
     * Starts a route at {@code path} (relative to the group; {@code :name} segments are path parameters).
     */
    RouteMounter newRoute(String path);
}
