/*
 * Exposes an HTTP endpoint that clears a device's cached browse results. mountRoutes registers a
 * POST route under the given group, with a deviceName path parameter and write permission
 * required. The handler looks up the device in the OPC UA server's device manager and, if it is a
 * legacy adapter wrapping one of five listed driver classes, calls invalidateBrowseCache on that
 * driver. It answers 404 when the name is missing or unknown and 400 for any other device or
 * driver type. On success it returns "Success" with the default status.
 */
package com.garvozo.xopc.drivers.module;

import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.LegacyDriverAdapter;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.drivers.allenbradley.CompactLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.ControlLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.MicroLogixDriver;
import com.garvozo.xopc.drivers.allenbradley.PLC5EthernetDriver;
import com.garvozo.xopc.drivers.allenbradley.SLCEthernetDriver;

import jakarta.servlet.http.HttpServletResponse;

public class RouteHandler {

    /**
     * The ":deviceName" segment is what requestContext.getParameter("deviceName") reads in the
     * handler.
     */
    public static void mountRoutes(RouteGroup routeGroup) {

        routeGroup.newRoute("/:deviceName/invalidateBrowseCache")
            .method(HttpMethod.POST)
            .nocache()
            .requirePermission(PermissionType.WRITE)
            .type("application/json")
            .handler(RouteHandler::invalidateBrowseCache)
            .mount();
    }

    /**
     * Returns the response body text. Every error branch sets the status code before returning its
     * message.
     */
    private static String invalidateBrowseCache(RequestContext requestContext, HttpServletResponse response) {
        final String deviceName = requestContext.getParameter("deviceName");
        if (deviceName == null) {
            response.setStatus(404);
            return "Device not specified";
        }

        final Device device = OpcUaModule.INSTANCE.getServer().getDeviceManager().getDevice(deviceName);
        if (device == null) {
            response.setStatus(404);
            return "Device not found: " + deviceName;
        }

        // Each driver class is matched by its own instanceof test because the call is made on the
        // concrete type. An adapter wrapping any other driver falls to the inner else and gets
        // 400.
        if (device instanceof LegacyDriverAdapter<?> driverAdapter) {
            Driver driver = driverAdapter.getDriver();
            if (driver instanceof CompactLogixDriver compactLogixDriver) {
                compactLogixDriver.invalidateBrowseCache();
            } else if (driver instanceof ControlLogixDriver controlLogixDriver) {
                controlLogixDriver.invalidateBrowseCache();
            } else if (driver instanceof MicroLogixDriver microLogixDriver) {
                microLogixDriver.invalidateBrowseCache();
            } else if (driver instanceof PLC5EthernetDriver plc5EthernetDriver) {
                plc5EthernetDriver.invalidateBrowseCache();
            } else if (driver instanceof SLCEthernetDriver slcEthernetDriver) {
                slcEthernetDriver.invalidateBrowseCache();
            } else {
                response.setStatus(400);
                return "Not supported";
            }
            return "Success";
        } else {
            response.setStatus(400);
            return "Not supported";
        }
    }

}
