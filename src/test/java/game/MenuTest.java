/*
 * Tests of the menu screens that start the game, drive it by key presses and then check the menu's
 * state number, selected entry and private fields read by reflection, along with the static cfg_*
 * settings of IsoRace. Those static fields outlive a test, so each test sets the ones it relies on
 * before starting. Tests that check persistence call destroyApp, overwrite the fields and restart,
 * so only a value read back from the record store passes. Other tests swap the emulator's device
 * for a recording proxy, or compare rendered frames pixel by pixel on a 240-pixel-wide screen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import unnamed.MathUtil;

/**
 * The menu screens, driven through the keys as the game runs them.
 */
public class MenuTest extends Phone {

    @Test
    public void splashGivesWayToMainMenuWhoseEntriesWrapPastHiddenContinue() throws Exception {
        // With no championship to continue, entry 0 is hidden, so the menu opens on entry 1 and UP
        // wraps past it to entry 7, the exit.
        IsoRace.cfg_kontynuacja = false;
        RaceMenu menu = startFresh();
        assertEquals(0, state(menu));
        long waited = mainMenu(menu);
        assertEquals(1, state(menu));
        assertTrue("splash lasted " + waited + " ms", waited > 2500);
        assertEquals(1, selected(menu));
        press(menu, UP);
        assertEquals(7, selected(menu));
        press(menu, DOWN);
        assertEquals(1, selected(menu));
        // The digit keys steer as well: two presses of 8 move down to entry 3, then 2 moves back
        // up to entry 2.
        press(menu, '8', '8', '2');
        assertEquals(2, selected(menu));
    }

