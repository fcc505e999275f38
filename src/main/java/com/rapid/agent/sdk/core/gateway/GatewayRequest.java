package com.rapid.agent.sdk.core.gateway;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import rapid.agent.config.RapidHttpClient;

/**
 * Requests to the config gateway.
 */
public final class GatewayRequest {
    /** The gateway's address, set by the app; none is built in. */
    public static String baseUrl;

    private static final GatewayRequest INSTANCE = new GatewayRequest();

    private GatewayRequest() {
    }

    public static GatewayRequest getInstance() {
        return INSTANCE;
    }

    /**
     * The JSON text of the device's values. A null value, such as the checksum of a full request,
     * leaves its key out.
     */
    public String buildRequestParams(String deviceId, String model, String appId, String manufacturer,
                                     String sdkVersionName, String userAgent, String hardwareName, String channel,
                                     int appVersion, int deviceType, int screenWidth, int screenHeight,
                                     String checksum) throws JSONException {
        return new JSONObject()
                .put("deviceId", deviceId)
                .put("model", model)
                .put("appId", appId)
                .put("manufacturer", manufacturer)
                .put("sdkVersion", sdkVersionName)
                .put("userAgent", userAgent)
                .put("hardware", hardwareName)
                .put("channel", channel)
                .put("appVersion", appVersion)
                .put("deviceType", deviceType)
                .put("screenWidth", screenWidth)
                .put("screenHeight", screenHeight)
                .put("checksum", checksum)
                .toString();
    }

    /**
     * Posts body as JSON, with retries, on a client of the default type.
     */
    public String post(String url, String body) throws IOException {
        RapidHttpClient client = new RapidHttpClient(RapidHttpClient.defaultHttpClient);
        return client.postWithRetry(client.primaryClient, url,
                Collections.singletonMap("Content-Type", "application/json"), body);
    }
}
