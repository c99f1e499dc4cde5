/* Stand-in for the Ignition gateway's ReactComponentInfo: a React component of a web UI module, by name. */
package com.garvozo.ignition.gateway.web.nav;

import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

public record ReactComponentInfo(String componentName, SystemJsModule module) implements WebUiComponent {
}
