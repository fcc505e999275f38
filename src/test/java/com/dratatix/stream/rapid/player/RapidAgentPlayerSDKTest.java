/*
 * Checks under Robolectric how RapidAgentPlayerSDK and RapidAgentPlayerBuilder turn a URI or a
 * local source into a player: which class is built and which settings reach it. Before each test,
 * setUp puts RBE=1 into the static SdkConfig.commonConfig. After each test, tearDown clears that
 * map and restores the default builder callback; both are static, so without this they would carry
 * into later tests. Fake decoders are registered through ShadowMediaCodecList so that the decoder
 * ranking can be checked.
 */
package com.dratatix.stream.rapid.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dratatix.stream.rapid.agent.RapidAgentCatchupUri;
import com.dratatix.stream.rapid.agent.RapidAgentLiveUri;
import com.dratatix.stream.rapid.agent.RapidAgentPlayerSDK;
import com.dratatix.stream.rapid.agent.RapidAgentPlayerSDK.RapidAgentPlayerBuilder;
import com.dratatix.stream.rapid.agent.RapidAgentSource;
import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilder;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilderCallback;
import com.rapid.agent.sdk.core.config.SdkConfig;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Collections;
import java.util.Map;

import rapid.agent.config.PlayerSettings;
import rapid.agent.config.player.SimpleRapidPlayer;
import rapid.agent.config.player.StreamingRapidPlayer;

