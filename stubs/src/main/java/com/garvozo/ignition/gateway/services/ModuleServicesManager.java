/* Stand-in for the Ignition gateway's ModuleServicesManager: only the members this project calls. */
package com.garvozo.ignition.gateway.services;

public interface ModuleServicesManager {

    /**
     * Tells {@code consumer} when the service becomes ready (also at once, if it already is) and when it shuts down.
     */
    void subscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer);

    void unsubscribe(Class<? extends ModuleService> serviceClass, ModuleServiceConsumer consumer);

    /**
     * The service, or null if it is not ready.
     */
    <T extends ModuleService> T getService(Class<T> serviceClass);

    /**
     * Makes a module's service ready; the subscribers are told.
     */
    <T extends ModuleService> void registerService(Class<T> serviceClass, T service);

    void unregisterService(Class<? extends ModuleService> serviceClass);
}
