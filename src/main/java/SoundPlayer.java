/*
 * Creates the media Player on the first play and reuses it afterwards. halt only stops it, so it
 * stays realized for the next play. Every media error is swallowed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound resource, such as the background MIDI, through javax.microedition.media.
 */
public final class SoundPlayer {

    private final String name;
    private final String type;
    private Player player;

    public SoundPlayer(final String name, final String type) {
        this.name = name;
        this.type = type;
    }

    public final void play(final boolean loop) {
        try {
            if (this.player == null) {
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.name), this.type);
                this.player.realize();
            }
            // A loop count of -1 repeats without end; false plays the sound once.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.start();
        } catch (final Exception ex) {
        }
    }

    public final void halt() {
        try {
            if (this.player != null) {
                this.player.stop();
            }
        } catch (final Exception ex) {
        }
    }
}
