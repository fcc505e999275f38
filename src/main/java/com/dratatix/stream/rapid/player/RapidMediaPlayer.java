/*
 * Base for players. The context, requested kernel type, play tags, statistic and builder are fixed
 * at construction. The startup timeout, DRM, rebuild and data source settings are filled in
 * afterwards through setters. This class only stores these values. preload writes static decoder
 * ranks shared by every player, getPlayerType falls back to the builder's default type, and
 * toString dumps the settings for logs.
 */
package com.dratatix.stream.rapid.player;

import com.dratatix.stream.rapid.agent.player.RapidAgentPlayer;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Map;

/**
 * A player and the settings that its builder gives it.
 */
public abstract class RapidMediaPlayer implements RapidAgentPlayer, IRapidMediaPlayer {
    /** The decoder ranks of the last preload. */
    public static volatile int preloadedH264Rank;
    /**
     * Written by preload together with the H.264 rank; volatile, so a read on another thread sees
     * the latest write.
     */
    public static volatile int preloadedH265Rank;

    protected final Context context;
    protected final int playerType;
    protected final Map<String, String> playTags;
    protected final DefaultPlayerStatistic statistic;
    protected final PlayerBuilder playerBuilder;

    protected long startupTimeoutMs;
    protected int drmType;
    protected boolean secureDecodeSupported;
    protected String drmLicenseServer;
    protected Map<String, String> drmKeyRequestProperties;
    protected String drmMethod;
    protected String drmOfflineLicenseKeySetId;
    protected String drmOfflineLicenseInitInfo;
    protected boolean rebuildEnabled;
    protected int customRebuildEvent;
    protected String dataSource;

    /**
     * playerBuilder must be non-null, because getPlayerType and toString both dereference it.
     */
    protected RapidMediaPlayer(Context context, int playerType, Map<String, String> playTags,
                               DefaultPlayerStatistic statistic, PlayerBuilder playerBuilder) {
        this.context = context;
        this.playerType = playerType;
        this.playTags = playTags;
        this.statistic = statistic;
        this.playerBuilder = playerBuilder;
    }

    /**
     * Keeps the decoder ranks that new players start from.
     */
    public static void preload(Context context, int h264Rank, int h265Rank) {
        preloadedH264Rank = h264Rank;
        preloadedH265Rank = h265Rank;
    }

    /**
     * The type asked for, or the builder's default type when none was.
     */
    @Override
    public int getPlayerType() {
        // Zero means no type was asked for. For example, a playerType of 0 with a builder default
        // of 1 gives 1, while a playerType of 2 gives 2 whatever the default is.
        return playerType != 0 ? playerType : playerBuilder.getDefaultPlayerType();
    }

    public void setStartupTimeoutMs(long startupTimeoutMs) {
        this.startupTimeoutMs = startupTimeoutMs;
    }

    /**
     * Takes all DRM values at once and replaces any earlier call's values; the header map is kept
     * by reference.
     */
    public void setDrmInfo(int drmType, boolean secureDecodeSupported, String licenseServer,
                           Map<String, String> keyRequestProperties, String method,
                           String offlineLicenseKeySetId, String offlineLicenseInitInfo) {
        this.drmType = drmType;
        this.secureDecodeSupported = secureDecodeSupported;
        this.drmLicenseServer = licenseServer;
        this.drmKeyRequestProperties = keyRequestProperties;
        this.drmMethod = method;
        this.drmOfflineLicenseKeySetId = offlineLicenseKeySetId;
        this.drmOfflineLicenseInitInfo = offlineLicenseInitInfo;
    }

    public void enableRebuildFeature(boolean rebuildEnabled) {
        this.rebuildEnabled = rebuildEnabled;
    }

    public void setCustomRebuildEvent(int customRebuildEvent) {
        this.customRebuildEvent = customRebuildEvent;
    }

    public void setDataSource(String path) throws IOException {
        // TextUtils.isEmpty is true for both null and "", so either throws and leaves the previous
        // data source in place.
        if (TextUtils.isEmpty(path)) {
            throw new IOException("empty data source");
        }
        this.dataSource = path;
    }

    @NonNull
    @Override
    public String toString() {
        // The context, statistic and offline init info are left out of the string.
        return getClass().getSimpleName() + "{playerType=" + playerType
                + ", playTags=" + playTags
                + ", builder=" + playerBuilder.getClass().getSimpleName()
                + ", startupTimeoutMs=" + startupTimeoutMs
                + ", drmType=" + drmType
                + ", secureDecode=" + secureDecodeSupported
                + ", drmLicenseServer=" + drmLicenseServer
                + ", drmHeaders=" + drmKeyRequestProperties
                + ", drmMethod=" + drmMethod
                + ", drmOfflineKeySetId=" + drmOfflineLicenseKeySetId
                + ", rebuild=" + rebuildEnabled
                + ", customRebuildEvent=" + customRebuildEvent
                + ", dataSource=" + dataSource + '}';
    }
}
