package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ScoreRecord;
import unnamed.SoundController;

/**
 * The game's MIDlet.
 * <p>
 * Keeps the settings, the high-score table and the running championship in the {@code cfg_*}
 * and other static fields, stores them in a record store, holds the texts of the chosen language
 * and hands the screen between the menu and the race.
 */
public class IsoRace extends MIDlet {

    /** Key code of the left soft key. */
    public static final int L_FUNCTION = -6;
    /** Key code of the right soft key. */
    public static final int R_FUNCTION = -7;

    /** Index of the language in {@link GameData#langCodes}. */
    public static byte cfg_lang = 0;
    /** Game mode: 0 single race, 1 championship. */
    public static byte cfg_game_mode = 0;
    /** True while a championship is under way, so the main menu offers to continue it. */
    public static boolean cfg_kontynuacja = false;
    /** True when the background music plays. */
    public static boolean cfg_music = true;
    /** True when the sound effects play. */
    public static boolean cfg_sound = false;
    /** True when the phone vibrates. */
    public static boolean cfg_vibration = true;
    /** Names of the high-score table, best first. */
    public static String[] cfg_nicks = {"---", "---", "---", "---", "---", "---", "---", "---", "---", "---"};
    /** Scores of the high-score table, best first. */
    public static int[] cfg_scores = new int[10];
    /** Car chosen in the car picker. */
    public static byte selectedCar = 0;
    /** Track of the running championship. */
    public static byte championshipTrack = 0;
    /** Track chosen for a single race. */
    public static byte currentSelectedTrack = 0;

    /** Name of the record store holding the configuration. */
    private static final String STORE_NAME = "config";
    /** Texts of the loaded language bundle, keyed by name. */
    private static Hashtable texts = new Hashtable();

    /** Sound controller shared by every menu. */
    SoundController sound;
    /** Menu on show, or the one that started the race. */
    RaceMenu menu;
    /** Set by the first {@link #startApp()}. */
    private boolean started = false;

    /**
     * Starts the game the first time it is called: reads the configuration, makes the sound
     * controller and shows the menu, then starts the music when it is on.
     */
    public void startApp() {
        // The platform calls startApp again when it resumes after pauseApp. The guard keeps a
        // resume from reloading the configuration and replacing the menu on show.
        if (started) {
            return;
        }
        started = true;
        // This runs before the menu and the music check, so both see the stored settings rather
        // than the defaults.
        loadConfiguration();
        sound = new SoundController();
        showMenu(new RaceMenu(this, false, sound));
        if (cfg_music) {
            sound.prepareMusic();
            sound.playMusic();
        }
    }

    /**
     * Nothing to do when the phone pauses the game.
     */
    public void pauseApp() {
    }

    /**
     * Saves the configuration, stops the menu and the sound, and ends the MIDlet.
     *
     * @param unconditional passed on by the platform.
     */
    public void destroyApp(boolean unconditional) {
        // The configuration is saved first, so it is kept even when stopping the menu or the
        // players throws.
        saveConfiguration(unconditional);
        menu.stop();
        sound.stopMusic();
        sound.releaseMusic();
        sound.stopSound();
        sound.releaseSound();
        notifyDestroyed();
    }

    /**
     * Loads the sprites of a menu, starts it and shows it.
     *
     * @param next menu to show.
     */
    private void showMenu(RaceMenu next) {
        menu = next;
        menu.loadSprites();
        menu.start();
        Display.getDisplay(this).setCurrent(menu);
    }

    /**
     * Returns a text of the loaded language bundle.
     *
     * @param key name of the text.
     * @return the text, or the key itself when the bundle lacks it.
     */
    public static String getString(String key) {
        String text = (String) texts.get(key);
        // A missing key comes back as the key itself, so an untranslated text shows its name
        // rather than null.
        return text == null ? key : text;
    }

