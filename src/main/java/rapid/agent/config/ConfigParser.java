/*
 * Fetches configuration JSON from the gateway and applies it to process-wide static state.
 * requestConfig sends the device properties from RapidAgentConstant without a checksum, while
 * requestUpdate also sends the stored checksum, and the caller passes the returned text to
 * parseConfig. parseConfig checks the error code, unwraps the result string and skips work when
 * the checksum is unchanged. Otherwise it fills the live, vod and catchup server configs, then the
 * SDK, player and engine options, in that order. The static checksum and vnoId keep the last
 * applied values across calls, and the remaining helpers convert loosely typed values, read system
 * properties and log the applied state.
 */
package rapid.agent.config;

import com.rapid.agent.sdk.core.config.ConfigException;
import com.rapid.agent.sdk.core.config.SdkConfig;
import com.rapid.agent.sdk.core.config.ServerConfig;
import com.rapid.agent.sdk.core.eventlog.EventLogConfig;
import com.rapid.agent.sdk.core.gateway.GatewayRequest;
import com.rapid.agent.sdk.core.player.PlayerConfig;
import com.rapid.agent.sdk.core.prt.TokenCrypto;
import com.rapid.agent.sdk.core.prt.TrackerConfig;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.stream.prt.utils.JniApiImpl;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigParser {
    public static boolean cfgLoaded;
    public static boolean hevcMediacodecAvailable;
    public static boolean avcMediacodecAvailable;
    public static String vnoId;
    /**
     * Checksum of the last config accepted by parseConfig; null until one is accepted.
     * requestUpdate sends it, and parseConfig compares it with each new config to skip unchanged
     * ones.
     */
    public static String checksum;

    /**
     * 请求全量配置
     *
     * @return 配置的 json string
     * @throws IOException 网络请求失败
     */
    public static String requestConfig() throws IOException {
        GatewayRequest gatewayRequest = GatewayRequest.getInstance();
        // If building the parameters throws, the stack trace is printed and the empty string is
        // posted as the body.
        String requestParameters = "";
        try {
            // The last argument is the checksum slot; a full request passes null so the gateway is
            // not given a current checksum.
            requestParameters = gatewayRequest.buildRequestParams(RapidAgentConstant.deviceId, RapidAgentConstant.model, RapidAgentConstant.appId, RapidAgentConstant.manufacturer,
                    RapidAgentConstant.sdkVersionName, RapidAgentConstant.userAgent, RapidAgentConstant.hardwareName, RapidAgentConstant.channel,
                    RapidAgentConstant.appVersion, RapidAgentConstant.deviceType, RapidAgentConstant.screenWidth, RapidAgentConstant.screenHeight, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // IOException from post propagates to the caller; the returned string is the raw gateway
        // response that parseConfig expects.
        return gatewayRequest.post(GatewayRequest.baseUrl + "/rapid/gateway/request/v1", requestParameters);
    }

    /**
     * 请求更新配置，携带当前 checksum
     *
     * @return 配置的 json string
     * @throws IOException 网络请求失败
     */
    public static String requestUpdate() throws IOException {
        GatewayRequest gatewayRequest = GatewayRequest.getInstance();
        String requestParameters = "";
        try {
            requestParameters = gatewayRequest.buildRequestParams(RapidAgentConstant.deviceId, RapidAgentConstant.model, RapidAgentConstant.appId, RapidAgentConstant.manufacturer,
                    RapidAgentConstant.sdkVersionName, RapidAgentConstant.userAgent, RapidAgentConstant.hardwareName, RapidAgentConstant.channel,
                    RapidAgentConstant.appVersion, RapidAgentConstant.deviceType, RapidAgentConstant.screenWidth, RapidAgentConstant.screenHeight, checksum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gatewayRequest.post(GatewayRequest.baseUrl + "/rapid/gateway/update/v1", requestParameters);
    }

    /**
     * Returns true only when a new config was applied. It returns false when an update response
     * has no result, an empty or "null" result, or a checksum equal to the stored one. For a full
     * request (update false), a missing or empty result throws instead. Example: the update
     * response {"code":0} returns false and leaves all state untouched.
     */
    public static boolean parseConfig(String config, boolean update) throws JSONException, ConfigException {
        if (TextUtils.isEmpty(config)) {
            throw new JSONException("decrypt fail: json is null");
        }
        // 0.从返回消息头部找code 如果code存在且不等于0，则直接抛出异常
        JSONObject jsonObject = new JSONObject(config);
        // A present code also requires msg, because getString throws JSONException when msg is
        // absent; code 0 continues and any other value becomes a ConfigException.
        if (jsonObject.has("code")) {
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            if (code != 0) {
                throw new ConfigException(code, msg, "config parse error, code : " + code + ", msg : " + msg);
            }
        }
        // 1.解析 config 如果有结果再做后续操作
        if (update && !jsonObject.has("result")) {
            return false;
        }
        // 没有 result 节点，直接抛异常
        config = jsonObject.getString("result");
        // A result that is the literal text "null" is treated like an empty one.
        if (TextUtils.isEmpty(config) || TextUtils.equals(config, "null")) {
            if(update) {
                return false;
            }
            throw new JSONException("parse fail: json is null");
        }
        // 2.解析到真正的 config 内容
        jsonObject = new JSONObject(config);
        String configSum = jsonObject.getString("checksum");
        if (TextUtils.equals(configSum, checksum)) {
            return false;
        }
        // The checksum is recorded here, before any section below is applied, so it holds this
        // config's value even if a later step throws.
        checksum = configSum;
        vnoId = jsonObject.getString("vnoId");
        String turbosLive = "";
        String turbosCatchup = "";
        String turbosVod = "";
        // 2.1 解析各个 siteId 对应的 turbos 加速域名信息
        if (jsonObject.has("turbos")) {
            String rawTurbos = jsonObject.getString("turbos");
            JSONObject turbosJson = new JSONObject(rawTurbos);
            turbosLive = turbosJson.getString("live");
            turbosCatchup = turbosJson.getString("catchup");
            turbosVod = turbosJson.getString("vod");
        }
        // 2.2 解析直播
        try {
            // Each tracker section has its own try, so a missing or invalid address only logs,
            // skips the update for that server and lets the other sections continue.
            ServerConfig serverConfig = ConfigParser.buildServerConfig(jsonObject.getString("liveServerAddr"), turbosLive);
            TrackerConfig.liveServer.update(serverConfig);
        } catch (JSONException e) {
            Log.e("ConfigParser", "invalid live tracker: " + e);
        }

        // 2.3 解析点播
        try {
            ServerConfig serverConfig = ConfigParser.buildServerConfig(jsonObject.getString("vodServerAddr"), turbosVod);
            TrackerConfig.vodServer.update(serverConfig);
        } catch (JSONException e) {
            Log.e("ConfigParser", "invalid vod tracker: " + e);
        }

        // 2.4 解析回看
        try {
            ServerConfig serverConfig = ConfigParser.buildServerConfig(jsonObject.getString("catchupServerAddr"), turbosCatchup);
            TrackerConfig.catchupServer.update(serverConfig);
        } catch (JSONException e) {
            Log.e("ConfigParser", "invalid catchup tracker: " + e);
        }

        // 3.Sdk 自身行为配置
        String sdkStr = "";
        if (jsonObject.has("sdkCfg")) {
            sdkStr = jsonObject.getString("sdkCfg");
        }
        else {
            Log.e("ConfigParser", "using device local sdkCfg");
        }
        applySdkConfig(sdkStr);

        // 4.播放器配置
        String playerStr = "";
        if (jsonObject.has("playerCfg")) {
            playerStr = jsonObject.getString("playerCfg");
        }
        else {
            Log.e("ConfigParser", "using device local playerCfg");
        }
        applyPlayerConfig(playerStr);

        // 5.引擎配置
        String engineStr = "";
        if (jsonObject.has("engineCfg")) {
            engineStr = jsonObject.getString("engineCfg");
        }
        else {
            Log.e("ConfigParser", "using device local engineCfg");
        }
        applyEngineConfig(engineStr);
        return true;
    }

    /**
     * Builds a new ServerConfig from a server JSON object string and a turbo array string.
     * serverStr must parse as an object or JSONException is thrown. The defaultPrt, tracker and
     * turbo lists are each handled in their own try, so a failure in one leaves only that list's
     * map empty.
     */
    public static ServerConfig buildServerConfig(String serverStr, String turboStr) throws JSONException {
        ServerConfig serverConfig = new ServerConfig();
        String defaultPrtList = "";
        String trackerServerList = "";
        String turboServerList = "";
        JSONObject jsonObject = new JSONObject(serverStr);
        try {
            defaultPrtList = jsonObject.getString("defaultPrt");
            Map<String, String> defaultPrtMap = ConfigParser.parseServerMap(defaultPrtList);
            // 如果解析成功，更新本地 buildin 集合
            serverConfig.defaultPrtServers.clear();
            serverConfig.defaultPrtServers.putAll(defaultPrtMap);
            serverConfig.defaultPrtList = ServerConfig.joinServers(defaultPrtMap);
        } catch (JSONException ex) {
            // 如果解析失败，保留原始字符串
            serverConfig.defaultPrtList = defaultPrtList;
        }
        try {
            trackerServerList = jsonObject.getString("tracker");
            Map<String, String> trackerPrtMap = ConfigParser.parseServerMap(trackerServerList);
            // 如果解析成功，更新本地 Prt 集合
            serverConfig.trackerServers.clear();
            serverConfig.trackerServers.putAll(trackerPrtMap);
            serverConfig.trackerList = ServerConfig.joinServers(trackerPrtMap);
        } catch (JSONException ex) {
            // 如果解析失败，保留原始字符串
            serverConfig.trackerList = trackerServerList;
        }

        try {
            // With no turbos in the config, turboStr is "", JSONArray throws, and turboList ends
            // up as the empty string.
            Map<String, String> turboPrtMap = ConfigParser.parseServerMap(turboStr);
            // 如果解析成功，更新本地 turbo 集合
            serverConfig.turboServers.clear();
            serverConfig.turboServers.putAll(turboPrtMap);
            serverConfig.turboList = ServerConfig.joinServers(turboPrtMap);
        } catch (JSONException ex) {
            // 如果解析失败，使用空字符串
            serverConfig.turboList = turboServerList;
        }
        return serverConfig;
    }


    /**
     * Expects a JSON array of objects, each with serverAddr and serverId, and maps address to id.
     * Example: [{"serverAddr":"a","serverId":"1"}] gives {a=1}. A duplicate address keeps its last
     * id, and an empty array gives an empty map. Any element that is missing a field throws and
     * discards the whole list. ArrayMap does not keep the array's order.
     */
    public static Map<String, String> parseServerMap(String jsonStr) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonStr);
        ArrayMap<String, String> serverMap = new ArrayMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String serverAddr = jsonObject.getString("serverAddr");
            String serverId = jsonObject.getString("serverId");
            serverMap.put(serverAddr, serverId);
        }
        return serverMap;
    }

    public static void applySdkConfig(String jsonStr) throws JSONException {
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = "{}";
        }
        Map<String, Object> map = jsonToMap(new JSONObject(jsonStr));
        // putAll merges into the shared common config, so keys absent from this config keep their
        // earlier values.
        SdkConfig.commonConfig.putAll(map);

        // logcat 配置
        Object log = map.get("log");
        // jsonToMap keeps nested objects as JSONObject, so a log object arrives here intact;
        // without it EventLogConfig is left unchanged.
        if (log instanceof JSONObject) {
            JSONObject logConfig = (JSONObject) log;
            try {
                // All eight fields are required. A missing one throws partway through, which keeps
                // the fields already assigned and forces active to false.
                EventLogConfig.enabled = logConfig.getBoolean("enable");
                EventLogConfig.startTime = logConfig.getLong("start");
                EventLogConfig.endTime = logConfig.getLong("end");
                EventLogConfig.dailyCount = logConfig.getInt("daily");
                EventLogConfig.maxSize = logConfig.getInt("size");
                EventLogConfig.setEvents(logConfig.getString("events"));
                EventLogConfig.server = logConfig.getString("server");
                EventLogConfig.intervalSeconds = logConfig.getInt("seconds");
                // 立即生效
                EventLogConfig.active = EventLogConfig.checkActive();
            } catch (JSONException e) {
                e.printStackTrace();
                EventLogConfig.active = false;
            }
        }
    }

    public static void applyPlayerConfig(String jsonStr) throws JSONException {
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = "{}";
        }

        // Only top-level values that are JSON objects are kept, each flattened by jsonToMap;
        // scalar values at this level are dropped.
        JSONObject configJson = new JSONObject(jsonStr);
        Map<String, Map<String, Object>> map = new LinkedHashMap<>();

        Iterator<String> iterator = configJson.keys();
        while (iterator.hasNext()) {
            String k = iterator.next();
            Object v = configJson.get(k);
            if (v instanceof JSONObject) {
                // 下级对象转换为 Map
                Map<String, Object> subMap = jsonToMap((JSONObject) v);
                map.put(k, subMap);
            }
        }
        // Each of the five known section keys is merged into its matching PlayerConfig map, and
        // any other key is ignored. Because putAll merges, options from earlier configs persist
        // unless overwritten.
        for (Map.Entry<String, Map<String, Object>> mapEntry : map.entrySet()) {
            if (TextUtils.equals(mapEntry.getKey(), "ijk_common")) {
                Map<String, Object> options = mapEntry.getValue();
                PlayerConfig.commonOptions.putAll(options);
                continue;
            }
            if (TextUtils.equals(mapEntry.getKey(), "ijk_format")) {
                Map<String, Object> options = mapEntry.getValue();
                PlayerConfig.formatOptions.putAll(options);
                continue;
            }
            if (TextUtils.equals(mapEntry.getKey(), "ijk_codec")) {
                Map<String, Object> options = mapEntry.getValue();
                PlayerConfig.codecOptions.putAll(options);
                continue;
            }
            if (TextUtils.equals(mapEntry.getKey(), "ijk_sws")) {
                Map<String, Object> options = mapEntry.getValue();
                PlayerConfig.swsOptions.putAll(options);
                continue;
            }
            if (TextUtils.equals(mapEntry.getKey(), "ijk_player")) {
                Map<String, Object> options = mapEntry.getValue();
                PlayerConfig.playerOptions.putAll(options);
            }
        }
    }

    public static void applyEngineConfig(String jsonStr) throws JSONException {
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = "{}";
        }

        Map<String, Object> map = jsonToMap(new JSONObject(jsonStr));
        Map<String, Object> engineMap = TrackerConfig.engineConfig;
        // Merges into the shared engine map, so engine keys from earlier configs remain unless
        // replaced.
        engineMap.putAll(map);

        // 额外处理的特定配置字段
        Object secret = engineMap.remove("secret_key");
        if (secret instanceof String) {
            Log.i("PrtConfig", "found a token secret key");
            TrackerConfig.secretKey = (String) secret;
            TokenCrypto.keyHolder.key = TokenCrypto.deriveKey(TrackerConfig.secretKey);
        } else {
            Log.e("PrtConfig", "cant find a token secret key");
        }
    }

    /**
     * Flattens one level of a JSONObject into an insertion-ordered map. Strings and Longs are
     * kept, Integers are widened to Long and nested objects stay as JSONObject. Other arrays are
     * dropped silently, while booleans, doubles and JSONObject.NULL are logged and dropped.
     */
    public static Map<String, Object> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> transformMap = new LinkedHashMap<>();
        Iterator<String> iterator = jsonObject.keys();

        // 使用属性名作为 key ， 使用属性值作为 value，
        // 支持字符串、整数、JSONObject 以及 flashCfg 数组
        while (iterator.hasNext()) {
            String k = iterator.next();
            Object v = jsonObject.get(k);
            if (v instanceof String || v instanceof Long) {
                transformMap.put(k, v);
            } else if (v instanceof Integer) {
                transformMap.put(k, Long.valueOf((int) v));
            } else if (v instanceof JSONArray) {
                if (TextUtils.equals(k, "flashCfg")) {
                    JSONArray jsonArray = (JSONArray) v;
                    // 解析flash缓存配置信息
                    int deviceLevel = RapidAgentConstant.deviceLevel;
                    int maxFlashPer = 50;
                    int minFreeFlash = 100;
                    // Picks the first entry whose h exceeds deviceLevel, or else the last entry.
                    // Example: deviceLevel 2 with entries h=1, h=3 (mfp 40, mff 200) and h=5 gives
                    // 40 and 200. An empty array keeps the defaults 50 and 100.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject flashJson = jsonArray.getJSONObject(i);
                        int hLevel = flashJson.getInt("h");
                        if (hLevel > deviceLevel || i == (jsonArray.length() - 1)) {
                            maxFlashPer = flashJson.getInt("mfp");
                            minFreeFlash = flashJson.getInt("mff");
                            break;
                        }
                    }
                    // These values are stored as Integer under new keys, not as Long under
                    // flashCfg, so readers must accept both numeric types.
                    transformMap.put("maxFlashPer", maxFlashPer);
                    transformMap.put("minFreeFlash", minFreeFlash);
                }
            } else if (v instanceof JSONObject) {
                transformMap.put(k, v);
            } else {
                Log.e("ConfigParser", "unsupported content = "+v);
            }
        }
        return transformMap;
    }

    public static void logAllConfig() {
        Log.i("ConfigParser", "=============start print all config=============");
        // sdk 的配置信息
        String sdkConfig = "common config : " + SdkConfig.commonConfig;
        // These are the values stored by the last parseConfig that passed the checksum check.
        String serverConfig = "server config : vnoId=" + ConfigParser.vnoId + ",checksum=" + ConfigParser.checksum;
        Log.i("ConfigParser", sdkConfig);
        Log.i("ConfigParser", serverConfig);

        // 打印 player 的配置信息
        Log.d("PlayConfig", "player common config : " + PlayerConfig.commonOptions);
        Log.d("PlayConfig", "player format config : " + PlayerConfig.formatOptions);
        Log.d("PlayConfig", "player codec config : " + PlayerConfig.codecOptions);
        Log.d("PlayConfig", "player sws config : " + PlayerConfig.swsOptions);
        Log.d("PlayConfig", "player ijk config : " + PlayerConfig.playerOptions);
        // 打印 prt 的配置信息
        Log.i("PrtConfig", "engine config : \n" + "liveServerUrl=" + TrackerConfig.liveServer + ",\n" +
                "vodServerUrl=" + TrackerConfig.vodServer + ",\n" +
                "catchupServerUrl=" + TrackerConfig.catchupServer);
        String engineConfig = "engine config : " + TrackerConfig.engineConfig;
        Log.i("PrtConfig", engineConfig);
        Log.i("ConfigParser", "=============end print all config=============");
    }

    public static String aesEncrypt2(String content, String token) {
        // Both content and token are turned into bytes with the platform default charset, and the
        // native result is decoded the same way. A null native result returns null.
        byte[] contentBytes = content.getBytes();
        byte[] baseContent = JniApiImpl.getInstance().aesEncrypt(token.getBytes(), contentBytes,1,1);
        String result = null;
        if(baseContent != null) {
            result = new String(baseContent);
        }
        return result;
    }

    /**
     * Widens the integral boxed types and parses strings. Example: "42" gives 42, "4.2" gives def
     * and Integer 7 gives 7. Null, other types such as Double, and parse failures all return def.
     */
    public static long toLong(Object o, int def) {
        try {
            if (o instanceof Long) {
                return (long) o;
            }
            if (o instanceof Integer) {
                return (int) o;
            }
            if (o instanceof Short) {
                return (short) o;
            }
            if (o instanceof Byte) {
                return (byte) o;
            }
            if (o instanceof String) {
                return Long.parseLong((String) o);
            }
            return def;
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * Only Float values and parseable strings convert; a Double or Integer value returns def.
     */
    public static float toFloat(Object o, float def) {
        try {
            if (o instanceof Float) {
                return (float) o;
            }
            if (o instanceof String) {
                return Float.parseFloat((String) o);
            }
            return def;
        } catch (Exception e) {
            return def;
        }
    }

    public static String[] toUrlArray(Object o) {
        try {
            String s = (String) o;
            String[] arr = s.split(",");
            for (int i = 0; i < arr.length; i++) {
                if (!arr[i].startsWith("http")) {
                    arr[i] = "http://" + arr[i];
                }
            }
            return arr;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Calls android.os.SystemProperties.get(key, defaultValue) by reflection. Any failure is
     * logged and returns defaultValue, as does a non-String result. The class object passed as
     * receiver is ignored because the method is static.
     */
    @SuppressLint("PrivateApi")
    public static String getSystemProperty(final String key, final String defaultValue) {
        final String methodName = "get";
        Class<?>[] parameterTypes = new Class[] { String.class, String.class };
        Object[] parameters = new Object[]{ key, defaultValue };
        Object rc = null;

        try {

            Class<?> systemClass = Class.forName("android.os.SystemProperties");
            Method m = systemClass.getDeclaredMethod(methodName,
                    parameterTypes);
            rc = m.invoke(systemClass, parameters);

        } catch (NoSuchMethodException
                | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | SecurityException | ClassNotFoundException ex) {
            Log.e("CommonUtils", "invoke error:" + ex.getMessage());
        } catch (Exception ex) {
            Log.e("CommonUtils", "unknown Exception in invoke:" + ex.getMessage());
        }
        return rc instanceof String ? (String) rc : defaultValue;
    }

    public static int logWarning(String tag, String msg) {
        // Returns the value from Log.w unchanged.
        return Log.w(tag, msg);
    }
}
