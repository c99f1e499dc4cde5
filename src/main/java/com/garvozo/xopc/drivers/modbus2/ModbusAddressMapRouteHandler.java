/*
 * Serves HTTP routes that move a Modbus address map between three forms: an uploaded CSV, the JSON
 * shape the client edits, and a text resource stored with a device's configuration. The parse
 * route turns a CSV body into JSON without storing anything. The import route turns a JSON body
 * into the text form and writes it into the device resource. The export route reads that stored
 * text back as JSON or CSV. Every conversion goes through MutableModbusAddressMap, with
 * ModbusAddressMapJsonAdapter as the Gson-facing shape. Failures are logged at debug level and
 * answered with a status code and a plain message.
 */
package com.garvozo.xopc.drivers.modbus2;

import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.xopc.drivers.modbus2.configuration.map.AddressType;
import com.garvozo.xopc.drivers.modbus2.configuration.map.DesignatorRange;
import com.garvozo.xopc.drivers.modbus2.configuration.map.ModbusRange;
import com.garvozo.xopc.drivers.modbus2.configuration.map.MutableModbusAddressMap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModbusAddressMapRouteHandler {

    /**
     * Key of the data entry in the device resource; import writes under it and export reads it, so
     * a saved map is what a later export returns.
     */
    public static final String ADDRESS_MAP_TXT = "address-map.txt";
    private static final String DEVICE_NAME = "deviceName";
    /**
     * One Gson instance is shared by every JSON conversion here, with
     * CaseInsensitiveEnumAdapterFactory registered so enum fields such as modbusType are read and
     * written through that factory.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory()).create();
    private static final String FILE_TYPE = "fileType";
    private static final Logger LOGGER = LoggerFactory.getLogger(
        String.format("drivers.%s", ModbusAddressMapRouteHandler.class.getSimpleName())
    );

    /**
     * Route parameters are named from DEVICE_NAME and FILE_TYPE, so the getParameter lookups in
     * the handlers match the path segments; parse and import need WRITE permission, while export
     * needs only READ.
     */
    public static void mountRoutes(RouteGroup routes) {
        routes.newRoute("/parse")
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(ModbusAddressMapRouteHandler::parse)
            .requirePermission(PermissionType.WRITE)
            .mount();

        // Path becomes "/:deviceName/import".
        routes.newRoute("/:%s/import".formatted(DEVICE_NAME))
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler(ModbusAddressMapRouteHandler::importConfig)
            .requirePermission(PermissionType.WRITE)
            .mount();

        // Path becomes "/:deviceName/export/:fileType", for example "/plc1/export/csv".
        routes.newRoute("/:%s/export/:%s".formatted(DEVICE_NAME, FILE_TYPE))
            .method(HttpMethod.GET)
            .nocache()
            .handler(ModbusAddressMapRouteHandler::exportConfig)
            .requirePermission(PermissionType.READ)
            .mount();
    }

    /**
     * Parses a map file sent by the request into the JSON format used by the client.
     */
    private static String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        HttpServletRequest request = requestContext.getRequest();
        try {
            // The raw request body is read as CSV and only converted back to the client; no device
            // is touched.
            return csvStreamToJson(request.getInputStream());
        } catch (Exception e) {
            String error = "Unable to parse address map.";
            LOGGER.debug(error, e);
            // Any failure, including malformed CSV, is reported as 500 with a fixed message; the
            // cause appears only in the debug log.
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return error;
        }
    }

    /**
     * Converts an InputStream of a delimited file from the {@link #parse} route into JSON for the client
     *
     * @param csv InputStream of delimited address map file.
     * @return JSON string to be sent to client.
     * @throws Exception if errors occur during parsing.
     */
    static String csvStreamToJson(InputStream csv) throws Exception {
        // CSV is parsed into a MutableModbusAddressMap, wrapped in the adapter and serialized,
        // giving the same JSON shape that the json export returns.
        return GSON.toJson(ModbusAddressMapJsonAdapter.from(MutableModbusAddressMap.fromCsv(csv)));
    }

    /**
     * Imports the provided map configuration to the address-map.txt resource for a specific device
     */
    private static String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = requestContext.getParameter(DEVICE_NAME);
        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource = null;
        // A missing or blank name leaves deviceResource null, so it falls into the 404 branch
        // below, just like an unknown name.
        if (deviceName != null && !deviceName.isBlank()) {
            deviceResource = OpcUaModule.server.getDeviceManager().getDeviceResource(deviceName);
        }
        if (deviceResource == null) {
            String error = "Device '%s' not found.".formatted(deviceName);
            LOGGER.debug(error);
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return error;
        }
        try {
            // The JSON is converted before modify is called, so a body that fails to convert is
            // rejected before any change is written.
            String txtContent = convertJsonToTxt(requestContext);
            // The existing config is passed back unchanged and only the address-map.txt data entry
            // is put; get() blocks until the modification completes, so the success message is
            // returned only after the save finishes.
            OpcUaModule
                .server
                .getDeviceManager()
                .getDeviceConfigResourceHandler()
                .modify(
                    deviceName,
                    deviceResource.config(),
                    null,
                    builder -> builder.putData(ADDRESS_MAP_TXT, txtContent)
                ).get();
        } catch (Exception e) {
            String error = "Unable to save modbus address map for device '%s'".formatted(deviceName);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // get() may throw InterruptedException, which clears the thread's interrupt flag; the
            // flag is set again so callers further up can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.debug(error, e);
            return error;
        }
        return "Successfully saved Modbus address map for device '%s'".formatted(deviceName);
    }

    /**
     * Converts the json from the request into a text configuration. Json is expected to be formatted as authored by a client
     * from the provided map configuration export.
     *
     * @param requestContext provided by data route.
     * @return String representing {@link MutableModbusAddressMap} config, from a GSON serialized {@link ModbusAddressMapJsonAdapter}
     * @throws IOException if the request body can't be read.
     */
    static String convertJsonToTxt(RequestContext requestContext) throws IOException {
        // Gson reads straight from the request reader, so the body is consumed here; the result
        // must match the adapter's fields (radix, addressMappings).
        ModbusAddressMapJsonAdapter map = GSON.fromJson(requestContext.getRequest().getReader(), ModbusAddressMapJsonAdapter.class);
        return map.toMutableModbusAddressMap().toParseableString();
    }

    private static String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = requestContext.getParameter(DEVICE_NAME);
        // Lowercased so that, for example, "JSON" or "Csv" select the same switch case below.
        String fileType = Objects.requireNonNull(requestContext.getParameter(FILE_TYPE)).toLowerCase();
        // A missing name is answered with 500 here, while import reports the same case as 404.
        if (deviceName == null || deviceName.isBlank()) {
            String error = "deviceName not provided in export request.";
            LOGGER.debug(error);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return "deviceName not provided";
        }

        DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> deviceResource = OpcUaModule
            .server
            .getDeviceManager()
            .getDeviceResource(deviceName);
        if (deviceResource == null) {
            String error = String.format("Device '%s' not found.", deviceName);
            LOGGER.debug(error);
            httpServletResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return error;
        }
        // Get the TXT file
        String txtFileContent = deviceResource
            .resource()
            .getData(ADDRESS_MAP_TXT)
            .map(ImmutableBytes::getBytesAsString)
            .orElse("");

        // A device with no stored map yields an empty string, which the converters turn into an
        // empty map rather than a parse error.
        try {
            switch (fileType) {
                case "json" -> {
                    // Status and content type are set before the conversion runs; if it throws,
                    // the catch block replaces the status with 500.
                    httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                    httpServletResponse.setContentType("application/json");
                    return convertTxtToJson(txtFileContent);
                }
                case "csv" -> {
                    httpServletResponse.setStatus(HttpServletResponse.SC_OK);
                    httpServletResponse.setContentType("text/csv");
                    // The CSV is sent as a download named modbus-config.csv.
                    httpServletResponse.setHeader("Content-Disposition", "attachment; filename=modbus-config.csv");
                    return convertTxtToCsv(txtFileContent);
                }
                default -> {
                    // Any other value, for example "xml", gets 400 and no conversion is attempted.
                    httpServletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return "Bad file type. Accepts json, csv.";
                }
            }
        } catch (Exception e) {
            String error = String.format("Error parsing tag configuration for device '%s'.", deviceName);
            LOGGER.debug(error, e);
            httpServletResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return error;
        }
    }

    /**
     * Exports the address map txt configuration as a Json configuration to be authored by a client.
     *
     * @param txt String representing {@link MutableModbusAddressMap} format.
     * @return JSON string of a {@link ModbusAddressMapJsonAdapter} configuration.
     */
    static String convertTxtToJson(String txt) {
        MutableModbusAddressMap addressMap;
        // Empty text is handled separately, so fromParseableString is only ever given non-empty
        // input.
        if (txt.isEmpty()) {
            addressMap = new MutableModbusAddressMap();
        } else {
            addressMap = MutableModbusAddressMap.fromParseableString(txt);
        }
        // Produces the same JSON shape as csvStreamToJson, so the client handles parse and export
        // results alike.
        return GSON.toJson(ModbusAddressMapJsonAdapter.from(addressMap));
    }

    /**
     * Exports the address map txt configuration as a CSV configuration to be authored by a client.
     *
     * @param txt String representing {@link MutableModbusAddressMap} format.
     * @return CSV format string of address map
     */
    static String convertTxtToCsv(String txt) throws Exception {
        MutableModbusAddressMap addressMap;
        if (txt.isEmpty()) {
            addressMap = new MutableModbusAddressMap();
        } else {
            addressMap = MutableModbusAddressMap.fromParseableString(txt);
        }
        // toCsv writes into an in-memory buffer, and toString() decodes it with the platform
        // default charset.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        addressMap.toCsv(stream);
        return stream.toString();
    }

    /**
     * Represents a {@link MutableModbusAddressMap} instance as a collection of {@link ModbusAddressMapEntry} objects for translation to Json.
     */
    record ModbusAddressMapJsonAdapter(int radix, List<ModbusAddressMapEntry> addressMappings) {

        /**
         * Builds one entry per key/value pair in the map, skipping pairs where either side is
         * null. The entry order follows the map's entrySet iteration. The radix comes from
         * getDesignatorRadix so it survives the round trip.
         */
        static ModbusAddressMapJsonAdapter from(MutableModbusAddressMap addressMap) {
            var mappings = new ArrayList<ModbusAddressMapEntry>();
            addressMap.entrySet().stream().filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .forEach(entry -> {
                    DesignatorRange designatorRange = entry.getKey();
                    ModbusRange modbusRange = entry.getValue();
                    // The designator prefix, start, end and step come from the key, and the unit
                    // ID, address type and starting address come from the value.
                    mappings.add(new ModbusAddressMapEntry(
                        designatorRange.getDesignator(),
                        designatorRange.getStart(),
                        designatorRange.getEnd(),
                        designatorRange.getStep(),
                        modbusRange.getUnitID(),
                        modbusRange.getModbusAddressType(),
                        modbusRange.getStart()
                    ));
                });
            return new ModbusAddressMapJsonAdapter(
                addressMap.getDesignatorRadix(),
                mappings
            );

        }

        /**
         * Reverses from(): creates a map with the stored radix and puts each entry into the
         * delegate as a MutableDesignatorRange key with a MutableModbusRange value. The fields are
         * mapped positionally, with prefix becoming the designator and modbusAddress becoming the
         * Modbus start.
         */
        MutableModbusAddressMap toMutableModbusAddressMap() {
            MutableModbusAddressMap rtn = new MutableModbusAddressMap(radix);
            addressMappings.forEach(entry ->
                rtn.delegate().put(
                    new MutableModbusAddressMap.MutableDesignatorRange(entry.prefix, entry.start, entry.end, entry.step),
                    new MutableModbusAddressMap.MutableModbusRange(entry.unitId, entry.modbusType, entry.modbusAddress)
                )
            );
            return rtn;
        }

    }

    /**
     * Represents a translation from an entry in a {@link MutableModbusAddressMap} that is accepted by GSON.
     */
    record ModbusAddressMapEntry(
        String prefix, String start, String end, boolean step,
        String unitId, AddressType modbusType, String modbusAddress
    ) {
    }


}