    /**
     * Loads a language bundle, a UTF-8 resource of {@code key=value} lines, as the current texts.
     *
     * @param path resource path of the bundle.
     */
    public void getBoundleFile(String path) {
        // The texts are replaced even when reading fails, so after an IOException the table is
        // partial or empty and getString returns keys.
        Hashtable loaded = new Hashtable();
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                bytes.write(b);
            }
            in.close();
            // The bytes are decoded as a whole, so a multi-byte UTF-8 character is never split
            // between reads.
            String text = new String(bytes.toByteArray(), "UTF-8");
            // Lines end at '\n'. The trim drops a trailing '\r' and surrounding spaces, so
            // "m_back=RETOUR\r" gives key "m_back" and value "RETOUR".
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end).trim();
                int split = line.indexOf('=');
                // Blank lines, lines without '=' and lines starting with '=' are skipped. The
                // value is everything after the first '='. A repeated key keeps its last value.
                if (split > 0) {
                    loaded.put(line.substring(0, split), line.substring(split + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        texts = loaded;
    }

    /**
     * Shows the race: on the championship's track in a championship, else on the chosen track.
     * The score starts afresh unless a championship is being continued.
     *
     * @param value value the menu passes on; the race doesn't read it.
     */
    public void startRace(byte value) {
        menu.stop();
        // A continued championship carries its points into the next race.
        if (!cfg_kontynuacja) {
            ScoreRecord.score = 0;
        }
        Display.getDisplay(this).setCurrent(new RaceScreen(this, cfg_game_mode == 1 ? championshipTrack : currentSelectedTrack));
    }

    /**
     * Ends a race and shows the menu again.
     * <p>
     * In a championship with tracks left, moves on to the next track and offers to continue.
     * Otherwise the championship is over, and a score that beats the table's last entry opens
     * the name entry.
     */
    public void endRace() {
        // The championship goes on while a track follows the current one. With 3 tracks, ending
        // track 0 or 1 continues it and ending track 2 finishes it. A single race always clears
        // it.
        cfg_kontynuacja = cfg_game_mode == 1 && championshipTrack < GameData.tracks.length - 1;
        if (cfg_kontynuacja) {
            championshipTrack++;
        }
        saveConfiguration(false);
        RaceMenu next = new RaceMenu(this, true, sound);
        // The score is compared only with the lowest entry, and a tie doesn't qualify. State 12 is
        // the name entry.
        if (!cfg_kontynuacja && ScoreRecord.score > cfg_scores[cfg_scores.length - 1]) {
            // the name-entry state
            next.setState((byte) 12);
        }
        showMenu(next);
    }

    /**
     * Puts an entry into the high-score table in score order, dropping the last entry.
     *
     * @param name  player's name.
     * @param score score reached.
     */
    public void putHighScore(String name, int score) {
        // This is an insertion step. Entries with a lower score move down one place and equal
        // scores stay above the new one. The last slot is always overwritten, even by a lower
        // score, so callers check first as endRace does. Example: slot 8 holds 20, slot 9 holds 10
        // and the score is 15, so 15 replaces 10.
        int i = cfg_scores.length - 1;
        for (; i > 0 && cfg_scores[i - 1] < score; i--) {
            cfg_scores[i] = cfg_scores[i - 1];
            cfg_nicks[i] = cfg_nicks[i - 1];
        }
        cfg_scores[i] = score;
        cfg_nicks[i] = name;
    }

    /**
     * Stores the settings, the high-score table and the running championship in the record store.
     *
     * @param flag passed on by the callers; the stored data doesn't depend on it.
     */
    public void saveConfiguration(boolean flag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order is the record format. loadConfiguration reads the fields in the same
            // order, so change both together.
            out.writeByte(cfg_lang);
            out.writeByte(cfg_game_mode);
            out.writeBoolean(cfg_kontynuacja);
            out.writeBoolean(cfg_music);
            out.writeBoolean(cfg_sound);
            out.writeBoolean(cfg_vibration);
            out.writeByte(selectedCar);
            out.writeByte(championshipTrack);
            out.writeInt(ScoreRecord.score);
            for (int i = 0; i < cfg_scores.length; i++) {
                out.writeUTF(cfg_nicks[i]);
                out.writeInt(cfg_scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Only one record is ever added, so in a new store it gets ID 1, which setRecord and
            // getRecord use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back what {@link #saveConfiguration(boolean)} stored; on a first start the defaults
     * stay.
     */
    private void loadConfiguration() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                cfg_lang = in.readByte();
                cfg_game_mode = in.readByte();
                cfg_kontynuacja = in.readBoolean();
                cfg_music = in.readBoolean();
                cfg_sound = in.readBoolean();
                cfg_vibration = in.readBoolean();
                selectedCar = in.readByte();
                championshipTrack = in.readByte();
                // The score is restored so that a continued championship keeps its points.
                ScoreRecord.score = in.readInt();
                // A shorter record throws EOFException, which is caught. Fields read before that
                // point keep their stored values and the rest keep the values they had.
                for (int i = 0; i < cfg_scores.length; i++) {
                    cfg_nicks[i] = in.readUTF();
                    cfg_scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Vibrates the phone when vibration is on.
     *
     * @param ms length of the vibration in milliseconds.
     */
    public void makeVibra(int ms) {
        if (cfg_vibration) {
            Display.getDisplay(this).vibrate(ms);
        }
    }
}
