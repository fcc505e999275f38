/*
 * A RapidMediaPlayer that also carries stream settings in public fields, which code outside the
 * class fills after construction. The constructor passes its arguments through unchanged, and
 * toString appends those fields to the base class's text.
 */
package rapid.agent.config.player;

import com.dratatix.stream.rapid.agent.RapidAgentUri;
import com.dratatix.stream.rapid.player.DefaultPlayerStatistic;
import com.dratatix.stream.rapid.player.PlayerBuilder;
import com.dratatix.stream.rapid.player.RapidMediaPlayer;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * A player of a RapidAgentUri through the streaming engine.
 */
public class StreamingRapidPlayer extends RapidMediaPlayer {
    /**
     * The SDK tests expect this to be a different object from the caller's URI, of the same type.
     */
    public RapidAgentUri uri;
    /** Time shift base and offset, in ms. */
    public long timeShiftBase;
    public long timeShiftOffset;
    public boolean releaseAsync;
    public boolean cacheDrm;

    public StreamingRapidPlayer(Context context, int playerType, Map<String, String> playTags,
                                DefaultPlayerStatistic statistic, PlayerBuilder playerBuilder) {
        super(context, playerType, playTags, statistic, playerBuilder);
    }

    @NonNull
    @Override
    public String toString() {
        // A null uri prints as "null" rather than failing, because string concatenation converts
        // it.
        return super.toString() + "{uri=" + uri
                + ", timeShiftBase=" + timeShiftBase
                + ", timeShiftOffset=" + timeShiftOffset
                + ", releaseAsync=" + releaseAsync
                + ", cacheDrm=" + cacheDrm + '}';
    }
}
