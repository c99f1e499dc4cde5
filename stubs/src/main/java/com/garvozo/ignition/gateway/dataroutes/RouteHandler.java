/* Stand-in for the Ignition gateway's RouteHandler: answers a request to a route; the returned object is written as the response body. */
package com.garvozo.ignition.gateway.dataroutes;

import jakarta.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface RouteHandler {

    Object handle(RequestContext req, HttpServletResponse res) throws Exception;
}
