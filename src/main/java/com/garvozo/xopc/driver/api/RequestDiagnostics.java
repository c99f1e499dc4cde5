package com.garvozo.xopc.driver.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Diagnostics of the scheduled request that polls an address, taken when constructed.
 */
public class RequestDiagnostics {

    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * @param address the address asked about.
     * @param request the scheduled request polling the address, or {@code null} if none does.
     */
    public RequestDiagnostics(String address, ScheduledRequest<?> request) {
        properties.put("Address", address);

        if (request == null) {
            properties.put("Scheduled", "false");
        } else {
            long now = System.currentTimeMillis();

            properties.put("Scheduled", "true");
            properties.put("Request", request.toString());
            properties.put("Rate", String.format("%sms", request.getRate()));
            properties.put("Item Count", String.valueOf(request.getItems().size()));
            properties.put("Canceled", String.valueOf(request.isCanceled()));
            properties.put("Ideal Send Time", formatTime(request.getIdealSendTime(), now));
            properties.put("Last Post", formatTime(request.getLastPost(), now));
            properties.put("Last Send", formatTime(request.getLastSend(), now));
            properties.put("Last Receive", formatTime(request.getLastReceive(), now));

            long lastSend = request.getLastSend();
            long lastReceive = request.getLastReceive();
            if (lastSend > 0 && lastReceive >= lastSend) {
                properties.put("Last Wire Time", String.format("%sms", lastReceive - lastSend));
            }
        }
    }

    /**
     * @return the properties, in a fixed order.
     */
    public Map<String, String> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    private static String formatTime(long time, long now) {
        if (time <= 0) {
            return "never";
        }

        String formatted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));

        return String.format("%s (%sms ago)", formatted, now - time);
    }

}
