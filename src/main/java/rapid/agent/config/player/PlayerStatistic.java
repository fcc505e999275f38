package rapid.agent.config.player;

import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;

import rapid.agent.config.PlayerSettings;

/**
 * A streaming player's statistics; keeps the settings of the last init.
 */
public class PlayerStatistic extends DefaultPlayerStatistic {
    public static volatile PlayerSettings playerConfig;
}
