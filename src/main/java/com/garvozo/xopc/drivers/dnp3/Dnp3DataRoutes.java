/*
 * Serves three HTTP routes for a DNP3 device's aliased-point table, all limited to users who pass
 * the config-section access check. POST /parse turns an uploaded CSV body into JSON. POST
 * /:device-name/import reads JSON points, writes them back out as CSV and saves that text on the
 * device resource. GET /:device-name/export/:file-type reads the stored CSV and returns it either
 * as JSON or as a CSV download. CSV is the stored form and JSON the wire form, with the nested
 * Gson adapter mapping each point to path, address and description fields.
 */
package com.garvozo.xopc.drivers.dnp3;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.xopc.drivers.dnp3.util.AliasedPoint;
import com.garvozo.xopc.drivers.dnp3.util.CsvUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import jakarta.servlet.http.HttpServletResponse;

public class Dnp3DataRoutes {
    /**
     * One shared instance; the registered adapter makes every AliasedPoint, including the elements
     * of lists, use the path/address/description mapping below.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(AliasedPoint.class, new AliasedPointsGsonAdapter())
            .create();

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());

    /**
     * Data key on the device resource; import writes the CSV text under it and export reads it
     * back.
     */
    private static final String ALIASED_POINTS = "aliased-points.csv";

    private final RouteGroup routes;

    public Dnp3DataRoutes(RouteGroup routes) {
        this.routes = routes;
    }

    /**
     * Routes exist only after this runs; each handler's returned String becomes the response body.
     */
    public void mountRoutes() {
        routes.newRoute("/parse")
                .method(HttpMethod.POST)
                .type("application/json")
                .nocache()
                .handler(this::parse)
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/:device-name/import")
                .method(HttpMethod.POST)
                .type("application/json")
                .nocache()
                .handler(this::importConfig)
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
                .mount();

        routes.newRoute("/:device-name/export/:file-type")
                .method(HttpMethod.GET)
                .nocache()
                .handler(this::exportConfig)
                .restrict(RouteAccessControl.requireAll(WicketAccessControl.CONFIG_SECTION))
                .mount();
    }

    /**
     * Needs no device: the UTF-8 body goes through CsvUtil and straight back out as JSON, and a
     * read failure propagates as IOException.
     */
    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException {
        List<AliasedPoint> values = new ArrayList<>(CsvUtil.importFrom(
                new InputStreamReader(requestContext.getRequest().getInputStream(), StandardCharsets.UTF_8)
        ));
        return GSON.toJson(values);
    }

    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = requestContext.getParameter("device-name");
        // An unknown name or a non-DNP3 device skips the lambda and returns the orElse text
        // without changing the status.
        return getDeviceResource(deviceName).map(resource -> {
            try {
                // The anonymous TypeToken keeps the generic element type, so Gson builds
                // AliasedPoint elements through the adapter rather than plain maps.
                Type type = new TypeToken<List<AliasedPoint>>() {}.getType();
                List<AliasedPoint> points = GSON.fromJson(requestContext.getRequest().getReader(), type);
                StringWriter writer = new StringWriter();
                // Points are turned back into CSV because that is the form kept under the resource
                // data key.
                CsvUtil.export(writer, points);
                String value = writer.toString();

                // Saving the resource restarts the device with the new aliased points
                OpcUaModule.server.getDeviceManager().getDeviceConfigResourceHandler()
                        .modify(deviceName, resource.config(), null, builder -> builder.putData(ALIASED_POINTS, value))
                        .get();

                String successMessage = String.format("Successfully saved tag address configuration for '%s'", deviceName);
                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.info(successMessage));

                return successMessage;
            } catch (ExecutionException e) {
                String errorString = String.format("Error saving address configuration for device '%s'", deviceName);
                logger.error(errorString);
                httpServletResponse.setStatus(500);
                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.error(errorString));

                return errorString;
            } catch (IOException e) {
                String errorString = String.format("Error parsing configuration for device '%s'", deviceName);
                logger.error(errorString, e);

                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.error(errorString));

                return errorString;
            } catch (Exception e) {
                // InterruptedException from get() lands in this generic catch, so the thread's
                // interrupt flag is set again before continuing.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                String errorString = String.format("Error updating configuration for device '%s'", deviceName);
                logger.error(errorString, e);
                httpServletResponse.setStatus(500);
                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.error(errorString));
                return errorString;
            }
        }).orElse("Error saving address configuration");
    }

    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String fileType = requestContext.getParameter("file-type");
        String deviceName = requestContext.getParameter("device-name");
        // Chains the lookup, then the stored CSV text, then the format choice; a missing device
        // reaches orElseGet.
        return getDeviceResource(deviceName).map(this::getAliasedPoints).map(aliasedPoints -> {
            if ("json".equals(fileType)) {
                // The stored CSV is parsed again so the JSON has the same shape the import route
                // accepts.
                return GSON.toJson(CsvUtil.importFrom(new StringReader(aliasedPoints)));
            } else if ("csv".equals(fileType)) {
                // Only spaces are replaced, e.g. device "Well 7" downloads as "Well_7_tags.csv".
                String cleanName = deviceName.replace(" ","_");
                httpServletResponse.setHeader("Content-Disposition", String.format("attachment;filename=%s_tags.csv" , cleanName));
                httpServletResponse.setHeader("Content-Type", "text/csv");
                return aliasedPoints;
            }
            // Any file type other than "json" or "csv" gets this text as the body.
            String error = "Unrecognized format specified";
            logger.error(error);
            return error;
        }).orElseGet(() -> {
            String error = String.format("Error exporting config data for %s", deviceName);
            logger.error(error);
            return error;
        });
    }

    /**
     * A null from the device manager becomes empty, and devices whose config type differs from the
     * legacy DNP3 type id are filtered out too.
     */
    private Optional<DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>>> getDeviceResource(String deviceName) {
        return Optional.ofNullable(OpcUaModule.server.getDeviceManager().getDeviceResource(deviceName))
                .filter(resource -> Dnp3GatewayHook.LegacyDnp3DeviceExtensionPoint.TYPE_ID.equals(resource.config().type()));
    }

    private String getAliasedPoints(DecodedResource<ExtensionPointConfig<DeviceProfileConfig, ?>> resource) {
        // A resource with no aliased-points data yields an empty string rather than empty.
        return resource.resource().getData(ALIASED_POINTS).map(ImmutableBytes::getBytesAsString).orElse("");
    }

    private static class AliasedPointsGsonAdapter implements JsonDeserializer<AliasedPoint>, JsonSerializer<AliasedPoint> {
        @Override
        public AliasedPoint deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // Gson's get returns null for an absent member, so a point without path or address
            // makes this line throw instead of building a partial point.
            String path = jsonObject.get("path").getAsString();
            String address = jsonObject.get("address").getAsString();
            Optional<String> descObject = Optional.ofNullable(jsonObject.get("description")).map(JsonElement::getAsString);

            // The constructor takes address before path, the reverse of the JSON field order.
            return new AliasedPoint(address, path, descObject);
        }

        @Override
        public JsonElement serialize(AliasedPoint point, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject object = new JsonObject();
            object.addProperty("path", point.getFullPath());
            object.addProperty("address", point.getAddress());
            // An absent description is written as "", so reading it back gives a present Optional
            // holding "" rather than empty.
            object.addProperty("description", point.getDesc().orElse(""));
            return object;
        }
    }
}
