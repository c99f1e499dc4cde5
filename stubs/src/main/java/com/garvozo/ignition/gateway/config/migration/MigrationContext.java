/* Stand-in for the Ignition gateway's MigrationContext: what a migration step is given; this project reads nothing from it. */
package com.garvozo.ignition.gateway.config.migration;

public class MigrationContext {
}