@RunWith(RobolectricTestRunner.class)
public class RapidAgentPlayerSDKTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test starts with RBE at 1 in the shared config; the rebuildEnabled checks in
        // liveUri and explicitPlayerTypeTurnsRebuildOff run under this setting.
        SdkConfig.commonConfig.put("RBE", 1L);
    }

    @After
    public void tearDown() {
        SdkConfig.commonConfig.clear();
        // Puts the default callback back so that the one set in customBuilderCallbackIsUsed cannot
        // change how later tests build players.
        RapidAgentPlayerSDK.setPlayerBuilderCallback(RapidPlayerBuilderCallback.DEFAULT);
    }

    private static void addDecoder(String name, String mimeType, boolean hardware) {
        // Registers one video decoder for mimeType at 1920x1080 with the flexible YUV420 color
        // format; hardware sets whether it counts as hardware accelerated.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsHardwareAccelerated(hardware)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mimeType, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
    }

    @Test
    public void versionCode() {
        assertEquals(1, RapidAgentPlayerSDK.playerVersionCode());
    }

    @Test
    public void initSavesRanksForTheNextInit() {
        addDecoder("avc.hw", "video/avc", true);
        addDecoder("hevc.sw", "video/hevc", false);
        RapidAgentPlayerSDK.init(context, new PlayerSettings());
        // The first init is expected to find no saved rank and read 0; the second reads what the
        // first saved: 2 for the hardware AVC decoder and 1 for the software HEVC one.
        assertEquals(0, RapidMediaPlayer.preloadedH264Rank);
        RapidAgentPlayerSDK.init(context, new PlayerSettings());
        assertEquals(2, RapidMediaPlayer.preloadedH264Rank);
        assertEquals(1, RapidMediaPlayer.preloadedH265Rank);
    }

    @Test
    public void liveUri() {
        // PST is given in seconds and expected in milliseconds on the player: 20 becomes a
        // startupTimeoutMs of 20_000.
        SdkConfig.commonConfig.put("PST", 20L);
        RapidAgentUri uri = new RapidAgentLiveUri("http://live.local/1.m3u8");
        uri.setAdaptiveBitrate(true);
        uri.setMicroBlock(true);
        uri.setDrmType(1);
        uri.setDrmLicenseUrl("http://license.local");
        Map<String, String> headers = Collections.singletonMap("k", "v");
        uri.setDrmHeaders(headers);
        StreamingRapidPlayer player = (StreamingRapidPlayer) RapidAgentPlayerSDK.createMediaPlayer(context, uri);
        assertEquals(3, player.playTags.size());
        assertEquals(20_000L, player.startupTimeoutMs);
        assertEquals("http://license.local", player.drmLicenseServer);
        // With DRM type 1 set, the player is expected to report secure decoding as supported.
        assertTrue(player.secureDecodeSupported);
        assertEquals(headers, player.drmKeyRequestProperties);
        // The headers must be equal but held in a different map object; likewise the URI below is
        // expected to be a different object of the same live type.
        assertNotSame(headers, player.drmKeyRequestProperties);
        assertTrue(player.uri instanceof RapidAgentLiveUri);
        assertNotSame(uri, player.uri);
        assertTrue(player.rebuildEnabled);
        // No player type was set, so type 1 is expected, which playerNames maps to IjkMediaPlayer.
        assertEquals(1, player.getPlayerType());
    }

    @Test
    public void catchupUriWithTimeShift() {
        RapidAgentCatchupUri uri = new RapidAgentCatchupUri("http://catchup.local/1.m3u8");
        // The EPG start is given as text in milliseconds, ten minutes (600_000 ms) before now.
        uri.setEpgStart(String.valueOf(System.currentTimeMillis() - 600_000));
        uri.setTimeShift(true);
        uri.setTimeShiftDelay(30);
        StreamingRapidPlayer player = (StreamingRapidPlayer) RapidAgentPlayerSDK.createMediaPlayer(context, uri);
        // timeShiftBase is expected to be the time elapsed since the EPG start: at least 600_000
        // ms, and under 610_000, which allows up to ten seconds of run time.
        assertTrue(player.timeShiftBase >= 600_000 && player.timeShiftBase < 610_000);
        // The delay of 30 is taken as seconds, so the offset is the base minus 30_000 ms; a base
        // of 600_050 gives 570_050.
        assertEquals(player.timeShiftBase - 30_000, player.timeShiftOffset);
        // Without PST in the config, the startup timeout stays 0.
        assertEquals(0, player.startupTimeoutMs);
    }

    @Test
    public void offlineKeySetIdNeverCachesDrm() {
        RapidAgentUri uri = new RapidAgentUri("http://vod.local/1.mpd");
        // With DRM caching requested and no offline key set id, cacheDrm is expected true. Once
        // the URI carries a key set id, a new builder yields false although caching is still
        // requested.
        RapidAgentPlayerBuilder builder = new RapidAgentPlayerBuilder(context, uri).setEnableCacheDrmInfo(true);
        assertTrue(((StreamingRapidPlayer) builder.build()).cacheDrm);
        uri.setDrmOfflineLicenseKeySetId("key-set");
        builder = new RapidAgentPlayerBuilder(context, uri).setEnableCacheDrmInfo(true);
        assertFalse(((StreamingRapidPlayer) builder.build()).cacheDrm);
    }

    @Test
    public void explicitPlayerTypeTurnsRebuildOff() {
        // Asking for type 3 is expected to keep that type and switch rebuilding off; liveUri,
        // which sets no type, gets rebuilding on.
        RapidMediaPlayer player = (RapidMediaPlayer) new RapidAgentPlayerBuilder(context, new RapidAgentUri("http://vod.local/1.mp4"))
                .setPlayerType(3).build();
        assertEquals(3, player.getPlayerType());
        assertFalse(player.rebuildEnabled);
    }

    @Test
    public void streamingOffGivesSimplePlayer() {
        // With the start stream switched off, even a live URI is expected to give the plain player
        // class.
        assertTrue(new RapidAgentPlayerBuilder(context, new RapidAgentLiveUri("http://live.local/1.m3u8"))
                .setEnableStartStream(false).build() instanceof SimpleRapidPlayer);
    }

    @Test
    public void sourceGetsItsDataSource() {
        // A source path is expected to give the plain player with the path stored as its
        // dataSource; an empty path must throw IllegalArgumentException, as a null source does in
        // the next test.
        RapidMediaPlayer player = (RapidMediaPlayer) RapidAgentPlayerSDK.createMediaPlayer(context, new RapidAgentSource("/sdcard/a.mp4"));
        assertTrue(player instanceof SimpleRapidPlayer);
        assertEquals("/sdcard/a.mp4", player.dataSource);
        assertThrows(IllegalArgumentException.class, () -> RapidAgentPlayerSDK.createMediaPlayer(context, new RapidAgentSource("")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullSourceThrows() {
        // The cast selects the builder constructor that takes a RapidAgentSource, so that the null
        // reaches that overload.
        new RapidAgentPlayerBuilder(context, (RapidAgentSource) null).build();
    }

    @Test
    public void customBuilderCallbackIsUsed() {
        RapidPlayerBuilder custom = new RapidPlayerBuilder();
        // Both overloads return the same builder, so the player must hold that exact instance
        // whichever overload the SDK calls; tearDown restores DEFAULT afterwards.
        RapidAgentPlayerSDK.setPlayerBuilderCallback(new RapidPlayerBuilderCallback() {
            @Override
            public RapidPlayerBuilder createPlayerBuilder(RapidAgentUri uri) {
                return custom;
            }

            @Override
            public PlayerBuilder createPlayerBuilder(RapidAgentSource source) {
                return custom;
            }
        });
        RapidMediaPlayer player = (RapidMediaPlayer) RapidAgentPlayerSDK.createMediaPlayer(context, new RapidAgentUri("http://vod.local/1.mp4"));
        assertSame(custom, player.playerBuilder);
    }

    @Test
    public void playerNames() {
        // A known type maps to a kernel name, and an unknown one such as 7 is expected to give
        // "invalid" followed by the number.
        assertEquals("IjkMediaPlayer", RapidAgentPlayerSDK.getPlayerName(1));
        assertEquals("invalid7", RapidAgentPlayerSDK.getPlayerName(7));
    }
}
