/* Stand-in for the Ignition gateway's RequestContext: the request a route handler answers. */
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletRequest;

public interface RequestContext {

    /**
     * The value of a path parameter (":name" in the route) or, failing that, of a query parameter; null if neither.
     */
    String getParameter(String name);

    HttpServletRequest getRequest();
}
