/*
 * Runs as a JUnit test under Robolectric. It starts a local HttpServer for a config file path,
 * points GatewayRequest at that server's port, and sets the work directories to a temp folder. It
 * then requests, parses and logs the config, stops the server, and builds three players through
 * RapidAgentPlayerSDK. Both baseUrl and the work directories are static and are set before
 * ConfigParser.requestConfig is called. RapidAgentPlayerSDK.init runs before the three
 * createMediaPlayer calls.
 */
package example;

import com.dratatix.stream.rapid.agent.RapidAgentCatchupUri;
import com.dratatix.stream.rapid.agent.RapidAgentLiveUri;
import com.dratatix.stream.rapid.agent.RapidAgentPlayerSDK;
import com.dratatix.stream.rapid.agent.RapidAgentSource;
import com.rapid.agent.sdk.core.gateway.GatewayRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;

import rapid.agent.config.ConfigParser;
import rapid.agent.config.PlayerSettings;
import rapid.agent.config.RapidAgentConstant;
import rapid.gateway.GatewayStub;

/**
 * The host's part, under Robolectric: the gateway stand-in serves the config file named by
 * -Dconfig, then the SDK applies it and builds a live, a catchup and a source player.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void run() throws Exception {
        // Sends the platform log output to stdout, so the SDK's logging shows in the test run.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // The path comes from the system property config; when -Dconfig is unset, the relative
        // path given here is used.
        HttpServer gateway = GatewayStub.start(Paths.get(System.getProperty("config", "stubs/rapid/gateway/gateway-config.json")));
        try {
            // The port is read from the running server, so the URL matches whatever port it is
            // bound to.
            GatewayRequest.baseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort();
            RapidAgentConstant.initWorkDirs(Files.createTempDirectory("rapid-agent").toString());
            ConfigParser.parseConfig(ConfigParser.requestConfig(), false);
            ConfigParser.logAllConfig();
        } finally {
            // The server stops with no delay even when the request or the parse throws; in that
            // case the exception propagates and no player is built.
            gateway.stop(0);
        }

        RapidAgentPlayerSDK.init(context, new PlayerSettings());
        RapidAgentPlayerSDK.createMediaPlayer(context, new RapidAgentLiveUri("http://live.local/channel1.m3u8"));
        RapidAgentCatchupUri catchup = new RapidAgentCatchupUri("http://catchup.local/programme1.m3u8");
        // The programme started ten minutes ago (600_000 ms), passed as decimal milliseconds, as
        // the field expects.
        catchup.setEpgStart(String.valueOf(System.currentTimeMillis() - 600_000));
        catchup.setTimeShift(true);
        // Thirty seconds, in the field's unit.
        catchup.setTimeShiftDelay(30);
        RapidAgentPlayerSDK.createMediaPlayer(context, catchup);
        // A plain RapidAgentSource with a local file path, rather than a RapidAgentUri subclass.
        RapidAgentPlayerSDK.createMediaPlayer(context, new RapidAgentSource("/sdcard/movie.mp4"));
    }
}
