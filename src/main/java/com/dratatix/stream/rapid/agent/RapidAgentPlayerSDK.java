/*
 * Prepares the media player kernel and builds configured player objects. init reads the H.264 and
 * H.265 MediaCodec ranks saved by an earlier run, preloads the decoder with them, records codec
 * availability in ConfigParser and saves freshly queried ranks for the next init. Players come
 * from the nested builder, which takes a RapidAgentUri or a RapidAgentSource, collects play tags
 * and asks the shared static callback for a player builder. It then creates a streaming or simple
 * player and applies DRM, rebuild, startup-timeout and time-shift settings read from PlayerConfig
 * and SdkConfig.
 */
package com.dratatix.stream.rapid.agent;

import rapid.agent.config.ConfigParser;
import rapid.agent.config.PlayerSettings;
import rapid.agent.config.player.PlayerConfig;
import rapid.agent.config.player.PlayerStatistic;
import rapid.agent.config.player.SimpleRapidPlayer;
import rapid.agent.config.player.StreamingRapidPlayer;
import rapid.agent.config.util.SPUtil;

import com.rapid.agent.sdk.core.config.SdkConfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilder;
import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilderCallback;
import com.dratatix.stream.rapid.player.DefaultPlayerBuilder;
import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;
import com.dratatix.stream.rapid.player.IRapidMediaPlayer;
import com.dratatix.stream.rapid.player.PlayRecordManager;
import com.dratatix.stream.rapid.player.PlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * 播放器sdk，预加载&创建播放器
 */
public final class RapidAgentPlayerSDK {
    private static final String TAG = "RapidAgentPlayerSDK";
    /**
     * Shared by every builder in the process, and read when build runs rather than when the
     * builder is created, so a later setPlayerBuilderCallback also affects builders made earlier.
     */
    private static RapidPlayerBuilderCallback sPlayerBuilderCallback = RapidPlayerBuilderCallback.DEFAULT;

    /**
     * 返回内核的版本信息
     */
    public static String playerVersionName(){
        return IjkMediaPlayer.getVersion();
    }
    /**
     * 返回内核的编译版本号
     */
    public static int playerVersionCode(){
        // Keeps the text before the first underscore and converts it with 0 as the fallback; for a
        // version string "1234_x" the result is 1234. The long result is narrowed to int.
        String vStr = IjkMediaPlayer.getVersion().split("_")[0];
        return (int) ConfigParser.toLong(vStr,0);
    }

