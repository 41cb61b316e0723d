package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.ScoreRecord;

/**
 * Stand-in for the race, whose driving is not part of this source.
 * <p>
 * Shows the track and the chosen car. Each FIRE (or 5) scores one point; the right soft key (or
 * #) finishes the race and hands back to {@link IsoRace#endRace()}.
 */
public final class RaceScreen extends Canvas {

    /** Game to hand back to when the race is over. */
    private IsoRace race;
    /** Track the race is run on. */
    private int track;

    /**
     * Creates the race screen.
     *
     * @param race  game to hand back to.
     * @param track track the race is run on.
     */
    RaceScreen(IsoRace race, int track) {
        this.race = race;
        this.track = track;
        setFullScreenMode(true);
    }

    /**
     * Draws the track number, the car and the score.
     *
     * @param g graphics context.
     */
    protected void paint(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 255, 255);
        g.drawString("TRACK " + (track + 1), 10, 10, Graphics.LEFT | Graphics.TOP);
        g.drawString("CAR " + (IsoRace.selectedCar + 1), 10, 30, Graphics.LEFT | Graphics.TOP);
        g.drawString("SCORE " + ScoreRecord.score, 10, 50, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Scores a point on FIRE or 5, and ends the race on the right soft key or #.
     *
     * @param keyCode raw key code.
     */
    protected void keyPressed(int keyCode) {
        if (keyCode == IsoRace.R_FUNCTION || keyCode == KEY_POUND) {
            race.endRace();
        } else if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            ScoreRecord.score++;
            repaint();
        }
    }
}
