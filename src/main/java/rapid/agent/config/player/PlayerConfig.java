package rapid.agent.config.player;

import com.rapid.agent.sdk.core.config.SdkConfig;

import rapid.agent.config.ConfigParser;

/**
 * The player settings of the gateway's sdkCfg. Each getter reads the current config, so a new
 * config reaches the next player.
 */
public final class PlayerConfig {
    private PlayerConfig() {
    }

    /** FII: ms for which the ijk kernel is forced. 0 by default. */
    public static long getForceUsingIjkInterval() {
        return ConfigParser.toLong(SdkConfig.commonConfig.get("FII"), 0);
    }

    /** DPT: the kernel type when none is asked for. 1 (ijk) by default. */
    public static int getDefaultPlayerType() {
        return (int) ConfigParser.toLong(SdkConfig.commonConfig.get("DPT"), 1);
    }

    /** RBE: 1 turns rebuild on. Off by default. */
    public static boolean isRebuildEnabled() {
        return ConfigParser.toLong(SdkConfig.commonConfig.get("RBE"), 0) == 1;
    }

    /** CRE: the event that rebuilds a player. 0, none, by default. */
    public static int getCustomRebuildEvent() {
        return (int) ConfigParser.toLong(SdkConfig.commonConfig.get("CRE"), 0);
    }
}
