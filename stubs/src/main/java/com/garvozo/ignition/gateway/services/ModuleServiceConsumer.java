/* Stand-in for the Ignition gateway's ModuleServiceConsumer: told when a subscribed module service comes and goes. */
package com.garvozo.ignition.gateway.services;

public interface ModuleServiceConsumer {

    void serviceReady(Class<?> serviceClass);

    void serviceShutdown(Class<?> serviceClass);
}
