package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game on MicroEmulator's phone, without a window, and drives its screens.
 */
abstract class Phone {

    /**
     * STAR and POUND equal MIDP's Canvas.KEY_STAR and KEY_POUND, the characters '*' and '#'. The
     * negative codes are device-specific, not MIDP constants.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int L_SOFT = -6, R_SOFT = -7, STAR = 42, POUND = 35;

    /** The running MIDlet. */
    static IsoRace game;

    /** Fills the high-score table with empty entries. */
    static void clearTable() {
        // The table has ten slots. A "---" entry with score 0 counts as empty, as the blank-name
        // test expects.
        for (int i = 0; i < 10; i++) {
            IsoRace.cfg_nicks[i] = "---";
            IsoRace.cfg_scores[i] = 0;
        }
    }

    /** Closes the running game, forgets what it saved and starts it again from the splash. */
    static RaceMenu startFresh() throws Exception {
        // The game is destroyed before its store is deleted, so nothing it saves on the way out
        // survives. In MIDP, deleteRecordStore throws if no "config" store exists or it is still
        // open.
        if (game != null) {
            game.destroyApp(true);
            RecordStore.deleteRecordStore("config");
        }
        return restart();
    }

    /** Starts the game again, as the phone does, reading what the last one saved. */
    static RaceMenu restart() throws Exception {
        if (game == null) {
            // The 240x320 device size matches the image that frame paints into. The emulator boots
            // only once; later starts reuse it.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "game.IsoRace"});
            game = (IsoRace) MIDletBridge.getCurrentMIDlet();
        } else {
            // The new instance is made current before startApp runs, so the emulator treats it,
            // not the destroyed one, as the running MIDlet.
            game = new IsoRace();
            MIDletBridge.setCurrentMIDlet(game);
            game.startApp();
        }
        return game.menu;
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Waits for the phone to show a race screen other than the one given. */
    static RaceScreen nextRace(RaceScreen previous) throws Exception {
        long start = System.currentTimeMillis();
        // Checking identity skips the race that just ended while it is still on screen.
        while (!(current() instanceof RaceScreen) || current() == previous) {
            if (System.currentTimeMillis() - start > 3000) {
                throw new AssertionError("no race shown: " + current());
            }
            Thread.sleep(10);
        }
        return (RaceScreen) current();
    }

    /** Waits for the splash to give way to the main menu; returns how long that took. */
    static long mainMenu(RaceMenu menu) throws Exception {
        long start = System.currentTimeMillis();
        // State 1 is the main menu. On a timeout this returns about 6000 rather than throwing, so
        // callers must check.
        while (state(menu) != 1 && System.currentTimeMillis() - start < 6000) {
            Thread.sleep(20);
        }
        return System.currentTimeMillis() - start;
    }

    /** Presses keys one by one, with a frame painted before and after each. */
    static void press(Displayable screen, int... keys) throws Exception {
        for (int key : keys) {
            // Keys go straight to keyPressed on the calling thread, not through the emulator's
            // event queue.
            frame(screen);
            if (screen instanceof RaceMenu) {
                ((RaceMenu) screen).keyPressed(key);
            } else {
                ((RaceScreen) screen).keyPressed(key);
            }
        }
        frame(screen);
    }

    /** Paints a frame of a screen and returns its pixels. */
    static int[] frame(Displayable screen) {
        Image img = Image.createImage(240, 320);
        if (screen instanceof RaceMenu) {
            ((RaceMenu) screen).paint(img.getGraphics());
        } else {
            ((RaceScreen) screen).paint(img.getGraphics());
        }
        // The pixels are row-major with scanlength 240, so (x, y) sits at y*240+x, 76800 ints in
        // all.
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    static Object field(Object owner, String name) throws Exception {
        // This finds only fields declared on the runtime class itself, not inherited ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int state(RaceMenu menu) throws Exception {
        // The menu fields are bytes; any other type fails this cast.
        return ((Byte) field(menu, "state")).intValue();
    }

    static int selected(RaceMenu menu) throws Exception {
        return ((Byte) field(menu, "selected")).intValue();
    }

    static int option(RaceMenu menu) throws Exception {
        return ((Byte) field(menu, "option")).intValue();
    }
}
