package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box on the game screen: wrapped text shown a page at a time, with a row of sprite
 * frames or an image above it, and a portrait beside the box.
 */
public class MessageBox {

    protected GameScreen2 screen;
    public boolean visible;
    /** The box's own sheet: its icons and the portrait's animations. */
    public SpriteSet icon;
    public SpriteSet[] items;
    public int[] itemCounts;
    protected Image image;
    protected int[] imageX;
    protected int[] imageY;
    protected int left;
    protected int top;
    protected int width;
    protected int height;
    protected int margin = 3;
    protected boolean showIcons;
    protected int iconType;
    protected SpriteAnimator scrollArrow;
    protected SpriteAnimator scrollBar;
    private char[][] lines;
    private int lineIndex;
    private int pageLines;
    private int align;
    private int textTop;

    public MessageBox(GameScreen2 screen) {
        this.screen = screen;
    }

    /**
     * Loads the box's sheet, /dlg.png with its .dat and .ani, and the portrait that plays it.
     */
    public void init() {
        icon = new SpriteSet(screen);
        icon.load("/dlg.png", "/dlg.dat", "/dlg.ani");
        scrollArrow = new SpriteAnimator(icon);
    }

    /**
     * Opens the box at (x, y), w wide and at most h high, on the first page of text, whose "$n"
     * marks take args[n].
     * Lines are drawn with the horizontal anchor align. A row itemHeight high is kept above the
     * text for the items or the image, which are placed by itemAlign.
     */
    public void layoutText(char[] text, char[][] args, int x, int y, int w, int h, int align,
            int itemWidth, int itemHeight, int itemAlign) {
        this.left = x;
        this.top = y;
        this.width = w;
        this.height = h;
        this.align = align;
        this.textTop = y + margin + (itemHeight > 0 ? itemHeight + margin : 0);
        TextRenderer font = screen.getFont();
        this.lines = text == null ? null : GameScreen2.layoutLine(font, text, w - (margin << 1), args);
        this.pageLines = (y + h - margin - textTop + 3) / (font.height + 3);
        if (this.pageLines < 1) {
            this.pageLines = 1;
        }
        this.lineIndex = 0;
        // The box shrinks to its first page when that needs less than h.
        int shown = lines == null ? 0 : Math.min(pageLines, lines.length);
        this.height = Math.min(h, textTop - y + shown * (font.height + 3) - 3 + margin);
        if (itemHeight == 0) {
            this.items = null;
            this.image = null;
        }
        this.visible = true;
    }

    /**
     * Opens the box with text alone.
     */
    public void showText(char[] text, char[][] args, int x, int y, int w, int h, int align) {
        layoutText(text, args, x, y, w, h, align, 0, 0, 0);
    }

    /**
     * Places the frames of the items in one row above the text, spread evenly across the box, or
     * from its left (align bit 4) or right (bit 8) edge.
     */
    public void layoutItems(SpriteSet[] items, int[] frames, int align) {
        this.items = items;
        this.itemCounts = frames;
        this.image = null;
        int total = 0;
        int rowHeight = 0;
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                total += items[i].getWidth(frames[i]);
                rowHeight = Math.max(rowHeight, items[i].getHeight(frames[i]));
            }
        }
        int inner = width - (margin << 1);
        int gap = 0;
        int x = left + margin;
        if ((align & 8) != 0) {
            x = left + width - margin - total;
        } else if ((align & 4) == 0) {
            gap = (inner - total) / (items.length + 1);
            x += gap;
        }
        imageX = new int[items.length];
        imageY = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) {
                int w = items[i].getWidth(frames[i]);
                int h = items[i].getHeight(frames[i]);
                imageX[i] = x - items[i].getFrameX(0, frames[i], false);
                imageY[i] = top + margin + (rowHeight - h >> 1) - items[i].getFrameY(0, frames[i]);
                x += w + gap;
            }
        }
    }

    /**
     * Draws the box, its page of text, and the image or the items.
     */
    protected void paintFrame(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(left, top, width, height);
        g.setColor(0);
        g.drawRect(left, top, width - 1, height - 1);
        if (lines != null) {
            TextRenderer font = screen.getFont();
            int x = left + margin;
            if ((align & Graphics.HCENTER) != 0) {
                x = left + width / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                x = left + width - margin;
            }
            int y = textTop;
            for (int i = lineIndex; i < lines.length && i < lineIndex + pageLines; i++) {
                font.drawChars(g, lines[i], 0, lines[i].length, x, y, align | Graphics.TOP);
                y += font.height + 3;
            }
        }
        if (image != null) {
            g.drawImage(image, imageX[0], imageY[0], Graphics.TOP | Graphics.LEFT);
        } else if (items != null && imageX != null) {
            for (int i = 0; i < items.length && i < imageX.length; i++) {
                if (items[i] != null) {
                    items[i].paintFrame(g, itemCounts[i], imageX[i], imageY[i], false);
                }
            }
        }
    }

    /**
     * Draws the box when it is open; returns whether it did.
     */
    public boolean paint(Graphics g, int mode) {
        if (visible) {
            paintFrame(g);
        }
        return visible;
    }

    /**
     * Runs the box for a frame; returns true while it holds the screen. This box alone never
     * does.
     */
    public boolean update() {
        return false;
    }

    /** Moves the portrait's animations on. */
    public void tick() {
        if (scrollArrow != null) {
            scrollArrow.update(false);
        }
        if (scrollBar != null) {
            scrollBar.update(false);
        }
    }

    /**
     * Turns to the next page. Returns true when the text had no more pages, and the box closes.
     */
    public boolean nextPage() {
        if (lines != null) {
            lineIndex += pageLines;
            if (lineIndex < lines.length) {
                return false;
            }
        }
        visible = false;
        return true;
    }

    /** True while pages of the text remain after this one. */
    public boolean hasNext() {
        return lines != null && lineIndex + pageLines < lines.length;
    }

    /** Shows the box's icon of the given type beside it (16 and 32 have one). */
    public void setDelay(int type) {
        iconType = type;
        showIcons = true;
    }

    /** The portrait takes the named expression; the status is the level's result, not shown. */
    public void setPosition(String face, int status) {
        if (scrollArrow != null) {
            scrollArrow.setAnimation(face);
        }
    }

    public void close() {
        visible = false;
    }
}
