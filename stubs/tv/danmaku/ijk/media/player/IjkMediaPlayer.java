package tv.danmaku.ijk.media.player;

/**
 * Stand-in for the native player kernel, which is not served: it holds only the member that the SDK
 * calls and reports the stand-in's own version.
 */
public final class IjkMediaPlayer {
    private IjkMediaPlayer() {
    }

    /**
     * The kernel's version: its build number, an underscore and a name.
     */
    public static String getVersion() {
        return "1_stand-in";
    }
}
