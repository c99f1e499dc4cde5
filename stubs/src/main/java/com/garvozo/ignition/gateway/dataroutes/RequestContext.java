/* Stand-in for the Ignition gateway's RequestContext: the request a route handler answers. */
package com.garvozo.ignition.gateway.dataroutes;

public interface RequestContext {

    /**
     * A path parameter of the route or, failing that, a query parameter; null if neither is present.
     */
    String getParameter(String name);
}
