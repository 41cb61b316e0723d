package game;

import unnamed.BitmapFont;
import unnamed.ImageLoader;

/**
 * Fonts of the menu screens.
 * <p>
 * Every glyph sheet holds the characters of {@link #CHARS} in that order. The alternative pair
 * shares the sheets of the main pair, which have the same size and colours.
 */
public final class Fonts {

    /** Characters of every glyph sheet, in cell order; a space is left blank. */
    private static final String CHARS = "!#'*,-.0123456789:;?ABCDEFGHIJKLMNOPQRSTUVWXYZ¡¿ÀÇÈÉÌÍÑÓÙÚĄĆĘŁŃŚŹ";

    /** Small white text: scores, help, soft-key labels. */
    public static BitmapFont small = new BitmapFont(ImageLoader.load("/font/small.png"), CHARS);
    /** Highlighted menu entry. */
    public static BitmapFont selected = new BitmapFont(ImageLoader.load("/font/selected.png"), CHARS);
    /** Menu entry that isn't highlighted. */
    public static BitmapFont normal = new BitmapFont(ImageLoader.load("/font/normal.png"), CHARS);
    /** Highlighted entry of the alternative pair. */
    public static BitmapFont altSelected = selected;
    /** Entry of the alternative pair that isn't highlighted. */
    public static BitmapFont altNormal = normal;
    /** Screen titles, the largest font. */
    public static BitmapFont title = new BitmapFont(ImageLoader.load("/font/title.png"), CHARS);
}
