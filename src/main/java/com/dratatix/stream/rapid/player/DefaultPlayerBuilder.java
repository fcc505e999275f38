package com.dratatix.stream.rapid.player;

import com.dratatix.stream.rapid.agent.player.RapidPlayerBuilder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

/**
 * The default builder. Its static calls tell which of the device's decoders can play H.264 and H.265.
 */
public class DefaultPlayerBuilder extends RapidPlayerBuilder {
    private static final String AVC = "video/avc";
    private static final String HEVC = "video/hevc";

    public static boolean isAvcMediacodecAvailable() {
        return getMediacodecRank(AVC) > 0;
    }

    public static boolean isHevcMediacodecAvailable() {
        return getMediacodecRank(HEVC) > 0;
    }

    public static int getAvcMediacodecRank() {
        return getMediacodecRank(AVC);
    }

    public static int getHevcMediacodecRank() {
        return getMediacodecRank(HEVC);
    }

    /**
     * The best decoder's rank: 2 for a hardware decoder, 1 for a software one, 0 for none.
     */
    private static int getMediacodecRank(String mimeType) {
        int rank = 0;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                            ? info.isHardwareAccelerated() : !info.getName().startsWith("OMX.google.");
                    rank = Math.max(rank, hardware ? 2 : 1);
                }
            }
        }
        return rank;
    }
}
