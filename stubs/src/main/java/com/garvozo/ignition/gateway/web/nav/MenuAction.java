/* Stand-in for the Ignition gateway's MenuAction: an action a device type offers in the web UI's menu. */
package com.garvozo.ignition.gateway.web.nav;

public record MenuAction(String name, String description, WebUiComponent component) {
}
