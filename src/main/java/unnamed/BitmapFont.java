package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text drawn from a glyph sheet.
 * <p>
 * The sheet is one row of equally wide cells, one cell a character in the order of the
 * character string given to the constructor. A character that the sheet doesn't hold, a space
 * for example, is left blank but still takes its cell's width.
 */
public final class BitmapFont {

    /** Height of a line of text in pixels: the height of the sheet. */
    public int lineHeight;
    /** Image holding the glyphs side by side. */
    private Image sheet;
    /** Characters of the sheet, in cell order. */
    private String chars;
    /** Width of one glyph cell in pixels. */
    private int cellWidth;

    /**
     * Creates a font from a glyph sheet.
     *
     * @param sheet image holding one cell per character of {@code chars}.
     * @param chars characters of the sheet, in cell order.
     */
    public BitmapFont(Image sheet, String chars) {
        this.sheet = sheet;
        this.chars = chars;
        // Integer division: a 690 px sheet with 69 characters gives 10 px cells, and any leftover
        // width is unused. An empty character string divides by zero.
        cellWidth = sheet.getWidth() / chars.length();
        lineHeight = sheet.getHeight();
    }

    /**
     * Returns the width that a character takes.
     *
     * @param c character.
     * @return its width in pixels.
     */
    public int charWidth(char c) {
        // Every character takes the same width, a space included, so c isn't read.
        return cellWidth;
    }

    /**
     * Draws a line of text.
     *
     * @param g      graphics context.
     * @param text   characters to draw.
     * @param x      anchor x.
     * @param y      anchor y.
     * @param anchor {@link Graphics#LEFT}, {@link Graphics#RIGHT} or {@link Graphics#HCENTER},
     *               combined with {@link Graphics#TOP}, {@link Graphics#BOTTOM} or
     *               {@link Graphics#VCENTER}; 0 is the top left.
     */
    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        int textWidth = 0;
        for (int i = 0; i < text.length; i++) {
            textWidth += charWidth(text[i]);
        }
        // HCENTER is tested before RIGHT. LEFT or 0 leaves x as it is. For a 50 px text, HCENTER
        // moves x left by 25.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < text.length; i++) {
            // A character missing from the sheet (-1) draws nothing but still moves x one cell on.
            int cell = chars.indexOf(text[i]);
            if (cell >= 0) {
                g.drawRegion(sheet, cell * cellWidth, 0, cellWidth, lineHeight, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
            }
            x += charWidth(text[i]);
        }
    }
}
