/*
 * Queues up to five pages of text and shows them one at a time as a block laid out by the
 * inherited drawBlock, optionally with an image or a row of glyphs taken from other LevelScreen
 * objects. enqueue fills the slot at writeIndex. advance is called repeatedly: it starts the queue
 * when pages are waiting and steps the text on key code 21. It also lays out each next page
 * through layoutCurrent, which consumes the slot at readIndex. While the queue runs, sound is off
 * and the canvas soft labels are replaced, then restored when it drains.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageQueue extends LevelScreen {
    // ring buffer of five pending pages
    private int readIndex;
    private int writeIndex;
    /**
     * Parallel per-slot arrays: -1 in ids means the page has no label, and a null image together
     * with null items gives a plain text page.
     */
    private int[] ids = new int[5];
    private char[][][] texts = new char[5][][];
    private Image[] images = new Image[5];
    private LevelScreen[][] items = new LevelScreen[5][];
    private int[][] itemIndices = new int[5][];
    /**
     * True from the first layoutCurrent until advance finds the queue drained; while true, advance
     * always returns true.
     */
    private boolean active;
    /**
     * Soft labels saved when the queue starts, so they can be put back once it drains.
     */
    protected char[] pendingTitle;
    protected char[] pendingHint;

    public PageQueue(TextEntryCanvas canvas) {
        super(canvas);
    }

    /**
     * Draws the page shifted down by offset pixels and then undoes the translation, leaving the
     * caller's Graphics origin unchanged; returns false without drawing when the page is hidden.
     */
    public final boolean paintAt(Graphics g, int offset) {
        if (visible) {
            if (offset != 0) g.translate(0, offset);
            this.paint(g);
            if (offset != 0) g.translate(0, -offset);
            return true;
        }
        return false;
    }

    /**
     * Stores a text id, resolved later through GameCanvas2.getText, and the text lines in the
     * write slot, then wraps the index after slot 4; the other slot arrays are not touched here.
     */
    public final void enqueue(int text, char[][] title) {
        this.ids[this.writeIndex] = text;
        this.texts[this.writeIndex] = title;
        if (this.writeIndex == 4) {
            this.writeIndex = 0;
        } else {
            this.writeIndex++;
        }
    }

    /**
     * Empties every slot, rewinds both indices, re-enables sound and deactivates, dropping any
     * queued pages.
     */
    public final void reset() {
        for (int i = 0; i < 5; i++) {
            this.ids[i] = -1;
            this.texts[i] = null;
            this.images[i] = null;
            this.items[i] = null;
            this.itemIndices[i] = null;
        }
        this.writeIndex = 0;
        this.readIndex = 0;
        GameCanvas2.setSoundEnabled(true);
        active = false;
    }

    /**
     * Returns true while a page is showing or has just been started, and false only when inactive
     * with an empty queue.
     */
    public final boolean advance() {
        if (this.active) {
            // Without key code 21 held, an active queue only returns true.
            if (this.canvas.isKeyDown(21)) {
                boolean advanced = false;
                if (text != null) {
                    // Text is revealed charStep characters per press; once charIndex reaches the
                    // text length, the current part is finished and nextPart moves on.
                    this.charIndex += this.charStep;
                    if (this.charIndex >= this.text.length) {
                        nextPart();
                        advanced = true;
                    }
                } else {
                    nextPart();
                    advanced = true;
                }
                if (advanced) {
                    // layoutCurrent has already moved readIndex past the shown page, so equality
                    // here means nothing else is queued: sound, state and the saved soft labels
                    // are restored.
                    if (this.readIndex == this.writeIndex) {
                        GameCanvas2.setSoundEnabled(true);
                        active = false;
                        this.canvas.leftSoftLabel = pendingTitle;
                        this.canvas.rightSoftLabel = pendingHint;
                        return true;
                    }
                    // Otherwise the next queued page is laid out, and the left soft label shows
                    // the canvas hint if there is one, else its label.
                    this.layoutCurrent();
                    if (this.hasHint()) {
                        this.canvas.leftSoftLabel = this.canvas.getHint();
                        return true;
                    }
                    this.canvas.leftSoftLabel = this.canvas.getLabel();
                } else {
                    if (this.hasHint()) {
                        this.canvas.leftSoftLabel = this.canvas.getHint();
                        return true;
                    }
                }
            }
            return true;
        } else {
            // Starting: sound is muted and the soft labels are saved before the first page
            // replaces them.
            if (this.readIndex != this.writeIndex) {
                GameCanvas2.setSoundEnabled(false);
                pendingTitle = this.canvas.leftSoftLabel;
                pendingHint = this.canvas.rightSoftLabel;
                this.layoutCurrent();
                if (this.hasHint()) {
                    this.canvas.leftSoftLabel = this.canvas.getHint();
                    return true;
                }
                this.canvas.leftSoftLabel = this.canvas.getLabel();
                return true;
            }
        }
        return false;
    }

    // lays out the page at readIndex, then frees its slot and advances the queue
    private void layoutCurrent() {
        // A slot id of -1 leaves the block without a label.
        char[] label = null;
        if (this.ids[this.readIndex] != -1) {
            label = GameCanvas2.getText(this.ids[this.readIndex]);
        }
        if (this.images[this.readIndex] == null) {
            if (this.items[this.readIndex] != null) {
                char[][] t = this.texts[this.readIndex];
                int w = this.canvas.canvasWidth - 6;
                int h = this.canvas.canvasHeight / 2;
                LevelScreen[] screens = this.items[this.readIndex];
                // Widths are summed and the tallest glyph of the non-null screens is taken, so
                // drawBlock reserves room for the glyph row.
                int totalWidth = 0;
                int[] rawIndices = this.itemIndices[this.readIndex];
                int maxHeight = 0;
                for (int i = 0; i < screens.length; i++) {
                    if (screens[i] != null) {
                        totalWidth += screens[i].glyphWidth;
                        if (screens[i].glyphHeight > maxHeight) {
                            maxHeight = screens[i].glyphHeight;
                        }
                    }
                }
                this.subItems = screens;
                this.subIndices = rawIndices;
                super.drawBlock(label, t, 3, 1, w, h, 1, totalWidth, maxHeight, 2);
                int glifcnt = screens.length;
                int space = 0;
                this.xs = new int[glifcnt];
                this.ys = new int[glifcnt];
                for (int i = 0; i < glifcnt; i++) {
                    if (screens[i] != null) {
                        space += screens[i].charWidth(rawIndices[i]);
                    }
                }
                // alignment evaluates to 0 (2 & 0xd), so the glyphs are spread evenly: lspace is
                // the inner width left over, divided among glifcnt + 1 gaps, and space becomes the
                // full inner width. For areaWidth 120, inset 4, glyph widths summing to 40 and
                // three glyphs, lspace is (120 - 8 - 40) / 4 = 18, space is 112, and hstart is
                // originX + 60 - 56 + 18 = originX + 22.
                int lspace = 0;
                int alignment = 2 & 0xd;
                if (alignment == 0) {
                    lspace = (areaWidth - (inset << 1) - space) / (glifcnt + 1);
                    space = areaWidth - (inset << 1);
                }
                int hstart;
                if (alignment == 0) {
                    if (alignment == 0) {
                        hstart = originX + areaWidth / 2 - space / 2 + lspace;
                    } else {
                        hstart = originX + areaWidth - inset - space;
                    }
                } else {
                    hstart = originX + inset;
                }
                int offset = 0;
                for (int i = 0; i < glifcnt; i++) {
                    // Indices at or above firstIndex name a composition of several parts; it is
                    // placed by its leftmost and topmost parts, so its drawn box rather than its
                    // origin sits at the slot.
                    if (rawIndices[i] >= screens[i].firstIndex) {
                        LevelScreen screen = screens[i];
                        int rawIndex = rawIndices[i];
                        byte[] parts;
                        if (rawIndex >= screen.firstIndex && rawIndex < screen.firstIndex + screen.compositionCount) {
                            parts = screen.compositions[rawIndex - screen.firstIndex];
                        } else {
                            parts = null;
                        }
                        int partWidth = screens[i].charWidth(rawIndices[i]);
                        byte leftmost = -1;
                        for (int j = 0; j < parts.length; j++) {
                            if (leftmost == -1 || screens[i].xOffsets[parts[j]] < screens[i].xOffsets[leftmost]) {
                                leftmost = parts[j];
                            }
                        }
                        // The padding subtracted here is added back on the next line, so x ends at
                        // hstart + offset minus the leftmost part's xOffset.
                        xs[i] = hstart + offset - (screens[i].xOffsets[leftmost] + screens[i].padding);
                        xs[i] += screens[i].padding;
                        int partHeight = screens[i].charHeight(rawIndices[i]);
                        byte topmost = -1;
                        // offset moves on to the next slot by this item's width plus the even gap.
                        offset += partWidth + lspace;
                        for (int j = 0; j < parts.length; j++) {
                            if (topmost == -1 || screens[i].yOffsets[parts[j]] < screens[i].yOffsets[topmost]) {
                                topmost = parts[j];
                            }
                        }
                        // With alignment 0 only the centring line takes effect, so after margin is
                        // added back y is originY + areaHeight/2 - partHeight/2 minus the topmost
                        // part's yOffset.
                        int top = screens[i].yOffsets[topmost] + screens[i].margin;
                        if (alignment != 0) ys[i] = originY + inset - top;
                        if (alignment != 0) ys[i] = originY + areaHeight - inset - partHeight - top;
                        else ys[i] = originY + (areaHeight >> 1) - (partHeight >> 1) - top;
                        ys[i] += screens[i].margin;
                    } else {
                        // Below firstIndex the index is a single glyph, placed the same way from
                        // its own advance, xOffset, size and yOffset.
                        int rawIndex = rawIndices[i];
                        int totalwidth = screens[i].advances[rawIndex] + lspace;
                        xs[i] = hstart + offset - (screens[i].xOffsets[rawIndex] + screens[i].padding);
                        xs[i] += screens[i].padding;
                        short rglyphHeight = screens[i].sizes[rawIndex];
                        offset += totalwidth;
                        int top = screens[i].yOffsets[rawIndex] + screens[i].margin;
                        if (alignment != 0) ys[i] = originY + inset - top;
                        if (alignment != 0) ys[i] = originY + areaHeight - inset - rglyphHeight - top;
                        else ys[i] = originY + (areaHeight >> 1) - (rglyphHeight >> 1) - top;
                        ys[i] += screens[i].margin;
                    }
                }
            } else {
                // Plain text page: the same block area as the other cases, with no extra content
                // size reserved.
                super.drawBlock(label, this.texts[this.readIndex], 3, 1, this.canvas.canvasWidth - 6, this.canvas.canvasHeight / 2, 1);
            }
        } else {
            // Image page: drawBlock reserves the image's size, and the image is then centred
            // because alignment is 3 & 4, which is 0.
            int i0Height = 0;
            char[][] t = this.texts[this.readIndex];
            int w = this.canvas.canvasWidth - 6;
            int h = this.canvas.canvasHeight / 2;
            Image t0 = this.images[this.readIndex];
            int i0Width = 0;
            if (t0 != null) {
                i0Width = t0.getWidth();
                i0Height = t0.getHeight();
            }
            int alignment = 3 & 4;
            this.icon = t0;
            super.drawBlock(label, t, 3, 1, w, h, 1, i0Width, i0Height, 3);
            this.xs = new int[1];
            this.ys = new int[1];
            int ix = 0;
            int iy = 0;
            int aw = t0.getWidth();
            int ah = t0.getHeight();
            if (alignment != 0) {
                ix = this.originX + this.inset;
            }
            // For areaWidth 120, inset 4, areaHeight 100 and a 20 by 20 image, the image lands at
            // originX + 50 and originY + (100 - 8) / 2 - 10 = originY + 36.
            if (alignment == 0) {
                ix = this.originX + this.areaWidth / 2 - aw / 2;
            } else {
                ix = this.originX + this.areaWidth - this.inset - aw;
            }
            xs[0] = ix;
            if (alignment != 0) {
                iy = this.originY + this.inset;
            }
            if (alignment != 0) {
                iy = this.originY + (this.areaHeight - (this.inset << 1)) - ah;
            } else {
                iy = this.originY + (this.areaHeight - (this.inset << 1) >> 1) - (ah >> 1);
            }
            ys[0] = iy;
        }
        // The slot is freed and readIndex advances with wraparound; active is set last, so advance
        // treats the queue as running.
        this.ids[this.readIndex] = -1;
        this.texts[this.readIndex] = null;
        this.images[this.readIndex] = null;
        this.items[this.readIndex] = null;
        this.itemIndices[this.readIndex] = null;
        if (this.readIndex == 4) {
            this.readIndex = 0;
        } else {
            this.readIndex++;
        }
        this.active = true;
    }
}
