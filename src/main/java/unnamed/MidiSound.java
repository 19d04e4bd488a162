/*
 * Plays one sound resource through a Media API Player, loading a MIDI file or, failing that, a
 * tone sequence of the same name. Loading sets the inherited active flag, and each playback method
 * returns false without touching the player while that flag is clear; exceptions from the player
 * also become a false result.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiSound extends ResettableState {
    private Player player = null;

    public MidiSound() {
    }

    public MidiSound(String fileName) {
        this.loadSound(fileName);
    }

    /**
     * Stops first, so a sound that is already playing starts over; the loop count goes straight to
     * setLoopCount, and the rewind to time zero happens only when ScreenLayout.useMediaTime is
     * positive.
     */
    public final boolean playLoop(int loopCount) {
        if (!active) {
            return false;
        } else {
            try {
                this.stop();
                player.setLoopCount(loopCount);
                if (ScreenLayout.useMediaTime > 0) {
                    player.setMediaTime(0L);
                }

                player.start();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final boolean stop() {
        if (!active) {
            return false;
        } else {
            try {
                // Blocks by polling every 10 ms until the player has left STARTED, so the
                // setLoopCount and start that follow in playLoop act on a stopped player.
                player.stop();

                // wait while the player is still STARTED
                while(player.getState() == Player.STARTED) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception e) {
                    }
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final boolean isPlaying() {
        if (!active) {
            return false;
        } else {
            try {
                return player.getState() == Player.STARTED;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public final boolean loadSequence(String fileName, byte type) {
        // A player loaded before is closed, and nothing plays until a new one is loaded.
        active = false;
        if (this.player != null) {
            this.player.close();
        }
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/" + fileName + ".mid"), "audio/midi");
            this.player.prefetch();
            active = true;
            return true;
        } catch (Exception e) {
            try {
                // a MIDI player whose prefetch failed is closed before the tone sequence replaces it
                if (this.player != null) {
                    this.player.close();
                }
                // Tried only when the .mid resource fails to load or prefetch; if this also fails,
                // active stays false.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/res/" + fileName + ".jts"), "audio/x-tone-seq");
                this.player.prefetch();
                active = true;
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
    }

    public final boolean loadSound(String fileName) {
        return this.loadSequence(fileName, (byte)0);
    }
}
