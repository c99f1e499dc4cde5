/*
 * Mounts one JSON route at /status/:name that puts the name path parameter into a fixed message.
 * The name is escaped first, so quotes, backslashes and control characters cannot break the JSON
 * string.
 */
package com.garvozo.xopc.drivers.common;

import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

public class TcpUdpStatusRoutes {

    /**
     * The constructor is package-private, so only code in this package, such as ModuleHook, can
     * create the routes.
     */
    TcpUdpStatusRoutes() {}

    void mount(RouteGroup routes) {
        // For example, the name a"b gives the body {"message": "Totally cool status for a\"b"}. A
        // null parameter gives the text null inside the quotes.
        routes.newRoute("/status/:name")
              .handler((req, res) -> String.format("{\"message\": \"Totally cool status for %s\"}",
                                                   escapeJson(req.getParameter("name"))))
              .type("application/json")
              .mount();
    }

    // escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
