/*
 * Stand-in for the Ignition gateway's ExtensionPointConfig: the configuration of an extension point instance, i.e. its
 * type, the profile common to every type (P) and the type's own settings (S).
 */
package com.garvozo.ignition.gateway.config;

public record ExtensionPointConfig<P, S>(String type, P profile, S settings) {
}
