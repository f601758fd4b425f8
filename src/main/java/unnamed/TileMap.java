/*
 * Holds one tile map loaded from bundled resources and draws its current block tile by tile from a
 * tile image. load fills the tile-set tables, the map header, palette, layer data, strip and cell
 * tables, the triggers, labels and animation table, and optionally a SpriteSet. After loading, the
 * byte at tileData[frameIndex] selects a layer through layerOffsets. setTile, getTileType and draw
 * all address that layer's blockWidth by blockHeight block in row-major order. getAnimIndex and
 * getAnimFrames decode per-region records from the animation table, widening each record to a
 * fixed 12-byte entry.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map
 */
public final class TileMap {    
    
    /**
     * Loads in a fixed order, with each stage in its own try that swallows any failure: path.dat,
     * then source.map, then path.png, then source.trg, then the sprite set named by bin. The order
     * matters because the map stage multiplies by the tileWidth and tileHeight from path.dat, and
     * the sprite stage tests labelCount from source.trg. Fields a failed stage did not reach keep
     * what a previous load set, apart from entryCount and frameIndex, which are zeroed before
     * their files are opened.
     */
    public final void load(final String source, final String path, final String bin) {            

        entryCount = 0;                        
        try {
            String fname;
            DataInputStream in = GreenChallenge.openResource(fname = path + ".dat");
            try { 
                int src;
                tileWidth = in.readByte();
                tileHeight = in.readByte();
                entryCount = in.readShort();
                // tile index
                tileIndex = new short[entryCount];
                tileTypes = new byte[entryCount];
                // tileIndex starts as the identity, so entry n maps to n.
                for (src = 0; src < entryCount; src++) {                              
                    tileIndex[src] = (short) src;
                    tileTypes[src] = in.readByte();                
                }
                // source X
                src = in.readShort();
                if (src > 0) {
                    this.srcX = new short[src];
                    srcY = new short[src];
                    // x
                    for (int i = 0; i < src; i++) {
                        // Coordinates are stored as unsigned tile columns and rows and converted
                        // to pixels here: column 3 with 16-pixel tiles gives srcX 48.
                        int temp = in.readByte() & 0xFF;
                        this.srcX[i] = (short)(temp * tileWidth);                        
                        // y
                        temp = in.readByte() & 0xFF;
                        srcY[i] = (short)(temp * tileHeight);                        
                    }
                }

                // unused table, skipped
                src = in.readShort();
                if (src > 0) {
                    for (int i = 0; i < src; i++) {
                        in.readByte();
                    }
                }
                // remap indexes
                remap = null;
                src = in.readShort();
                if (src > 0) {                    
                    this.remap = new short[src];
                    this.remapOffset = in.readShort();                    
                    for (int i = 0; i < src; i++) {
                        int n = (in.readByte() & 0xFF);
                        // An entry equal to its own index is stored as -1. At i = 5, a byte of 5
                        // gives -1, while a byte of 2 gives 2.
                        remap[i] = -1;
                        if (n != i) {
                            remap[i] = (short) n;
                        }
                    }
                }                                
            } finally {
                in.close();
            }
        } catch (Throwable t) {                                    
        }
                
        System.gc();
           
        try {
            String fname;
            final DataInputStream in = GreenChallenge.openResource(fname = source + ".map");
            try {               
            this.mapWidth  = in.readShort();
            this.mapHeight = in.readShort();
            this.stripCount = in.readShort();
            this.cellCount = in.readShort();
            this.layerCount = in.readByte() & 0xFF;
            this.flags = in.readByte() & 0xFF;
            this.attrCount = in.readByte() & 0xFF;
            this.blockWidth = in.readByte() & 0xFF;
            this.blockHeight = in.readByte() & 0xFF;
            // When flag bit 0 is clear, the block is forced to 1 by 1, so each layer block below
            // holds a single tile.
            indexed = (flags & 1) != 0;            
            if (!indexed) {
                this.blockWidth = 1;
                this.blockHeight = 1;
            }
            this.headerCount = in.readByte() & 0xFF;
            in.readByte();
            in.readByte();                            
            int size = in.readByte() & 0xFF;
            in.readByte();
            in.readByte();
            in.readByte();
            palette = new int[size];
            for (int k = 0; k < size; k++) {
                byte r = in.readByte();
                byte g = in.readByte();
                byte b = in.readByte();
                // Packs three unsigned bytes as red, green and blue: 1, 2 and 3 give 66051.
                palette[k] = ((r & 0xFF) << 16) + ((g & 0xFF) << 8) + (b & 0xFF);
            }
            
            this.pixelWidth = this.blockWidth * tileWidth;
            this.pixelHeight = this.blockHeight * tileHeight;
            this.layerOffsets = new int[layerCount];
            // tileData begins with mapWidth * mapHeight bytes, followed by one blockWidth *
            // blockHeight block per layer. For example, a 4 by 3 map with 10 by 8 blocks puts
            // layer 0 at 12 and layer 1 at 92.
            int dataSize = this.mapWidth * this.mapHeight;
            for (int i = 0; i < layerCount; i++) {
                this.layerOffsets[i] = dataSize;
                dataSize += this.blockWidth * this.blockHeight;
            }
            this.tileData = new byte[dataSize];
            for (int i = 0; i < dataSize; i++) {
                this.tileData[i] = in.readByte();
            }
            
            int len = in.readShort();
            this.blockOffsets = new short[this.stripCount];
            this.blockData = new short[len];
            for (int i = 0; i < len; i++) {
                this.blockData[i] = in.readShort();
            }
            // Each strip spans 2 + 2 * l shorts, where l is the low byte of its second short. A
            // strip with l = 3 puts the next strip 8 shorts further on.
            short offset = 0;
            for (int i = 0; i < this.stripCount; i++) {
                this.blockOffsets[i] = offset;
                int l = this.blockData[offset + 1] & 0xFF;
                offset += (l << 1) + 2;
            } 
            len = in.readShort();
            this.cellOffsets = new short[cellCount];
            this.cellData = new short[len];
            for (int i = 0; i < len; i++) {
                this.cellData[i] = in.readShort();
            }
            offset = 0;
            // Each cell record spans 5 + 5 * l shorts, where l is the low byte of its first short.
            // With l = 2, the offset moves by 15.
            for (int i = 0; i < cellCount; i++) {
                this.cellOffsets[i] = offset;
                int l = cellData[offset] & 0xFF;
                offset += 5 + l * 5;
            }
            
            } finally {            
            in.close();                
            }
        } catch (Throwable t1) { 
        }
        
        System.gc();        
        
        try {                                    
            tileImage = GreenChallenge.loadImage(path + ".png");
        } catch (Throwable t2) {
        }
        
        System.gc();
                        
        try {
            frameIndex = 0;
            String fname;
            final DataInputStream in = GreenChallenge.openResource(fname = source + ".trg");
            try {            
                triggerCount = in.readShort();                
                // Triggers are kept as a flat array of 9 bytes each.
                this.triggerData = new byte[triggerCount * 9];
                for (int i = 0; i < triggerCount*9; i++) {
                    this.triggerData[i] = in.readByte();
                }               
                this.labelCount = in.readShort();                
                this.labels = new String[labelCount];
                for (int i = 0; i < this.labelCount; i++) {
                    this.labels[i] = in.readUTF();
                }
                int len = in.readShort();
                // A zero length leaves animData null, which makes getAnimIndex return 0 and
                // getAnimFrames return null.
                if (len > 0) {
                    this.animData = new byte[len];
                    for (int i = 0; i < len; i++) {
                        this.animData[i] = in.readByte();
                    }                    
                } else {
                    animData = null;
                }
            } finally {            
                in.close();
            }
        } catch (Throwable t3) {                                    
        }

        System.gc();
        
        try {
            // Without a bin name, no sprite set is made. Without labels, the sprite set loads only
            // from the .png and .dat files.
            if (bin == null) {
                return;
            }            
            spriteSet = new SpriteSet(GameScreen.instance);
            if (labelCount <= 0) {
                spriteSet.load(bin + ".png", bin + ".dat");
                return;
            }
            spriteSet.load(bin + ".png", bin + ".dat", bin + ".ani");            
        } catch (Throwable t) {
        }

    }    

