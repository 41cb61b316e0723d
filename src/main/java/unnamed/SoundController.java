package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the looping background music and the sound effect.
 * <p>
 * Each is an MMAPI player made from a resource. A player is made by the prepare method, started
 * and stopped by the play and stop methods, and closed by the release method. Failures to play,
 * on a phone without audio for example, are printed and otherwise ignored.
 */
public final class SoundController {

    /** Player of the background music, or null while released. */
    private Player music;
    /** Player of the sound effect, or null while released. */
    private Player sound;

    /**
     * Makes a prefetched player from a resource.
     *
     * @param path resource path.
     * @param type content type of the resource.
     * @return the player, or null when it can't be made.
     */
    private Player prepare(String path, String type) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            // Prefetching takes the player's resources now, so a later start begins sooner.
            player.prefetch();
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            // Returning null makes every other method treat the player as absent, so a phone
            // without audio plays nothing.
            return null;
        }
    }

    /**
     * Starts a player, unless there is none.
     *
     * @param player player to start, or null.
     */
    private void play(Player player) {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a player, unless there is none.
     *
     * @param player player to stop, or null.
     */
    private void stop(Player player) {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes a player, unless there is none.
     *
     * @param player player to close, or null.
     * @return null, for the released player's field.
     */
    private Player release(Player player) {
        if (player != null) {
            player.close();
        }
        // The returned null is stored in the field, so the next prepare call can build a new
        // player.
        return null;
    }

    /**
     * Makes the music player, unless it is already made.
     */
    public void prepareMusic() {
        // Without this guard a second call would make another player and leave the first unclosed.
        if (music == null) {
            music = prepare("/sound/music.mid", "audio/midi");
            if (music != null) {
                // A loop count of -1 makes MMAPI repeat the music until it is stopped.
                music.setLoopCount(-1);
            }
        }
    }

    /**
     * Starts the music, which loops until stopped.
     */
    public void playMusic() {
        play(music);
    }

    /**
     * Stops the music.
     */
    public void stopMusic() {
        stop(music);
    }

    /**
     * Closes the music player.
     */
    public void releaseMusic() {
        music = release(music);
    }

    /**
     * Makes the sound-effect player, unless it is already made.
     */
    public void prepareSound() {
        if (sound == null) {
            // No loop count is set, so the effect plays once per start.
            sound = prepare("/sound/sound.mid", "audio/midi");
        }
    }

    /**
     * Plays the sound effect once.
     */
    public void playSound() {
        play(sound);
    }

    /**
     * Stops the sound effect.
     */
    public void stopSound() {
        stop(sound);
    }

    /**
     * Closes the sound-effect player.
     */
    public void releaseSound() {
        sound = release(sound);
    }
}
