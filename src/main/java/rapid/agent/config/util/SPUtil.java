package rapid.agent.config.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences.
 */
public final class SPUtil {
    /** Null until init is given a context. */
    public static volatile SharedPreferences preferences;

    private SPUtil() {
    }

    public static void init(Context context) {
        preferences = context == null ? null : context.getSharedPreferences("rapid_agent_player", Context.MODE_PRIVATE);
    }
}