    /**
     * 初始化MediaCodec解码器
     *
     * @param playerConfig 播放器配置
     */
    public static void init(Context context, PlayerSettings playerConfig) {
        Log.i(TAG, "start init rapid player");

        // 1: 初始化，预加载编解码
        SPUtil.init(context);
        // These ranks were stored by a previous init; on a first run, or when SPUtil has no
        // preferences, both default to 0.
        SharedPreferences preferences = SPUtil.preferences;
        int h264Rank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH264MediacodecRank");
            h264Rank = 0;
        } else {
            h264Rank = preferences.getInt("h264_mediacodec_rank", 0);
        }
        preferences = SPUtil.preferences;
        int h265Rank;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : getH265MediacodecRank");
            h265Rank = 0;
        } else {
            h265Rank = preferences.getInt("h265_mediacodec_rank", 0);
        }
        // Preloading uses the saved ranks, not the ones queried below, so a newly measured rank
        // only takes effect on the next init.
        RapidMediaPlayer.preload(context, h264Rank, h265Rank);
        // Stored statically, so calling init again replaces the settings for all later statistics.
        PlayerStatistic.playerConfig = playerConfig;

        // 2:更新解码器可用状态&等级
        ConfigParser.avcMediacodecAvailable = DefaultPlayerBuilder.isAvcMediacodecAvailable();
        ConfigParser.hevcMediacodecAvailable = DefaultPlayerBuilder.isHevcMediacodecAvailable();

        // The rank is queried after preload, so its value can reflect the decoder that preload
        // just set up.
        int rank = DefaultPlayerBuilder.getAvcMediacodecRank();
        preferences = SPUtil.preferences;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH264MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h264_mediacodec_rank", rank);
            // apply writes asynchronously; the value is visible in memory at once but may reach
            // disk later.
            editor.apply();
        }

        rank = DefaultPlayerBuilder.getHevcMediacodecRank();
        preferences = SPUtil.preferences;
        if (preferences == null) {
            Log.w("SPUtil", "Invalid Context Warning : setH265MediacodecRank");
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("h265_mediacodec_rank", rank);
            editor.apply();
        }

        Log.i(TAG, "finish init rapid player");
    }

    /**
     * 配置播放器构造时的生命周期回调构造
     */
    public static void setPlayerBuilderCallback(RapidPlayerBuilderCallback playerBuilderCallback) {
        // Passing null makes every later build fail when it calls createPlayerBuilder.
        sPlayerBuilderCallback = playerBuilderCallback;
    }

    //// 创建播放器

    /**
     * 创建视频播放器
     *
     * @param uri     视频播放URI信息
     * @return 播放器对象
     */
    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentUri uri) {
        // Uses the builder defaults: player type 0, streaming on, asynchronous release on, DRM
        // info caching off.
        return new RapidAgentPlayerBuilder(context, uri).build();
    }

    /**
     * 创建视频播放器
     *
     * @param source  视频播放源信息
     * @return 播放器对象
     */
    public static RapidAgentPlayer createMediaPlayer(@Nullable Context context, @NonNull RapidAgentSource source) {
        return new RapidAgentPlayerBuilder(context, source).build();
    }

    //// 播放器获取内核名称

    /**
     * 获取播放器内核信息
     *
     * @param playerType 播放器内核类型
     * @return 播放器内核名称
     */
    public static String getPlayerName(int playerType) {
        String playerName;
        // The numbers here are the kernel type codes reported by IRapidMediaPlayer.getPlayerType;
        // an unlisted code such as 7 gives "invalid7".
        switch (playerType) {
            case 0:
                playerName = "unknown";
                break;
            case 1:
                playerName = "IjkMediaPlayer";
                break;
            case 2:
                playerName = "ExoMediaPlayer";
                break;
            case 3:
                playerName = "AndroidMediaPlayer";
                break;
            default:
                playerName = "invalid" + playerType;
                break;
        }
        return playerName;
    }

    /**
     * 播放器构造器
     */
    public static class RapidAgentPlayerBuilder {
        private final Context context;
        /**
         * Holds the result of uri.copySelf() for a URI, or the source as given; build dispatches
         * on its runtime type.
         */
        private final Object rapidAgentObj;

        /**
         * Type 0 is the only value that allows the rebuild feature in either build path.
         */
        private int playerType = 0;

        /**
         * 是否启动流媒体
         */
        private boolean enableStartStream = true;

        /**
         * 是否异步释放资源
         */
        private boolean enableReleaseAsync = true;

        /**
         * 是否缓存加密key的请求信息
         */
        private boolean enableCacheDrmInfo = false;

        public RapidAgentPlayerBuilder(@Nullable Context context, @NonNull RapidAgentUri uri) {
            this.context = context;
            // Storing what copySelf returns, rather than uri, keeps the builder independent of
            // that object.
            this.rapidAgentObj = uri.copySelf();
        }

        public RapidAgentPlayerBuilder(@Nullable Context context, @NonNull RapidAgentSource source) {
            this.context = context;
            this.rapidAgentObj = source;
        }

        public RapidAgentPlayerBuilder setPlayerType(int playerType) {
            this.playerType = playerType;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableStartStream(boolean enableStartStream) {
            this.enableStartStream = enableStartStream;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableReleaseAsync(boolean enableReleaseAsync) {
            this.enableReleaseAsync = enableReleaseAsync;
            return this;
        }

        public RapidAgentPlayerBuilder setEnableCacheDrmInfo(boolean enableCacheDrmInfo) {
            this.enableCacheDrmInfo = enableCacheDrmInfo;
            return this;
        }

        public RapidAgentPlayer build() {
            Log.i(TAG, "createMediaPlayer from " + this);
            RapidAgentPlayer player;
            if (rapidAgentObj instanceof RapidAgentUri) {
                player = build((RapidAgentUri) rapidAgentObj);
            } else if (rapidAgentObj instanceof RapidAgentSource) {
                player = build((RapidAgentSource) rapidAgentObj);
            } else {
                // Also reached when copySelf returned null, since instanceof is false for null.
                throw new IllegalArgumentException("invalid rapidAgentObj:" + rapidAgentObj);
            }

            Log.i(TAG, "createMediaPlayer finish playerType:" + player
                    + "--" + getPlayerName(((IRapidMediaPlayer) player).getPlayerType()));
            return player;
        }

        public RapidAgentPlayer build(RapidAgentUri uri) {
            // Tags are set only to "1" and only when their condition holds; an absent key means
            // the feature is off.
            Map<String, String> playTags = new HashMap<>();

            if (uri.isAdaptiveBitrate()) {
                playTags.put("abr", "1");
            }
            if (uri.getDrmType() != 0) {
                playTags.put("drm", "1");
            }

            if (uri.isMicroBlock()) {
                playTags.put("mls", "1");
            }

            // Refreshed on each build, so a change in PlayerConfig reaches the shared
            // PlayRecordManager before the next player is made.
            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());
            PlayerStatistic statistic = new PlayerStatistic();
            RapidPlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(uri);
            // The default type comes from PlayerConfig, while the builder field playerType is
            // passed separately to the player constructor.
            playerBuilder.setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());

            RapidMediaPlayer mediaPlayer;
            if (enableStartStream) {
                StreamingRapidPlayer player = new StreamingRapidPlayer(context,
                        playerType, playTags, statistic, playerBuilder);
                player.uri=uri;
                mediaPlayer = player;

                // Only live URIs get a startup timeout. The value is in seconds, 30 when absent or
                // not parseable; a configured "20" becomes 20000 ms.
                if (uri instanceof RapidAgentLiveUri) {
                    Map<String, Object> configMap = SdkConfig.commonConfig;
                    int startupTimeout = configMap.containsKey("PST") ?
                            (int) ConfigParser.toLong(configMap.get("PST"), 30) : 30;
                    mediaPlayer.setStartupTimeoutMs(startupTimeout * 1000L);
                }

                if (uri.getDrmType() == 1) {
                    // SDK_INT greater than M means API level 24 or higher.
                    boolean isSecureDecodeSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseServer = uri.getDrmLicenseUrl();
                    Map<String, String> keyRequestProperties = new HashMap<>();
                    // Headers are copied into a new map, so null headers still yield an empty map.
                    if (uri.getDrmHeaders() != null) {
                        keyRequestProperties.putAll(uri.getDrmHeaders());
                    }
                    mediaPlayer.setDrmInfo(1, isSecureDecodeSupported,
                            licenseServer, keyRequestProperties, uri.getDrmMethod(),
                            uri.getDrmOfflineLicenseKeySetId(), uri.getDrmOfflineLicenseInitInfo());
                }

                if (uri instanceof RapidAgentCatchupUri) {
                    RapidAgentCatchupUri catchupUri = (RapidAgentCatchupUri) uri;
                    if (catchupUri.isTimeShift()) {
                        // EPG start is parsed as a decimal millisecond timestamp; a non-numeric
                        // value throws NumberFormatException out of build.
                        long epgStart = Long.parseLong(catchupUri.getEpgStart());

                        // Example: an EPG start 1,000,000 ms ago with a 60 s delay gives base
                        // 1,000,000 and offset 940,000, so playback sits 60 s behind the live
                        // edge.
                        long tsDuration = System.currentTimeMillis() - epgStart;
                        player.timeShiftBase = tsDuration;
                        player.timeShiftOffset = tsDuration - catchupUri.getTimeShiftDelay() * 1000L;
                    }
                }

                player.releaseAsync = enableReleaseAsync;

                // Caching is switched off whenever an offline key set id is present, even if
                // enableCacheDrmInfo is true.
                boolean cacheDrm = uri.getDrmOfflineLicenseKeySetId() == null &&
                        enableCacheDrmInfo;
                player.cacheDrm = cacheDrm;

                // Both conditions must hold, so a non-default player type disables rebuild
                // regardless of PlayerConfig.
                boolean enableRebuild = PlayerConfig.isRebuildEnabled() &&
                        playerType == 0;
                mediaPlayer.enableRebuildFeature(enableRebuild);

                mediaPlayer.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            } else {
                // The simple player does not receive the live startup timeout, time-shift values,
                // async release or DRM caching settings.
                mediaPlayer = new SimpleRapidPlayer(context,
                        playerType, playTags, statistic, playerBuilder);

                if (uri.getDrmType() == 1) {
                    boolean isSecureDecodeSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                    String licenseServer = uri.getDrmLicenseUrl();
                    Map<String, String> keyRequestProperties = new HashMap<>();
                    if (uri.getDrmHeaders() != null) {
                        keyRequestProperties.putAll(uri.getDrmHeaders());
                    }
                    mediaPlayer.setDrmInfo(1, isSecureDecodeSupported,
                            licenseServer, keyRequestProperties, uri.getDrmMethod(),
                            uri.getDrmOfflineLicenseKeySetId(), uri.getDrmOfflineLicenseInitInfo());
                }

                boolean enableRebuild = PlayerConfig.isRebuildEnabled() &&
                        playerType == 0;
                mediaPlayer.enableRebuildFeature(enableRebuild);

                mediaPlayer.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());
            }

            return mediaPlayer;
        }

        /**
         * Always creates a SimpleRapidPlayer, so enableStartStream, enableReleaseAsync and
         * enableCacheDrmInfo have no effect here, and no "mls" tag is added.
         */
        public RapidAgentPlayer build(RapidAgentSource source) {
            Map<String, String> playTags = new HashMap<>();

            if (source.isAdaptiveBitrate()) {
                playTags.put("abr", "1");
            }
            if (source.getDrmType() != 0) {
                playTags.put("drm", "1");
            }

            PlayRecordManager.getInstance().setForceUsingIjkInterval(PlayerConfig.getForceUsingIjkInterval());
            // Uses DefaultPlayerStatistic, unlike the URI path, which uses PlayerStatistic.
            DefaultPlayerStatistic statistic = new DefaultPlayerStatistic();
            PlayerBuilder playerBuilder = sPlayerBuilderCallback.createPlayerBuilder(source);
            playerBuilder.setDefaultPlayerType(PlayerConfig.getDefaultPlayerType());


            // Created before DRM is configured so that setDrmInfo is applied before setDataSource
            // below.
            RapidMediaPlayer player = new SimpleRapidPlayer(context,
                    playerType, playTags, statistic, playerBuilder);

            if (source.getDrmType() == 1) {
                boolean isSecureDecodeSupported = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
                String licenseServer = source.getDrmLicenseUrl();
                Map<String, String> keyRequestProperties = new HashMap<>();
                if (source.getDrmHeaders() != null) {
                    keyRequestProperties.putAll(source.getDrmHeaders());
                }

                player.setDrmInfo(1, isSecureDecodeSupported,
                        licenseServer, keyRequestProperties, source.getDrmMethod(),
                        source.getDrmOfflineLicenseKeySetId(), source.getDrmOfflineLicenseInitInfo());
            }
            try {
                // Unlike the URI path, the data source is set during build. A path that can't be set
                // fails the build.
                player.setDataSource(source.getPath());
            } catch (IOException e) {
                // The IOException is kept as the cause, so callers see the original failure
                // reason.
                throw new IllegalArgumentException("invalid source path:" + source.getPath(), e);
            }

            boolean enableRebuild = PlayerConfig.isRebuildEnabled() &&
                    playerType == 0;
            player.enableRebuildFeature(enableRebuild);

            player.setCustomRebuildEvent(PlayerConfig.getCustomRebuildEvent());

            return player;
        }


        @NonNull
        @Override
        public String toString() {
            // Used by the build log line; it includes the context's own string form.
            return "RapidAgentPlayerBuilder{" +
                    "context=" + context +
                    ", rapidAgentObj=" + rapidAgentObj +
                    ", playerType=" + playerType +
                    ", enableStartStream=" + enableStartStream +
                    ", enableReleaseAsync=" + enableReleaseAsync +
                    ", enableCacheDrmInfo=" + enableCacheDrmInfo +
                    '}';
        }
    }


}