    /**
     * Drops the map and tile arrays but keeps tileImage, the source coordinates and the cell
     * tables. Because setTile, getTileType and draw index tileData and layerOffsets, they need
     * another load afterwards.
     */
    public final void release() {
        this.layerOffsets = null;
        this.tileData = null;
        this.blockOffsets = null;
        this.blockData = null;
        this.animData = null;
        this.tileTypes = null;
        this.tileIndex = null;
        this.remap = null;
        this.triggerData = null;
    }
    
    /**
     * Writes into the layer named by tileData[frameIndex]. With a layer offset of 12 and
     * blockWidth 10, x 2 and y 1 write index 24. Tile numbers above 127 wrap in the signed byte
     * and read back unsigned through the & 0xFF in getTileType and draw.
     */
    public final void setTile(final int x, final int y, final int tile) {
        this.tileData[this.layerOffsets[this.tileData[this.frameIndex]] + y * this.blockWidth + x] = (byte) tile;
    }
    
    /**
     * Maps the unsigned tile number at the cell to its type byte from path.dat.
     */
    public final int getTileType(final int x, final int y) {
        return this.tileTypes[this.tileData[this.layerOffsets[this.tileData[this.frameIndex]] + y * this.blockWidth + x] & 0xFF];        
    }
    
    /**
     * Get animation index for specified location
     */
    public final int getAnimIndex(final int numRegion) {                
        if (this.animData == null) {
            return 0;
        }
        // animData starts with a table of two-byte big-endian offsets, one per region, and an
        // offset of 0 means the region has no animation. At the offset, a big-endian record count
        // follows: bytes 1 and 32 give offset 288.
        int offset1 = ((this.animData[numRegion << 1] & 0xFF) << 8) | (this.animData[(numRegion << 1) + 1] & 0xFF);
        if (offset1 == 0) {
            return 0;
        }
        int nbr = (short) ((this.animData[offset1++] & 0xFF) << 8);        
        nbr |= (short) (this.animData[offset1] & 0xFF);                
        return nbr;
    }
    
