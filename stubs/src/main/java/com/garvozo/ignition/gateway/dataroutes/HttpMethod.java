/* Stand-in for the Ignition gateway's HttpMethod: the HTTP method a route answers. */
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET,
    POST
}
