/* Stand-in for the Ignition gateway's IdbMigrationStrategy: a way to move records of the old internal database into resources. */
package com.garvozo.ignition.gateway.config.migration;

public interface IdbMigrationStrategy {
}