    @Test
    public void settingsDriveThePlayersAndVibrationAndComeBackAfterRestart() throws Exception {
        // All three settings start off, so each FIRE below shows up as a change to on.
        IsoRace.cfg_music = false;
        IsoRace.cfg_sound = false;
        IsoRace.cfg_vibration = false;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        final List<Integer> vibrations = new ArrayList<Integer>();
        final Device device = DeviceFactory.getDevice();
        // The proxy records the length of every vibrate call and passes each call on to the real
        // device, which the finally block puts back.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Device.class},
            (proxy, method, args) -> {
                if (method.getName().equals("vibrate")) {
                    vibrations.add((Integer) args[0]);
                }
                return method.invoke(device, args);
            }));
        try {
            press(menu, DOWN, FIRE);
            assertEquals(2, state(menu));

            press(menu, FIRE);
            assertTrue(IsoRace.cfg_music);
            assertEquals(Player.STARTED, ((Player) field(game.sound, "music")).getState());

            // Turning the sound effects on turns the music off and leaves its player field null,
            // while the sound-effect player is made.
            press(menu, DOWN, FIRE);
            assertTrue(IsoRace.cfg_sound);
            assertFalse(IsoRace.cfg_music);
            assertNull(field(game.sound, "music"));
            assertNotNull(field(game.sound, "sound"));

            press(menu, UP, FIRE);
            assertTrue(IsoRace.cfg_music);
            assertFalse(IsoRace.cfg_sound);
            assertNull(field(game.sound, "sound"));

            // Turning vibration on gives one 300 ms vibration as feedback; turning it off adds
            // none.
            press(menu, DOWN, DOWN, FIRE);
            assertTrue(IsoRace.cfg_vibration);
            assertEquals("[300]", vibrations.toString());
            press(menu, FIRE);
            assertFalse(IsoRace.cfg_vibration);
            assertEquals(1, vibrations.size());
        } finally {
            DeviceFactory.setDevice(device);
        }
        press(menu, L_SOFT);
        assertEquals(1, state(menu));

        game.destroyApp(true);
        // These values differ from the ones just saved, so the checks after the restart pass only
        // if the settings were reloaded from the record store.
        IsoRace.cfg_music = false;
        IsoRace.cfg_vibration = true;
        restart();
        assertTrue(IsoRace.cfg_music);
        assertFalse(IsoRace.cfg_sound);
        assertFalse(IsoRace.cfg_vibration);
    }

    /**
     * The 60-second timeout fails the test if the scroll loop below never settles.
     */
    @Test(timeout = 60000)
    public void helpScrollsToItsEndAboutShowsItsTextAndBothGoBack() throws Exception {
        IsoRace.cfg_lang = 0;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, DOWN, DOWN, FIRE);
        assertEquals(3, state(menu));
        int last = -1;
        // DOWN is pressed until scrollLine stops changing, which marks the end of the help text.
        while (((Byte) field(menu, "scrollLine")).intValue() != last) {
            last = ((Byte) field(menu, "scrollLine")).intValue();
            press(menu, DOWN);
        }
        assertTrue(last > 0);
        assertEquals(Boolean.TRUE, field(menu, "textEnd"));
        // The 2 key scrolls back up one line.
        press(menu, '2');
        assertEquals(last - 1, ((Byte) field(menu, "scrollLine")).intValue());
        press(menu, L_SOFT);
        assertEquals(1, state(menu));

        press(menu, DOWN, DOWN, DOWN, FIRE);
        assertEquals(6, state(menu));
        Vector lines = (Vector) field(menu, "lines");
        assertEquals("RACING GAME", lines.elementAt(0).toString());
        assertEquals("WITH A 240 X 320 SCREEN.", lines.lastElement().toString());
        press(menu, STAR);
        assertEquals(1, state(menu));

        // The help text is replaced by two 40-letter words joined by a caret; every wrapped line
        // must fit in 205 pixels, and the lines joined without spaces must equal the input minus
        // the caret.
        String word = new String(new char[40]).replace('\0', 'W');
        Field texts = IsoRace.class.getDeclaredField("texts");
        texts.setAccessible(true);
        ((Hashtable) texts.get(null)).put("help_text", "A " + word + " B^" + word);
        press(menu, UP, UP, UP, FIRE);
        assertEquals(3, state(menu));
        StringBuilder all = new StringBuilder();
        for (Object line : (Vector) field(menu, "lines")) {
            assertTrue(line + " is too wide", line.toString().trim().length() * Fonts.altSelected.charWidth('W') <= 205);
            all.append(line.toString().replace(" ", ""));
        }
        assertEquals("A" + word + "B" + word, all.toString());
    }

    @Test
    public void languageLoadsEachBundleAndComesBackAfterRestart() throws Exception {
        IsoRace.cfg_lang = 0;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, DOWN, DOWN, DOWN, FIRE);
        assertEquals(4, state(menu));
        String[] newGame = {"NEW GAME", "NOWA GRA", "NUOVA PARTITA", "NUEVA PARTIDA", "NOUVEAU JEU"};
        // For each language, FIRE loads its bundle and the main menu's new-game label must change
        // to that language; then DOWN moves on.
        for (int lang = 0; lang < 5; lang++) {
            press(menu, FIRE);
            assertEquals(lang, IsoRace.cfg_lang);
            assertEquals(newGame[lang], ((String[]) field(menu, "menuItems"))[1]);
            press(menu, DOWN);
        }
        // French was loaded last, so the back label is French.
        assertEquals("RETOUR", IsoRace.getString("m_back"));
        // The loop's last DOWN wrapped to the first language, so two UPs reach index 3, Spanish,
        // which the restart below must bring back.
        press(menu, UP, UP, FIRE, L_SOFT);
        assertEquals(1, state(menu));

        game.destroyApp(true);
        IsoRace.cfg_lang = 0;
        menu = restart();
        assertEquals(3, IsoRace.cfg_lang);
        assertEquals("NUEVA PARTIDA", ((String[]) field(menu, "menuItems"))[1]);
    }

    @Test
    public void scoresShowTheTenEntryTable() throws Exception {
        clearTable();
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(5, state(menu));
        int[] before = frame(menu);
        // Changing only the tenth name may alter pixels in rows 131 to 159 alone, where that entry
        // is drawn; row 100 must stay the same.
        IsoRace.cfg_nicks[9] = "ZED";
        int[] after = frame(menu);
        assertEquals(before[100 * 240], after[100 * 240]);
        int changed = 0;
        for (int i = 0; i < before.length; i++) {
            if (before[i] != after[i]) {
                changed++;
                int y = i / 240;
                assertTrue("row " + y, y > 130 && y < 160);
            }
        }
        assertTrue(changed > 0);
        press(menu, STAR);
        assertEquals(1, state(menu));
    }

    @Test
    public void newGamePicksModeCarAndTrackAndBackKeysStepBack() throws Exception {
        IsoRace.cfg_lang = 0;
        IsoRace.cfg_game_mode = 0;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, FIRE);
        assertEquals(7, state(menu));
        press(menu, FIRE);
        assertEquals(9, state(menu));
        // From car 0, RIGHT goes to 1, LEFT back to 0, and the second LEFT wraps to car 3 of the
        // four.
        press(menu, RIGHT, LEFT, LEFT);
        assertEquals(3, option(menu));
        int[] rgb = frame(menu);
        int bar = rgb[160 * 240 + 90];
        // The stat bars start at x 90. For car 3 the speed bar at row 160 is 90 − 60 = 30 px long,
        // the boost bar at row 176 is 10 × 4 = 40 px, and the handling bar at row 192 is (95 − 87)
        // × 10 = 80 px.
        int speed = MathUtil.toInt(GameData.speeds[3]) - 60;
        assertEquals(bar, rgb[160 * 240 + 90 + speed - 1]);
        assertNotEquals(bar, rgb[160 * 240 + 90 + speed]);
        assertEquals(bar, rgb[176 * 240 + 90 + GameData.boosts[3] * 4 - 1]);
        assertNotEquals(bar, rgb[176 * 240 + 90 + GameData.boosts[3] * 4]);
        assertNotEquals(bar, rgb[192 * 240 + 90 + (95 - GameData.handling[3]) * 10]);
        press(menu, STAR);
        assertEquals(7, state(menu));

        press(menu, FIRE, FIRE);
        assertEquals(8, state(menu));
        int[] first = frame(menu);
        // RIGHT steps through the three tracks and wraps to track 0, and LEFT from 0 wraps to the
        // last one.
        for (int track = 1; track <= GameData.tracks.length; track++) {
            press(menu, RIGHT);
            assertEquals(track % GameData.tracks.length, option(menu));
        }
        assertEquals(0, option(menu));
        press(menu, LEFT);
        assertEquals(GameData.tracks.length - 1, option(menu));
        // Choosing a track loads its tiles into trackData, and the preview drawn from them differs
        // from track 0's.
        assertEquals(GameData.loadTrack(GameData.tracks.length - 1)[5][9], ((int[][]) field(menu, "trackData"))[5][9]);
        assertFalse(java.util.Arrays.equals(first, frame(menu)));
        // Each left soft key steps back one screen: track picker, then game-mode menu, then main
        // menu.
        press(menu, L_SOFT);
        assertEquals(7, state(menu));
        press(menu, L_SOFT);
        assertEquals(1, state(menu));
    }

    @Test
    public void quitAsksThenGoesBackOrSavesAndCloses() throws Exception {
        RaceMenu menu = startFresh();
        mainMenu(menu);
        // UP from entry 1 wraps to the exit entry, which opens the confirmation state 10, and STAR
        // leaves it.
        press(menu, UP, FIRE);
        assertEquals(10, state(menu));
        press(menu, STAR);
        assertEquals(1, state(menu));
        press(menu, FIRE, FIRE);
        assertEquals(10, state(menu));
        // Confirming with # ends the MIDlet, clears the menu's thread field and leaves one saved
        // record in the config store.
        press(menu, POUND);
        assertNotEquals(game, MIDletBridge.getCurrentMIDlet());
        assertNull(field(menu, "thread"));
        RecordStore store = RecordStore.openRecordStore("config", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
