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
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccessControl;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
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

import javax.servlet.http.HttpServletResponse;

import simpleorm.dataset.SQuery;
import simpleorm.utils.SException;

public class Dnp3DataRoutes {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(AliasedPoint.class, new AliasedPointsGsonAdapter())
            .create();

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass().getName());

    private final RouteGroup routes;
    private final GatewayContext context;

    public Dnp3DataRoutes(GatewayContext context, RouteGroup routes) {
        this.context = context;
        this.routes = routes;
    }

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

    private String parse(RequestContext requestContext, HttpServletResponse httpServletResponse) throws IOException {
        List<AliasedPoint> values = new ArrayList<>(CsvUtil.importFrom(
                new InputStreamReader(requestContext.getRequest().getInputStream(), StandardCharsets.UTF_8)
        ));
        return GSON.toJson(values);
    }

    private String importConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String deviceName = requestContext.getParameter("device-name");
        return getDeviceRecord(deviceName).map(settings -> {
            try {
                Type type = new TypeToken<List<AliasedPoint>>() {}.getType();
                List<AliasedPoint> points = GSON.fromJson(requestContext.getRequest().getReader(), type);
                StringWriter writer = new StringWriter();
                CsvUtil.export(writer, points);
                String value = writer.toString();

                settings.setAddressMap(value);
                PersistenceInterface localInterface = context.getLocalPersistenceInterface();
                localInterface.save(settings);

                String successMessage = String.format("Successfully saved tag address configuration for '%s'", deviceName);
                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.info(successMessage));

                // Notify listeners that the device record was updated
                PersistentRecord deviceRecord = localInterface.queryOne(new SQuery<>(DeviceSettingsRecord.META)
                        .eq(DeviceSettingsRecord.ID, settings.getLong(Dnp3DriverSettings.DEVICE_SETTINGS_ID)));

                localInterface.notifyRecordUpdated(deviceRecord);

                return successMessage;
            } catch (SException e) {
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
                String warnString = String.format("Error updating configuration for device '%s', Device may need to be restarted in order to browse Aliased Points", deviceName);
                logger.warn(warnString, e);
                WicketAccessControl.getWicketSession(requestContext).ifPresent(r -> r.warn(warnString));
                return warnString;
            }
        }).orElse("Error saving address configuration");
    }

    private String exportConfig(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        String fileType = requestContext.getParameter("file-type");
        String deviceName = requestContext.getParameter("device-name");
        return getDeviceRecord(deviceName).map(settings -> {
            if ("json".equals(fileType)) {
                return GSON.toJson(CsvUtil.importFrom(new StringReader(settings.getAddressMap())));
            } else if ("csv".equals(fileType)) {
                String cleanName = deviceName.replace(" ","_");
                httpServletResponse.setHeader("Content-Disposition", String.format("attachment;filename=%s_tags.csv" , cleanName));
                httpServletResponse.setHeader("Content-Type", "text/csv");
                return settings.getAddressMap();
            }
            String error = "Unrecognized format specified";
            logger.error(error);
            return error;
        }).orElseGet(() -> {
            String error = String.format("Error exporting config data for %s", deviceName);
            logger.error(error);
            return error;
        });
    }

    private Optional<Long> getDeviceId(String deviceName) {
        DeviceSettingsRecord deviceRecord = context.getPersistenceInterface().queryOne(
                new SQuery<>(DeviceSettingsRecord.META)
                        .eq(DeviceSettingsRecord.NAME, deviceName)
        );

        return (deviceRecord == null || deviceRecord.isNull(DeviceSettingsRecord.NAME)) ? Optional.empty() : Optional.of(deviceRecord.getId());
    }

    private Optional<Dnp3DriverSettings> getDeviceRecord(String deviceName) {
        return getDeviceId(deviceName).map(id -> context.getPersistenceInterface().queryOne(new SQuery<>(Dnp3DriverSettings.META).eq(Dnp3DriverSettings.DEVICE_SETTINGS_ID, id)));
    }

    private static class AliasedPointsGsonAdapter implements JsonDeserializer<AliasedPoint>, JsonSerializer<AliasedPoint> {
        @Override
        public AliasedPoint deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            String path = jsonObject.get("path").getAsString();
            String address = jsonObject.get("address").getAsString();
            Optional<String> descObject = Optional.ofNullable(jsonObject.get("description")).map(JsonElement::getAsString);

            return new AliasedPoint(address, path, descObject);
        }

        @Override
        public JsonElement serialize(AliasedPoint point, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject object = new JsonObject();
            object.addProperty("path", point.getFullPath());
            object.addProperty("address", point.getAddress());
            object.addProperty("description", point.getDesc().orElse(""));
            return object;
        }
    }
}
