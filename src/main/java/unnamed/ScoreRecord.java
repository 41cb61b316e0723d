package unnamed;

/**
 * Score of the game being played.
 */
public final class ScoreRecord {

    /** Points scored so far in the current race or championship. */
    public static int score = 0;
}
