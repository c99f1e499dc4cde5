/*
 * Stand-in for the Ignition gateway's RouteAccessControl: who may call a route. The stand-in gateway has no users and
 * serves localhost only, so the requirement is kept but never checked.
 */
package com.garvozo.ignition.gateway.dataroutes;

import java.util.List;

public record RouteAccessControl(List<String> requiredSections) {

    public static RouteAccessControl requireAll(String... sections) {
        return new RouteAccessControl(List.of(sections));
    }
}
