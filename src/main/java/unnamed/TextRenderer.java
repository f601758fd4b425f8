package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font: the phone's small system font. Text is measured in pixels and drawn in the
 * current colour of the Graphics.
 */
public final class TextRenderer {
    /** Height of one row of text in pixels. */
    public int height;
    private final Font font;

    public TextRenderer() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        height = font.getHeight();
    }

    public final int charsWidth(char[] text, int offset, int length) {
        return font.charsWidth(text, offset, length);
    }

    /**
     * Draws with a MIDP anchor. The style bits callers add above the anchor bits (0x80, 0x100)
     * mean nothing to a system font and are left out; an anchor with only one of its two parts
     * takes LEFT or TOP for the other.
     */
    public final void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT | Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE;
        if (anchor != 0) {
            if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
                anchor |= Graphics.LEFT;
            }
            if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
                anchor |= Graphics.TOP;
            }
        }
        g.setFont(font);
        g.drawChars(text, offset, length, x, y, anchor);
    }
}
