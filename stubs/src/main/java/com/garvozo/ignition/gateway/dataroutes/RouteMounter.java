/* Stand-in for the Ignition gateway's RouteMounter: describes one route and mounts it. */
package com.garvozo.ignition.gateway.dataroutes;

public interface RouteMounter {

    RouteMounter handler(RouteHandler handler);

    /**
     * The content type of the responses.
     */
    RouteMounter type(String contentType);

    void mount();
}
