package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ScoreRecord;

/**
 * Races started from the menu through the stand-in race screen, and what follows them.
 */
public class RaceTest extends Phone {

    @Test
    public void singleRaceEndsInATableEntryThatOutlivesARestart() throws Exception {
        clearTable();
        IsoRace.cfg_game_mode = 0;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        // This key sequence has to leave the race on track 1 with car 1, as the next two asserts
        // check.
        press(menu, FIRE, FIRE, RIGHT, FIRE, RIGHT, FIRE);
        RaceScreen race = nextRace(null);
        assertEquals(1, field(race, "track"));
        assertEquals(1, IsoRace.selectedCar);
        // FIRE, 5 and FIRE each add one point in RaceScreen, which gives the expected 3.
        press(race, FIRE, '5', FIRE);
        assertEquals(3, ScoreRecord.score);
        // R_SOFT calls endRace, which returns control to game.menu in state 12.
        press(race, R_SOFT);

        menu = game.menu;
        assertEquals(12, state(menu));
        // These presses must spell BO; R_SOFT stores it with score 3 in row 0 and goes back to
        // state 1.
        press(menu, '2', '2', '6', '6', '6', R_SOFT);
        assertEquals(1, state(menu));
        assertEquals("BO", IsoRace.cfg_nicks[0]);
        assertEquals(3, IsoRace.cfg_scores[0]);
        assertEquals("---", IsoRace.cfg_nicks[1]);

        game.destroyApp(true);
        // The table is wiped after destroyApp, so the values asserted next can only come from the
        // record store read on restart.
        clearTable();
        restart();
        assertEquals("BO", IsoRace.cfg_nicks[0]);
        assertEquals(3, IsoRace.cfg_scores[0]);
    }

    @Test
    public void championshipOffersContinueWhichRunsTheNextTrackWithTheScoreSoFar() throws Exception {
        clearTable();
        IsoRace.cfg_kontynuacja = false;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, FIRE, DOWN, FIRE, FIRE);
        RaceScreen race = nextRace(null);
        assertEquals(0, field(race, "track"));
        press(race, FIRE, FIRE, R_SOFT);
        menu = game.menu;
        assertEquals(1, state(menu));
        assertTrue(IsoRace.cfg_kontynuacja);
        assertEquals(0, selected(menu));

        // These statics are reset so the continued race can only get track 1 and score 2 from
        // saved data.
        game.destroyApp(true);
        IsoRace.cfg_kontynuacja = false;
        IsoRace.championshipTrack = 0;
        ScoreRecord.score = 0;
        menu = restart();
        mainMenu(menu);
        assertEquals(0, selected(menu));
        press(menu, FIRE);
        race = nextRace(race);
        assertEquals(1, field(race, "track"));
        assertEquals(2, ScoreRecord.score);

        press(race, FIRE, R_SOFT);
        press(game.menu, FIRE);
        race = nextRace(race);
        assertEquals(2, field(race, "track"));
        // Ending the last track clears the continue flag and goes to state 12 with the total of 3.
        press(race, R_SOFT);
        assertFalse(IsoRace.cfg_kontynuacja);
        assertEquals(12, state(game.menu));
        assertEquals(3, ScoreRecord.score);
    }

    @Test
    public void blankNameIsNotStored() throws Exception {
        clearTable();
        IsoRace.cfg_game_mode = 0;
        RaceMenu menu = startFresh();
        mainMenu(menu);
        press(menu, FIRE, FIRE, FIRE, FIRE);
        RaceScreen race = nextRace(null);
        // POUND ends the race just as R_SOFT does.
        press(race, FIRE, POUND);
        menu = game.menu;
        // The name is left blank when R_SOFT confirms, so state stays 12 and row 0 keeps its empty
        // entry.
        press(menu, '4', L_SOFT, L_SOFT, R_SOFT);
        assertEquals(12, state(menu));
        assertEquals("---", IsoRace.cfg_nicks[0]);
        assertEquals(0, IsoRace.cfg_scores[0]);
    }

    @Test
    public void newEntryTakesItsPlaceByScoreAndPushesOutTheLast() {
        // The scores run 100, 90 … 10, so 75 falls between 80 and 70 and takes index 3. P3 to P8
        // each move down one place and P9 drops out.
        for (int i = 0; i < 10; i++) {
            IsoRace.cfg_nicks[i] = "P" + i;
            IsoRace.cfg_scores[i] = 100 - 10 * i;
        }
        new IsoRace().putHighScore("NEW", 75);
        assertEquals("P2", IsoRace.cfg_nicks[2]);
        assertEquals("NEW", IsoRace.cfg_nicks[3]);
        assertEquals(75, IsoRace.cfg_scores[3]);
        assertEquals("P3", IsoRace.cfg_nicks[4]);
        assertEquals("P8", IsoRace.cfg_nicks[9]);
    }
}
