/*
 * Tests ConfigParser against a local HTTP gateway that serves the JSON config held in a temp file,
 * under Robolectric. setUp clears the saved checksum, sets HRI, copies the sample config into the
 * temp file, starts GatewayStub on it and points GatewayRequest.baseUrl at its port; tearDown
 * stops the server, deletes the file and clears the shared config. The gateway rereads the file on
 * every request, so editing or deleting the file during a test changes its answer, and this is how
 * the update and failure paths are reached.
 */
package rapid.agent.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rapid.agent.sdk.core.config.ConfigException;
import com.rapid.agent.sdk.core.config.SdkConfig;
import com.rapid.agent.sdk.core.config.ServerConfig;
import com.rapid.agent.sdk.core.eventlog.EventLogConfig;
import com.rapid.agent.sdk.core.gateway.GatewayRequest;
import com.rapid.agent.sdk.core.player.PlayerConfig;
import com.rapid.agent.sdk.core.prt.TokenCrypto;
import com.rapid.agent.sdk.core.prt.TrackerConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;

import rapid.gateway.GatewayStub;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    private Path configFile;
    private HttpServer gateway;

    @Before
    public void setUp() throws Exception {
        // The checksum is static; without this reset, a value left by an earlier test would carry
        // over.
        ConfigParser.checksum = null;
        SdkConfig.commonConfig.put("HRI", 10L);
        configFile = Files.createTempFile("gateway", ".json");
        Files.copy(Paths.get("stubs/rapid/gateway/gateway-config.json"), configFile, StandardCopyOption.REPLACE_EXISTING);
        // A full request always gets the file's config as its result; an update request gets it
        // only when its checksum differs from the file's.
        gateway = GatewayStub.start(configFile);
        GatewayRequest.baseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop(0);
        Files.deleteIfExists(configFile);
        SdkConfig.commonConfig.clear();
    }

    @Test
    public void requestAndUpdateApplyTheGatewayConfig() throws Exception {
        // The full answer always carries the config, so parsing with update false is expected to
        // succeed and fill the static holders checked below.
        assertTrue(ConfigParser.parseConfig(ConfigParser.requestConfig(), false));
        assertEquals("vno-sample", ConfigParser.vnoId);
        assertEquals("prt-live.local:9000", TrackerConfig.liveServer.defaultPrtList);
        assertEquals("turbo-vod.local:8090", TrackerConfig.vodServer.turboList);
        assertEquals("t4", TrackerConfig.catchupServer.trackerServers.get("tracker-catchup.local:9100"));
        assertEquals(15L, SdkConfig.commonConfig.get("PST"));
        assertTrue(EventLogConfig.active);
        assertTrue(EventLogConfig.events.contains("stall"));
        assertEquals(1L, PlayerConfig.playerOptions.get("mediacodec"));
        // The secret key is expected to be moved out of the engine config into TrackerConfig, with
        // the token key derived from it.
        assertEquals("sample-secret", TrackerConfig.secretKey);
        assertEquals(TokenCrypto.deriveKey("sample-secret"), TokenCrypto.keyHolder.key);
        assertFalse(TrackerConfig.engineConfig.containsKey("secret_key"));

        // Right after the full request, the file's checksum is unchanged, so the update answer has
        // no result and parseConfig returns false.
        assertFalse(ConfigParser.parseConfig(ConfigParser.requestUpdate(), true));
        JSONObject changed = new JSONObject(new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8));
        // A new checksum, sample-2, makes the gateway include the config in its next update
        // answer, so the changed vnoId gets applied.
        changed.put("checksum", "sample-2").put("vnoId", "vno-changed");
        Files.write(configFile, changed.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(ConfigParser.parseConfig(ConfigParser.requestUpdate(), true));
        assertEquals("vno-changed", ConfigParser.vnoId);
    }

    @Test
    public void parseConfigErrors() throws Exception {
        try {
            // A nonzero code must come back as a ConfigException carrying that code, here 7.
            ConfigParser.parseConfig("{\"code\":7,\"msg\":\"denied\"}", true);
            fail();
        } catch (ConfigException ex) {
            assertEquals(7, ex.code);
        }
        // With update false, both an empty reply and a success reply without a result must throw
        // JSONException; with update true, the same result-less reply returns false, as an
        // unchanged update does.
        for (String bad : new String[]{"", "{\"code\":0,\"msg\":\"ok\"}"}) {
            try {
                ConfigParser.parseConfig(bad, false);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
        assertFalse(ConfigParser.parseConfig("{\"code\":0,\"msg\":\"ok\"}", true));
        // With the file gone, the gateway answers code 500, which is expected to surface as a
        // ConfigException with a nonzero code.
        Files.delete(configFile);
        try {
            ConfigParser.parseConfig(ConfigParser.requestConfig(), false);
            fail();
        } catch (ConfigException ex) {
            assertNotEquals(0, ex.code);
        }
    }

    @Test
    public void unparsableServerListKeepsItsText() throws JSONException {
        // The test expects the text "prt.local" to be kept as defaultPrtList while no server is
        // parsed from it; trackerList, absent from the JSON, is expected as an empty string.
        ServerConfig config = ConfigParser.buildServerConfig("{\"defaultPrt\":\"prt.local\"}", "[]");
        assertEquals("prt.local", config.defaultPrtList);
        assertTrue(config.defaultPrtServers.isEmpty());
        assertEquals("", config.trackerList);
    }

    @Test
    public void logSectionMissingAFieldIsInactive() throws JSONException {
        // The test expects this log section to count as enabled but not active, because a field it
        // needs is missing.
        ConfigParser.applySdkConfig("{\"log\":{\"enable\":true,\"start\":0,\"end\":4102444800000,\"daily\":1,"
                + "\"size\":1,\"events\":\"play\",\"server\":\"http://log.local\"}}");
        assertTrue(EventLogConfig.enabled);
        assertFalse(EventLogConfig.active);
    }

    @Test
    public void valueHelpers() throws JSONException {
        // toLong must accept integers and digit strings, and fall back to the default for
        // non-numeric text and for a non-integral 1.5. toFloat must parse "1.5" from text, but
        // fall back to 2 when given a double.
        assertEquals(5L, ConfigParser.toLong(5, 0));
        assertEquals(12L, ConfigParser.toLong("12", 0));
        assertEquals(3L, ConfigParser.toLong("x", 3));
        assertEquals(3L, ConfigParser.toLong(1.5d, 3));
        assertEquals(1.5f, ConfigParser.toFloat("1.5", 0f), 0f);
        assertEquals(2f, ConfigParser.toFloat(1.5d, 2f), 0f);
        assertArrayEquals(new String[]{"http://a.local", "https://b.local"}, ConfigParser.toUrlArray("a.local,https://b.local"));
        assertEquals(0, ConfigParser.toUrlArray(5).length);

        // Numbers are expected as Long and booleans left out. With deviceLevel 3, the expected 3
        // and 4 are the mfp and mff of the entry with h 5, and an empty flashCfg gives 50 and 100.
        RapidAgentConstant.deviceLevel = 3;
        Map<String, Object> map = ConfigParser.jsonToMap(new JSONObject("{\"n\":5,\"b\":true,\"flashCfg\":"
                + "[{\"h\":2,\"mfp\":1,\"mff\":2},{\"h\":5,\"mfp\":3,\"mff\":4},{\"h\":8,\"mfp\":5,\"mff\":6}]}"));
        assertEquals(5L, map.get("n"));
        assertFalse(map.containsKey("b"));
        assertEquals(3, map.get("maxFlashPer"));
        assertEquals(4, map.get("minFreeFlash"));
        map = ConfigParser.jsonToMap(new JSONObject("{\"flashCfg\":[]}"));
        assertEquals(50, map.get("maxFlashPer"));
        assertEquals(100, map.get("minFreeFlash"));

        // An unset property gives the default; ro.build.version.sdk is expected to read "35" in
        // this test run.
        assertEquals("def", ConfigParser.getSystemProperty("rapid.agent.absent", "def"));
        assertEquals("35", ConfigParser.getSystemProperty("ro.build.version.sdk", "def"));

        // For the 7-byte input, the result is expected to be the Base64 of 16 bytes, one padded
        // AES block. It must be the same for the same token and different for another token.
        String encrypted = ConfigParser.aesEncrypt2("content", "token");
        assertEquals(16, Base64.getDecoder().decode(encrypted).length);
        assertEquals(encrypted, ConfigParser.aesEncrypt2("content", "token"));
        assertNotEquals(encrypted, ConfigParser.aesEncrypt2("content", "other"));
    }
}
