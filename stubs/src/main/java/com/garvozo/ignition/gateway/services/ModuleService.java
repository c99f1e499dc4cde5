/* Stand-in for the Ignition gateway's ModuleService: a service one module offers to others. */
package com.garvozo.ignition.gateway.services;

public interface ModuleService {
}
