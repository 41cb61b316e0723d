package game;

/**
 * Fixed game data: languages, image paths, the cars' figures, the name-entry alphabet, the states
 * that the main-menu entries open and the tracks.
 */
public final class GameData {

    /** Language codes naming the bundles {@code /text/app_XX.txt.JUTF}, in the language menu's order. */
    public static final String[] langCodes = {"en", "pl", "it", "sp", "fr"};
    /** Background image of every menu screen but the splash. */
    public static final String backgroundPath = "/menu/background.png";
    /** Full-screen splash image. */
    public static final String splashPath = "/menu/splash.png";

    /** Top speed of each car, fixed point with 16 fractional bits. */
    public static final int[] speeds = {130 << 16, 100 << 16, 120 << 16, 90 << 16};
    /** Boost of each car, from 0 to 20. */
    public static final int[] boosts = {6, 16, 12, 10};
    /** Handling of each car, from 87 (best) to 95. */
    public static final int[] handling = {93, 89, 91, 87};

    /** Letters of the phone keys 2 to 9, cycled by multi-tap on the name-entry screen. */
    public static final String[] nameAlphabet = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

    /**
     * State each main-menu entry opens, in the menu's order: continue, new game, settings, help,
     * language, scores, about, exit.
     */
    public static final byte[] menuStates = {123, 7, 2, 3, 4, 5, 6, 10};

    /**
     * Track layouts, one string a row; each digit is a tile of {@code /track_yellow.png}: 0 grass,
     * 1 road, 2 start line, 3 sand.
     */
    public static final String[][] tracks = {
        {
            "000000000000",
            "000111111000",
            "001111111100",
            "011100001110",
            "011000000110",
            "011000000110",
            "011000000110",
            "022000000110",
            "011000000110",
            "011000000110",
            "011100001110",
            "001111111100",
            "000111111000",
            "000000000000",
        },
        {
            "000000000000",
            "011111111110",
            "011111111110",
            "011000000110",
            "011000000110",
            "022000333110",
            "011000111110",
            "011000111110",
            "011000110000",
            "011000110000",
            "011111110000",
            "011111110000",
            "000000000000",
            "000000000000",
        },
        {
            "000000000000",
            "011111000000",
            "011111100000",
            "011001110000",
            "011000111000",
            "022000011100",
            "011000001110",
            "011000000110",
            "011000000110",
            "011003300110",
            "011111111110",
            "001111111100",
            "000000000000",
            "000000000000",
        },
    };

    /**
     * Returns the layout of a track as tile numbers.
     *
     * @param n track number.
     * @return tile numbers {@code [y][x]}.
     */
    public static int[][] loadTrack(int n) {
        // n must be 0 to tracks.length - 1, or the array access throws. The array is built anew on
        // every call, so callers can change it without touching tracks.
        String[] rows = tracks[n];
        // Every row gets the width of the first row. A longer row overflows its array; a shorter
        // one leaves 0 (grass) at its end. All shown rows are 12 wide.
        int[][] tiles = new int[rows.length][rows[0].length()];
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                // A digit maps to its value, for example '3' - '0' = 3 (sand). Any other character
                // gives a number outside 0 to 9.
                tiles[y][x] = rows[y].charAt(x) - '0';
            }
        }
        return tiles;
    }
}