    /**
     * Get animation frames for specified location, 12 bytes per entry
     */
    public final byte[] getAnimFrames(final int numRegion) {
        if (this.animData == null) {
            return null;
        }        
        
        int offset1 = ((this.animData[numRegion << 1] & 0xFF) << 8) | (this.animData[(numRegion << 1) + 1] & 0xFF);
        
        if (offset1 == 0) {
            return null;
        }
        
        int nbr = (short) ((this.animData[offset1++] & 0xFF) << 8);        
        nbr |= (short) (this.animData[offset1++] & 0xFF);
        
        // Output records are always 12 bytes, while input records vary in size. Two bytes are read
        // only when flags bit 0x10 is set and one only when bit 0x40 is set, with a zero written
        // in place of each skipped byte. With both bits clear and attrCount 2, each input record
        // is 7 bytes.
        final byte[] flat = new byte[12 * nbr];
        int off = 0;
        
        for (int i = 0; i < nbr; i++) {
            flat[off++] = this.animData[offset1++];
            if ((this.flags & 0x10) != 0) {
                flat[off++] = this.animData[offset1++];
            } else {
                flat[off++] = 0;
            }                        
            flat[off++] = this.animData[offset1++];
            if ((this.flags & 0x10) != 0) {
                flat[off++] = this.animData[offset1++];
            } else {
                flat[off++] = 0;
            }            
            flat[off++] = this.animData[offset1++];
            if ((this.flags & 0x40) != 0) {
                flat[off++] = this.animData[offset1++];
            } else {
                flat[off++] = 0;
            }            
            flat[off++] = this.animData[offset1++];
            flat[off++] = this.animData[offset1++];
            int j;
            // attrCount must be at most 4 for the attributes to fit in the 12-byte record.
            for (j = 0; j < this.attrCount; j++) {
                flat[off++] = this.animData[offset1++];
            }
            // pad the attributes to 4 bytes
            while (j < 4) {
                flat[off++] = 0;
                j++;
            }
        }
        return flat;
    }    
    
    /**
     * Draw the current block of the map, offset by x, y
     */
    public final void draw(final Graphics graphics, final int x, final int y) {

        if (tileImage == null) {                       
            return;
        }

        int t;
        // Uses the same layer as setTile. Tiles are placed starting from -x, -y so the offset
        // scrolls the block, and each is drawn untransformed with anchor TOP | LEFT (0x14).
        final int layerOffset = this.layerOffsets[this.tileData[this.frameIndex]];
        int py = -y;
        for (int row = 0; row < this.blockHeight; row++) {
            int px = -x;
            for (int col = 0; col < this.blockWidth; col++) {
                t = this.tileData[layerOffset + row * this.blockWidth + col] & 0xFF;                
                t = this.tileIndex[t];
                graphics.drawRegion(this.tileImage, this.srcX[t], this.srcY[t], this.tileWidth, this.tileHeight, 0, px, py, 0x14);                
                px += this.tileWidth;
            }
            py += this.tileHeight;
        }                
    }
    
    private Image tileImage;
    
    /**
     * Indexes the head of tileData, where the byte found names the layer that draw, setTile and
     * getTileType use. load resets it to 0.
     */
    public int frameIndex;
    
    /**
     * pixelWidth and pixelHeight give one block's size in pixels.
     */
    public int tileWidth,
               tileHeight,
               pixelWidth,
               pixelHeight,
               entryCount;
    
    private int stripCount,
                cellCount;
    
    private boolean indexed;        
    private short[] srcX, srcY;
    
    int mapWidth;
    private int mapHeight,
                layerCount,
                flags,
                attrCount;
    public int blockWidth,
               blockHeight;
    
    private int[] palette;
    
    private int headerCount;
    
    private int[] layerOffsets = null;
    private byte[] tileData = null;
    private short[] blockOffsets = null;
    private short[] blockData = null;
    private short[] cellOffsets;
    private short[] cellData;
    /**
     * Holds a replacement index per entry from path.dat, with -1 where the entry maps to itself.
     * It is null when the file has no remap table.
     */
    public short[] remap;
    
    private byte[] animData = null;
    
    byte[] tileTypes = null;    
    public short[] tileIndex = null;    
    
    private byte[] triggerData;
    
    private String[] labels;
    
    private short triggerCount = 0;
    private short labelCount = 0;
    
    short remapOffset = 0;
    
    long lastUpdate = 0;
    
    private SpriteSet spriteSet;
}
