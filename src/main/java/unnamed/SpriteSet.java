/*
 * Loads a sprite sheet image, a binary frame table and an optional animation table from resources,
 * then measures, positions and paints frames through the GameScreen2 renderer. Frame numbers below
 * frameCount name single rectangles cut from the image. Numbers from frameCount up to frameCount +
 * partCount name composites that combine several single frames. A load call must succeed before
 * any measuring or painting, since the frame arrays start null. Offsets read by loadMetadata can
 * later be moved in place by shift and centerOrigin, and every later position query and paint sees
 * the moved values. The static helpers read length-prefixed resources and can splice a replacement
 * palette into PNG bytes before decoding.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {

    /**
     * Read as unsigned bytes (0–255) by loadMetadata; the composite size methods start their
     * minimum edge at this value, and centerOrigin shifts by half of it.
     */
    public int originX = 0;
    public int originY = 0;
    public Image image = null;
    public int frameCount = 0;
    /**
     * Per single frame, its offset from the draw point and its size; shift changes the offsets in
     * place.
     */
    public short[] frameX = null;
    public short[] frameY = null;
    public short[] frameW = null;
    public short[] frameH = null;
    /**
     * Top-left of each single frame's pixels inside image, passed to the renderer as the source
     * region.
     */
    private short[] srcX = null;
    private short[] srcY = null;
    /**
     * One list of single-frame indices per composite, stored as signed bytes; composite frameNo
     * maps to row frameNo - frameCount.
     */
    public byte[][] partFrames = null;
    public int partCount = 0;
    /**
     * When false, adjustX ignores both the frame offset and anchorRight and returns the base X.
     */
    public boolean flipEnabled = true;
    /**
     * Running total of every shift applied, so the current offsets equal the loaded ones minus
     * these totals.
     */
    public int scrollX;
    public int scrollY;
    private GameScreen2 renderer;
    /**
     * Empty until loadAnimations succeeds, so find returns -1 before then.
     */
    private AnimState[] animations = new AnimState[0];

    public SpriteSet(GameScreen2 context) {
        this.scrollX = 0;
        this.scrollY = 0;
        // All painting goes through this screen's paintImageFrame.
        this.renderer = context;
    }

    /**
     * Composite width is the span from the leftmost member edge to the rightmost right edge,
     * skipping members of zero or negative width. Example: originX 16 and members at x -4 width 10
     * and x 2 width 12 give minX -4, maxX 14, width 18. Numbers at or past frameCount + partCount
     * give 0.
     */
    public final int getWidth(int frameNo) {
        if (frameNo >= 0 && frameNo < this.frameCount) {
            return this.frameW[frameNo];
        }

        if (frameNo < this.frameCount + this.partCount) {
            int minX = this.originX;
            int maxX = 0;
            int part = frameNo - this.frameCount;

            for (int j = 0; j < this.partFrames[part].length; ++j) {
                if (this.frameW[this.partFrames[part][j]] > 0) {
                    int edge;
                    if ((edge = this.frameX[this.partFrames[part][j]]) < minX) {
                        minX = edge;
                    }

                    if ((edge += this.frameW[this.partFrames[part][j]]) > maxX) {
                        maxX = edge;
                    }
                }
            }

            return maxX - minX;
        }
        return 0;
    }

    /**
     * Same as getWidth on the Y axis, with the minimum starting at originY and the maximum at 0.
     */
    public final int getHeight(int frameNo) {
        int edge;
        if (frameNo >= 0 && frameNo < this.frameCount) {
            return this.frameH[frameNo];
        } else if (frameNo < this.frameCount + this.partCount) {
            int minY = this.originY;
            int maxY = 0;
            frameNo -= this.frameCount;

            for (int j = 0; j < this.partFrames[frameNo].length; ++j) {
                if (this.frameH[this.partFrames[frameNo][j]] > 0) {
                    if ((edge = this.frameY[this.partFrames[frameNo][j]]) < minY) {
                        minY = edge;
                    }

                    if ((edge += this.frameH[this.partFrames[frameNo][j]]) > maxY) {
                        maxY = edge;
                    }
                }
            }

            return maxY - minY;
        } else {
            return 0;
        }
    }

    /**
     * The image field is assigned even when the loaded image is null or metadata parsing then
     * fails, so a failed call still replaces any earlier image.
     */
    public final boolean load(String name, String definitionPath) {
        this.image = GreenChallenge.loadImage(name);
        
        if (this.image != null) {
            return this.loadMetadata(definitionPath);
        }
        return false;
    }

    /**
     * Loads the image and frames as load(name, definitionPath) does, then the animation table.
     */
    public final boolean load(String name, String definitionPath, String animationPath) {
        // Short-circuit: the animation file is read only after the image and frame table load.
        return this.load(name, definitionPath) && this.loadAnimations(animationPath);
    }

    /**
     * The same with the image's palette replaced by the one in paletteName.
     */
    public final boolean load(String name, String definitionPath, String animationPath, String paletteName) {
        this.image = loadCombinedImage(name, paletteName);
        // Same short-circuit order; a null combined image stops before any metadata is read.
        return this.image != null && this.loadMetadata(definitionPath) && this.loadAnimations(animationPath);
    }

    /**
     * Layout: an animation count, then per animation its name (UTF), its loop count as a byte
     * (0: forever), a frame count and per frame the sheet frame and its time in ms, as shorts.
     */
    private boolean loadAnimations(String path) {
        // Stays false unless every record is read; any Throwable from opening, reading or a
        // negative count is swallowed.
        boolean flag = false;
        try {
            DataInputStream r = GreenChallenge.openResource(path);
            try {
                AnimState[] table = new AnimState[r.readShort()];
                for (int i = 0; i < table.length; ++i) {
                    String name = r.readUTF();
                    // Masked to 0–255, so a byte of -1 becomes 255 loops rather than a negative
                    // count.
                    int loops = r.readByte() & 255;
                    short[] frames = new short[r.readShort()];
                    short[] times = new short[frames.length];
                    for (int j = 0; j < frames.length; ++j) {
                        frames[j] = r.readShort();
                        times[j] = r.readShort();
                    }
                    table[i] = new AnimState(name, loops, frames, times);
                }
                // The table is built in a local array and stored only after every record is read,
                // so a truncated file leaves the previous animations in place.
                this.animations = table;
                flag = true;
            } finally {
                r.close();
            }
        } catch (Throwable ex) {
        }
        return flag;
    }

    /** The index of the named animation, or -1. */
    public final int find(String name) {
        // Linear scan returning the first match, so duplicate names resolve to the earlier entry.
        for (int i = 0; i < this.animations.length; ++i) {
            if (this.animations[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The sheet frame shown at position index of the named animation. */
    public final int findFrame(String name, int index) {
        // Expects the name to exist, since find's -1 is used directly as the index.
        return this.animations[this.find(name)].frames[index];
    }

    public final AnimState getAnimation(int index) {
        return this.animations[index];
    }

    /**
     * Layout: a frame count and one skipped short, origin X and Y as unsigned bytes, six shorts
     * per frame (x, y, width, height, source x, source y), then a composite count and, per
     * composite, a length byte and that many frame-index bytes. Fields are written as they are
     * read, so a failure partway leaves a mix of new and old values; any Throwable gives false.
     */
    public final boolean loadMetadata(String path) {
        DataInputStream r = null;
        boolean flag = false;

        try {
            r = GreenChallenge.openResource(path);
            try {
                this.frameCount = r.readShort();
                r.readShort();
                this.originX = (r.readByte() & 255);
                this.originY = (r.readByte() & 255);
                this.frameX = new short[this.frameCount];
                this.frameY = new short[this.frameCount];
                this.frameW = new short[this.frameCount];
                this.frameH = new short[this.frameCount];
                this.srcX = new short[this.frameCount];
                this.srcY = new short[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    this.frameX[i] = r.readShort();
                    this.frameY[i] = r.readShort();
                    this.frameW[i] = r.readShort();
                    this.frameH[i] = r.readShort();
                    this.srcX[i] = r.readShort();
                    this.srcY[i] = r.readShort();
                }

                this.partCount = r.readShort();
                this.partFrames = new byte[this.partCount][];
                for (int i = 0; i < this.partCount; ++i) {
                    // Unsigned, so a composite holds up to 255 members.
                    int len = (r.readByte() & 255);
                    this.partFrames[i] = new byte[len];
                    for (int j = 0; j < len; ++j) {
                        // Signed byte: a stored value above 127 comes back negative, and paintPart
                        // skips negative indices.
                        this.partFrames[i][j] = r.readByte();
                    }
                }

                flag = true;
            } finally {
                r.close();
            }

        } catch (Throwable ex) {
        }

        return flag;
    }

    /**
     * Reads a leading int size, then size + 8 further bytes; for size 100 the buffer holds 108
     * bytes, and the size itself is not kept. Any failure returns null.
     */
    public static byte[] readPackedBytes(String name) {
        byte[] buffer = null;
        DataInputStream r = null;
        try {
            r = GreenChallenge.openResource(name);
            try {
                int size = r.readInt();
                buffer = new byte[size + 8];

                for (int i = 0; i < size + 8; ++i) {
                    buffer[i] = r.readByte();
                }
            } finally {
                r.close();
            }

        } catch (Throwable ex) {
            buffer = null;
        }

        // Runs on success and failure alike, after the stream is closed.
        System.gc();
        return buffer;
    }

    /**
     * Decodes imageName with its palette replaced by paletteName's data, which is read in the same
     * size + 8 format as readPackedBytes. Any read failure leaves one array null and yields a null
     * image.
     */
    public static Image loadCombinedImage(String imageName, String paletteName) {
        byte[] imageData = null;
        byte[] paletteData = null;
        DataInputStream r = null;

        Image image;
        try {
            imageData = GreenChallenge.readAllBytes(imageName);
            try {
                r = GreenChallenge.openResource(paletteName);
                int size = r.readInt();
                paletteData = new byte[size + 8];
                for (int i = 0; i < size + 8; ++i) {
                    paletteData[i] = r.readByte();
                }
            } finally {
                r.close();
            }
        } catch (Throwable ex) {
            image = null;
        }

        if (imageData != null && paletteData != null) {
            image = createPatchedImage(imageData, paletteData);
        } else {
            image = null;
        }

        System.gc();
        return image;
    }

    /*
     * Overwrites the bytes following the PLTE chunk tag with the palette data, skipping its first four bytes.
     */
    public static Image createPatchedImage(byte[] imageData, byte[] paletteData) {
        Image image;
        try {
            if (paletteData != null) {
                int size = paletteData.length;
                
                int i1 = 0;
                // The four bytes matched are ASCII "PLTE", the PNG palette chunk type. The scan
                // has no bound, so an image without the tag runs off the array and the catch
                // returns null.
                while (imageData[i1] != 80 || imageData[i1 + 1] != 76 || imageData[i1 + 2] != 84 || imageData[i1 + 3] != 69) {
                    i1++;
                }
                
                // Writing starts just past the tag and copies length - 4 bytes. For example, a tag
                // at index 37 and a 52-byte palette overwrite indices 41 through 88 of imageData,
                // which is changed in place.
                i1 = i1 + 4;
                for (int i = 4; i < size; ++i) {
                    imageData[i1++] = paletteData[i];
                }
            }
            // A null paletteData skips patching and decodes imageData as is.
            image = Image.createImage(imageData, 0, imageData.length);
        } catch (Throwable ex) {
            image = null;
        }

        return image;
    }

    /**
     * Subtracts x and y from every frame offset, casting back to short, and adds them to scrollX
     * and scrollY; shift(-x, -y) reverses it. Does nothing before metadata is loaded.
     */
    public final void shift(int x, int y) {
        if (this.frameX != null) {
            for (int i = 0; i < this.frameX.length; ++i) {
                this.frameX[i] = (short) (this.frameX[i] - x);
                this.frameY[i] = (short) (this.frameY[i] - y);
            }
            this.scrollX += x;
            this.scrollY += y;
        }
    }

    public final void centerOrigin(int parm) {
        if (this.frameX != null) {
            int minX = 0;
            int minY = 0;
            // Each call shifts by half the origin again, so calls accumulate; originX 32 and
            // originY 20 move every offset by -16 and -10.
            this.shift(this.originX / 2, this.originY / 2);
        }
    }

    /**
     * For a composite, the smallest member X is returned, so the result is its left edge after any
     * mirroring.
     */
    public final int getFrameX(int baseX, int frameNo, boolean anchorRight) {
        int result;
        if (frameNo >= 0 && frameNo < this.frameCount) {
            return adjustX(baseX, frameNo, anchorRight);
        } else if (frameNo < this.frameCount + this.partCount) {
            int part = frameNo - this.frameCount;
            result = adjustX(baseX, (int) this.partFrames[part][0], anchorRight);
            for (int j = 1; j < this.partFrames[part].length; ++j) {
                int x = adjustX(baseX, (int) this.partFrames[part][j], anchorRight);
                if (result > x) {
                    result = x;
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Mirroring reflects the frame about baseX: with baseX 100, offset 5 and width 20, the normal
     * result is 105 and the anchorRight result is 75, the frame's left edge when flipped.
     */
    private int adjustX(int baseX, int frameNo, boolean anchorRight) {
        if (this.flipEnabled) {
            if (anchorRight) {
                int x = baseX - this.frameX[frameNo] - this.frameW[frameNo];
                return x;
            }
            int x = baseX + this.frameX[frameNo];
            return x;
        }
        return baseX;
    }

    /**
     * Y is never mirrored; a composite returns its topmost member Y.
     */
    public final int getFrameY(int baseY, int frameNo) {
        int result;
        if (frameNo >= 0 && frameNo < this.frameCount) {
            return adjustY(baseY, frameNo);
        } else if (frameNo < this.frameCount + this.partCount) {
            int part = frameNo - this.frameCount;
            result = adjustY(baseY, this.partFrames[part][0]);
            for (int j = 1; j < this.partFrames[part].length; ++j) {
                int y = adjustY(baseY, this.partFrames[part][j]);
                if (result > y) {
                    result = y;
                }
            }
            return result;
        } else {
            return 0;
        }
    }

    private int adjustY(int baseY, int frameNo) {
        int y = baseY + this.frameY[frameNo];
        return y;
    }

    public final void paintFrame(Graphics graphics, int frameNo, int x, int y, boolean anchorRight) {
        if (frameNo >= 0 && frameNo < this.frameCount) {
            paintPart(graphics, frameNo, x, y, anchorRight);
        } else if (frameNo < this.frameCount + this.partCount) {
            frameNo -= this.frameCount;
            // Members are painted in list order, so later ones draw over earlier ones. Numbers at
            // or past frameCount + partCount paint nothing.
            for (int j = 0; j < this.partFrames[frameNo].length; ++j) {
                paintPart(graphics, this.partFrames[frameNo][j], x, y, anchorRight);
            }
        }
    }

    private void paintPart(Graphics graphics, int frameNo, int x, int y, boolean anchorRight) {
        if (frameNo < 0) {
            return;
        }
        short sx = this.srcX[frameNo];
        short sy = this.srcY[frameNo];
        short w = this.frameW[frameNo];
        short h = this.frameH[frameNo];
        // Only the position depends on anchorRight; the source rectangle goes to the renderer
        // unchanged.
        int dx = this.getFrameX(x, frameNo, anchorRight);
        int dy = this.getFrameY(y, frameNo);
        this.renderer.paintImageFrame(graphics, this.image, sx, sy, w, h, dx, dy);
    }

    /**
     * Draws sheet frame 25, centred on (x, y) by halving its size with shifts: a 30 by 21 frame at
     * (100, 50) draws from (85, 40). Sheets with 25 or fewer frames draw nothing.
     */
    public final void paintCentered(Graphics graphics, int frameNo, int x, int y, int parm) {
        if (25 >= this.frameCount) {
            return;
        }
        short sx = this.srcX[25];
        short sy = this.srcY[25];
        short w = this.frameW[25];
        short h = this.frameH[25];
        this.renderer.paintImageFrame(graphics, this.image, sx, sy, w, h, x - (w >> 1), y - (h >> 1));
    }
}
