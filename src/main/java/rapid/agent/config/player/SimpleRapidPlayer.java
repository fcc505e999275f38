/*
 * A RapidMediaPlayer subclass that adds nothing of its own: the constructor hands every argument
 * to the base class, so the type serves only to set these players apart from StreamingRapidPlayer.
 */
package rapid.agent.config.player;

import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;
import com.dratatix.stream.rapid.player.PlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import android.content.Context;

import java.util.Map;

/**
 * A player without the streaming engine.
 */
public class SimpleRapidPlayer extends RapidMediaPlayer {
    public SimpleRapidPlayer(Context context, int playerType, Map<String, String> playTags,
                             DefaultPlayerStatistic statistic, PlayerBuilder playerBuilder) {
        super(context, playerType, playTags, statistic, playerBuilder);
    }
}
