/* Stand-in for the Ignition gateway's RecordEncodingDelegate: turns a legacy settings record into its JSON settings. */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.gson.JsonElement;

@FunctionalInterface
public interface RecordEncodingDelegate {

    JsonElement encodeRecord(RecordEncodingContext context);
}
