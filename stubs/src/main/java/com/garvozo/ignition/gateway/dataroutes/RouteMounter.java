/* Stand-in for the Ignition gateway's RouteMounter: describes one route and mounts it. */
package com.garvozo.ignition.gateway.dataroutes;

public interface RouteMounter {

    RouteMounter handler(RouteHandler handler);

    /**
     * The content type of the route's response.
     */
    RouteMounter type(String contentType);

    RouteMounter method(HttpMethod method);

    /**
     * The response must not be cached.
     */
    RouteMounter nocache();

    RouteMounter requirePermission(PermissionType permission);

    RouteMounter restrict(RouteAccessControl accessControl);

    void mount();
}
