/* Stand-in for the Ignition gateway's WebUiComponent: a component of the web UI that a module provides. */
package com.garvozo.ignition.gateway.web.nav;

public interface WebUiComponent {
}
