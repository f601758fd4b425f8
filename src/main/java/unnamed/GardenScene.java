/*
 * Runs a tile-map level in which items appear at a start cell, travel along track tiles in 8.8
 * fixed point, follow turn tiles and switch tiles, and are used up when they reach a level object
 * that still has room for them. startLevel picks one of two setups by sceneId (35 or 64),
 * allocates the shared arrays and calls resetDay, which rebuilds the level objects, switches and
 * moving slots for the current day from levelData and the per-day tables. Each updateFrame in
 * state 1 moves the slots, steps switches, updates objects, spawns new items and rebuilds the draw
 * list that render reads. handleArrival applies an item's effect on objects, score and health, and
 * frees its slot. A true allClear moves to the next day, and health at or below zero ends the
 * game.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GardenScene extends Sprite implements GameListener, Runnable
{

    /**
     * Loads the per-day tables and name lists that startLevel and resetDay later choose from by
     * sceneId. It allocates no per-level arrays, so startLevel must run before updateFrame or
     * render.
     */
    public GardenScene(int currdaynum)
    {
        super(null, 1, currdaynum, false);
        unpackInts(177, "");
        unpackInts(229, "");
        unpackInts(102, "");
        // The A pair serves scene 35 and the C tables serve scene 64; resetDay reads each of them
        // by the row min(day, tableLevels) - 1.
        pestSpawnsA = unpackInts(242, "");
        pestDelaysA = unpackInts(216, "");
        pestSpawnsC = unpackInts(151, "");
        pestDelaysC = unpackInts(203, "");
        cloudDelaysC = unpackInts(164, "");
        rainIntervals = unpackInts(76, "");
        windIntervals = unpackInts(89, "");
        spawnChancesC = unpackInts(0, "");
        hitThresholds = unpackInts(190, "");
        String[] toolNames = {"water", "alcohol", "dung", "apple", "can"};
        String[] workerNames = {"gardener", "fertilizer", "seeds", "can", "spade"};
        // Indexed by item type 0 to 3 when scene 64 spawns, so type 0 plays cloud1, type 1
        // lightning1, type 2 cloud2 and type 3 lightning2.
        cloudNames = new String[] {"cloud1", "lightning1", "cloud2", "lightning2"};
        // Frame per item type, used by render only when iconSprite exists (scene 35); types
        // outside its length are not drawn.
        iconFrames = unpackInts(13, "");
        int[] noFrames = {};
        unpackInts(52, "");
        // cropTiles and winddir become spawnCols, which maps an item type to its draw-list frame
        // value in rebuildDrawList.
        cropTiles = unpackInts(32, "");
        unpackInts(255, "");
        winddir = unpackInts(65, "");
        int[] noColors = {};
        barColors = new int[] {};
        // Indexed by an object's kind for level objects of type 2; vehicleNames serves the other
        // kinds taken from the param byte.
        actionNames = new String[] {"bike", "", "house", ""};
        vehicleNames = new String[] {"coach", "train", "bus", "truck"};
        // Indexed by a kind 7 object's amount, which stays between 0 and its capacity of 4, so
        // five entries cover every value.
        pestNames = new String[] {"", "", "", "", ""};
        // Number of moving item slots; it sizes objectData (16 ints each) and iconSprites, and
        // bounds every slot loop.
        slotCount = 5;
    }

    // reads a length char at arrayIndex followed by that many values; chars above 32767 become negative
    public static int[] unpackInts(int arrayIndex, String str)
    {
        // Layout: the char at arrayIndex is the count n, and values are read from arrayIndex + 1
        // through arrayIndex + n. For example a char of 32768 gives 32767 - 32768 = -1 and 65535
        // gives -32768, so each value fits the short range.
        int offset = arrayIndex + 1;
        char length = str.charAt(arrayIndex);
        int[] result = new int[length];
        for (int i = 0; i < length; i++)
        {
            int c = str.charAt(offset++);
            if (c > Short.MAX_VALUE)
            {
                c = Short.MAX_VALUE - c;
            }
            result[i] = c;
        }
        return result;
    }

    /**
     * Builds a level for sceneId 35 or 64. It loads the map, records which tile stands for each
     * turn direction, creates the sprites, sizes the shared arrays, sets the per-scene constants,
     * and finally calls resetDay for day 1. Any other sceneId skips all of the scene-specific
     * setup.
     */
    public final void startLevel()
    {
        int mode = sceneId;
        switch (mode)
        {
        case 35:
            loadTileset("/dist2", "/disttile", null);
            break;

        case 64:
            loadTileset("/dist4", "/disttile", null);
            break;
        }

        // The layout is loaded before the turn-tile scan below, which reads tile flags through
        // modeSprite.
        initMap();
        loadLevelLayout(0);

        if (modeSprite != null)
        {
            for (int i = 0; i < tileCount; i++)
            {
                // 0x1E keeps the four direction bits 2, 4, 8 and 16. Single bits map to indices 0
                // to 3, and the pairs 24 (8|16) and 6 (2|4) map to 4 and 5; any other mix gets -1
                // and is skipped.
                int tile = modeSprite.tileFlags[i] & 0x1E;
                if (tile == 0) continue;

                int dir;
                switch (tile)
                {
                case 8:  dir = 0; break;
                case 24: dir = 4; break;
                case 16: dir = 2; break;
                case 2:  dir = 3; break;
                case 4:  dir = 1; break;
                case 6:  dir = 5; break;
                default: dir = -1; break;
                }

                // Only the first tile found for each direction is kept, and only where turnTiles
                // still holds -1. stepWorker later writes that tile index into the map when a
                // switch turns to that direction.
                if (dir != -1 && turnTiles[dir] == -1)
                {
                    turnTiles[dir] = i;
                }
            }
        }

        // The draw list holds 49 triples (147 ints). rebuildDrawList writes at most 5 moving slots
        // plus two entries for each of 20 objects, which is 45.
        spawnIndices = new int[49];
        drawList = new int[147];
        drawCount = 0;
        iconSprite = null;

        switch (mode)
        {
        case 35:
            // Scene 35 draws moving items as iconSprite frames, and level objects from layers 0
            // and 1 through their packed frame values.
            iconSprite = new Sprite(GameMain.instance);
            iconSprite.loadFrames("/cols.png", "");
            iconSprite.updateFrame(0x22);
            layers[0] = new Sprite(GameMain.instance, false);
            layers[0].loadFrames("", "");
            layers[0].updateFrame(0x22);
            layers[1] = new Sprite(GameMain.instance, false);
            layers[1].loadAnimation("", "", "");
            layers[1].updateFrame(0x22);
            spawnCols = cropTiles;
            break;

        case 64:
            // Scene 64 builds 20 rain sprites and slotCount icon sprites from layers[0]. Both
            // arrays are indexed by slot or object index, and rebuildDrawList refers to them
            // through the values 0xE00 and 0xF00.
            layers[0] = new Sprite(GameMain.instance, false);
            layers[0].loadAnimation("/wind.png", "", "");
            layers[0].updateFrame(0x22);
            rainSprites = new Sprite[20];
            for (int i = 0; i < 20; i++)
            {
                rainSprites[i] = new Sprite(layers[0]);
            }
            spawnCols = winddir;
            iconSprites = new Sprite[slotCount];
            for (int i = 0; i < slotCount; i++)
            {
                iconSprites[i] = new Sprite(layers[0]);
            }
            break;
        }

        // slotData holds 20 objects of 13 ints, pestData holds 9 switches of 4 ints, and
        // objectData holds 16 ints per moving slot.
        slotData = new int[260];
        pestData = new int[54];
        objectData = new int[16 * slotCount];
        pestCounts = new int[8];
        allClear = false;
        // day starts at 1, so the first resetDay uses table row 0 and layout 0.
        day = 1;
        pestFlag = false;
        bonus = 0;
        newRecord = false;

        ((GameCanvas)canvas).hud.reset();
        ((GameCanvas)canvas).hud.clear();

        switch (sceneId)
        {
        case 35:
            bgColor = 0x649D6B;
            gaugeLow = 0x36;
            gaugeMid = 0x63;
            gaugeHigh = 0x87;
            layoutCount = mapCount;
            // With tableLevels 12, days past 12 keep using table row 11, while layouts stop at
            // layoutCount - 1.
            tableLevels = 12;
            health = 100;
            actionCount = 4;
            // Scene 35 has no chance or cloud tables; because chanceTable is null, resetDay sets
            // spawnChance and cloudDelay to 0.
            pestSpawns = pestSpawnsA;
            pestDelays = pestDelaysA;
            pestCountTable = null;
            pestChance = 3;
            chanceTable = null;
            decayTimers = null;
            cloudTimers = null;

            ((GameCanvas)canvas).hud.showMessage(0x37, (char[][])null);

            setPhase(1);
            break;

        case 64:
            bgColor = 0x649D6B;
            gaugeLow = 0x4A;
            gaugeMid = 0x68;
            gaugeHigh = 0x90;
            layoutCount = mapCount;
            tableLevels = 12;
            health = 100;
            actionCount = 4;
            pestSpawns = pestSpawnsC;
            pestDelays = pestDelaysC;
            pestCountTable = cloudDelaysC;
            pestChance = 3;
            chanceTable = spawnChancesC;
            colors = barColors;
            // Per-object timers in the units of the time field; -1 means not yet scheduled, and
            // updateFrame schedules it on its first pass.
            decayTimers = new long[20];
            cloudTimers = new long[20];
            // pestFlag turns on the cell boxes that render draws beside objects carrying flag
            // 0x100.
            pestFlag = true;
            colorCount = 4;
            cellCount = 4;
            // The box holds cellCount cells set cellSize + 1 apart, with a 2 pixel inset. For
            // example, with cellSize 8: boxW = 12 and boxH = (9 << 2) + 3 = 39, since + binds
            // tighter than <<, which is 2 + 4 × 9 + 1.
            cellSize = tileW / 3;
            cellSize = GameMain.roundUpEven(cellSize);
            boxW = cellSize + 4;
            boxH = (cellSize + 1 << 2) + 2 + 1;
            boxHalfW = boxW / 2;
            boxHalfH = boxH / 2;
            // Each cell holds a colour index into colors, or -1 for the grey drawn when nothing
            // has filled it yet.
            slotTypes = new int[20][];
            for (int i = 0; i < 20; i++)
            {
                slotTypes[i] = new int[4];
                for (int j = 0; j < 4; j++)
                {
                    slotTypes[i][j] = -1;
                }
            }

            ((GameCanvas)canvas).hud.showMessage(0x33, (char[][])null);

            setPhase(1);
            break;
        }

        // resetDay runs after attach, and state 0 makes the first updateFrame switch to the intro
        // state 3.
        canvas.attach(this, 7);
        resetDay();
        state = 0;
    }

    // turns switch number slot to its next allowed direction and updates the map tile
    private int stepWorker(int slot)
    {
        // A switch entry is col, row, current direction index and an exit mask. The direction is
        // -1 when resetDay found no switch for this number, and then the method returns -1 without
        // touching the map.
        int dir = pestData[(slot << 2) + 2];
        int mask = pestData[(slot << 2) + 3];

        // turnTable holds pairs of next direction and required mask bits. The loop walks at most
        // four links from the current direction, and it stops at the first link whose bits overlap
        // the switch's exit mask.
        for (int i = 0; i < 4; i++)
        {
            if (dir == -1) break;

            // The bits are read from the entry of the direction being left, before dir advances to
            // the next one, so the link itself decides whether the turn is allowed.
            int hit = mask & turnTable[(dir << 1) + 1];
            dir = turnTable[dir << 1];

            if (hit == 0) continue;

            pestData[(slot << 2) + 2] = dir;

            // The map byte at the switch's cell is replaced with the tile that startLevel recorded
            // for the new direction. The write happens only for a cell inside mapCols by mapRows;
            // the direction is saved even when the write does not happen.
            if (turnTiles[dir] != -1)
            {
                int col = pestData[slot << 2];
                int row = pestData[(slot << 2) + 1];
                int tile = turnTiles[dir];

                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows)
                {
                    modeSprite.mapBytes[modeSprite.rowOffsets[modeSprite.mapBytes[modeSprite.offsetX]]
                                                + row * modeSprite.state + col] = (byte)tile;
                }
            }

            return dir;
        }

        // Reached when no link in four steps matched; the stored direction then stays as it was.
        return -1;
    }

    /**
     * Puts an item of the given type into the first free moving slot and returns its index, or -1
     * when all slotCount slots are in use. The position is the top-left of the cell (col, row)
     * plus offsetX and offsetY.
     */
    private int spawnSprite(int col, int row, int type, int dir, String[] names)
    {
        int i = 0;
        int px = col * tileW + offsetX;
        int py = row * tileW + offsetY;

        while (true)
        {
            if (i >= slotCount)
            {
                return -1;
            }

            int offset = i << 4;
            // A type of -1 marks a free slot; resetDay writes it for every slot and handleArrival
            // writes it when an item is consumed.
            if (objectData[offset] == -1)
            {
                break;
            }
            i++;
        }

        int offset = i << 4;
        // Positions are kept in 8.8 fixed point. For example, col 2 with tileW 16 and offsetX 8
        // gives px 40, which is stored as 10240.
        objectData[offset + 2] = px << 8;
        objectData[offset + 3] = py << 8;
        objectData[offset] = type;
        objectData[offset + 6] = dir;
        // Every item starts at the speed resetDay derived for the current day.
        objectData[offset + 7] = moveSpeed;
        // names is non-null only in scene 64, the only scene that builds iconSprites; scene 35
        // passes null.
        if (names != null)
        {
            iconSprites[i].playAnimation(names[type]);
        }

        return i;
    }

    /**
     * Returns the first object within one cell on both axes that is active (kind not -1) and still
     * below its capacity, or -1 if there is none. Scene 64 arrivals use it to find what an item
     * feeds.
     */
    private int findObjectAt(int col, int row)
    {
        for (int index = 0; index < 20; index++)
        {
            int objbase = index * 13;

            if (slotData[objbase + 10] == -1) continue;
            if (slotData[objbase + 11] >= slotData[objbase + 12]) continue;

            int diff_col = slotData[objbase] - col;
            int diff_row = slotData[objbase + 1] - row;

            if (GameMain.absInt(diff_col) <= 1 && GameMain.absInt(diff_row) <= 1)
            {
                return index;
            }
        }

        return -1;
    }

    /**
     * Rebuilds one day. It picks the table row and layout from day, clears all slots, switches and
     * objects, then fills switches and objects from levelData. It also finds the spawn cell and
     * rebuilds the draw list.
     */
    private void resetDay()
    {
        // For example, on day 15 with tableLevels 12 the table row is 11, and the layout index is
        // 14 clamped to layoutCount - 1.
        int i = day - 1;
        int j = GameMain.min(day, tableLevels) - 1;

        if (i > layoutCount - 1)
        {
            i = layoutCount - 1;
        }

        // Speed is the table value times tileW. updateFrame uses it as speed × dt / 1000 added to
        // the 8.8 positions each frame.
        moveSpeed = pestSpawns[j] * tileW;
        actionDelay = pestDelays[j];

        if (chanceTable != null)
        {
            spawnChance = chanceTable[j];
        }
        else
        {
            spawnChance = 0;
        }

        // chanceTable and pestCountTable are set together in startLevel, so testing one of them
        // covers both.
        if (chanceTable != null)
        {
            cloudDelay = pestCountTable[j];
        }
        else
        {
            cloudDelay = 0;
        }

        hitCount = 0;
        loadLevelLayout(i);

        for (int k = 0; k < slotCount; k++)
        {
            objectData[k * 16] = -1;
        }

        int objbase = 0;
        for (int k = 0; k < 9; k++)
        {
            pestData[(k << 2) + 2] = -1;
        }

        // An object entry counts as empty when its kind at offset 10 is -1; its amount (11) and
        // capacity (12) are zeroed as well.
        for (int index = 0; index < 20; index++)
        {
            int k = index * 13;
            slotData[k + 10] = -1;
            slotData[k + 11] = 0;
            slotData[k + 12] = 0;
        }

        // Each level object takes 12 bytes, read unsigned: 0 col, 2 row, 4 direction bits, 7
        // object type, 8 param.
        for (int index = 0; index < objectCount; index++)
        {
            int k = index * 12;
            int objType = levelData[k + 7] & 0xFF;
            int kind = -1;
            int col = levelData[k] & 0xFF;
            int row = levelData[k + 2] & 0xFF;
            int dir = levelData[k + 4] & 0xFF;
            int param = levelData[k + 8] & 0xFF;

            switch (objType)
            {
            case 2:
            case 4:
            case 8:
                kind = param;
                break;

            // Type 3 is a switch. Its starting direction index comes from the turn bits of the
            // tile under it, using the same mapping as startLevel. It fills a pestData entry
            // instead of an object entry, so kind stays -1.
            case 3:
                {
                    int extra = 0;
                    int tile = tileAt(col, row) & 0x1E;
                    if (tile == 0) break;

                    int angle;
                    switch (tile)
                    {
                    case 8:  angle = 0; break;
                    // The two-bit tiles 24 and 6 start with all four exit bits (15), whatever the
                    // neighbours or direction bits say.
                    case 24: angle = 4; extra = 15; break;
                    case 16: angle = 2; break;
                    case 2:  angle = 3; break;
                    case 4:  angle = 1; break;
                    case 6:  angle = 5; extra = 15; break;
                    default: angle = 0; break;
                    }

                    int exits = extra;
                    // Exit bits are 1 up, 2 right, 4 down and 8 left. With no direction bits in
                    // the level data they come from which neighbours are open; otherwise they are
                    // copied from the bits 8, 4, 16 and 2.
                    if ((dir & 0x1E) == 0)
                    {
                        exits |= isOpenUp(col, row) ? 1 : 0;
                        exits |= isOpenRight(col, row) ? 2 : 0;
                        exits |= isOpenLeft(col, row) ? 8 : 0;
                        exits |= isOpenDown(col, row) ? 4 : 0;
                    }
                    else
                    {
                        exits |= (dir & 8) == 0 ? 0 : 1;
                        exits |= (dir & 4) != 0 ? 2 : 0;
                        exits |= (dir & 2) == 0 ? 0 : 8;
                        exits |= (dir & 0x10) != 0 ? 4 : 0;
                    }

                    // param 1 to 9 selects switch 0 to 8; other values leave the switch unset, and
                    // stepWorker then ignores it.
                    if (param > 0 && param <= 9)
                    {
                        int pd_idx = (param - 1) << 2;
                        pestData[pd_idx] = col;
                        pestData[pd_idx + 1] = row;
                        pestData[pd_idx + 2] = angle;
                        pestData[pd_idx + 3] = exits;
                    }
                }
                break;

            case 5:
                kind = 6;
                break;

            case 6:
                kind = 7;
                break;

            case 7:
                kind = 5;
                break;

            case 9:
                kind = 10;
                break;

            default:
                break;
            }

            // Objects are packed into consecutive 13-int entries, so an entry index counts only
            // objects that got a kind, not the position in levelData.
            if (kind != -1)
            {
                slotData[objbase + 10] = kind;
                slotData[objbase] = col;
                slotData[objbase + 1] = row;
                // Offsets 2 and 3 hold the pixel position and 6 and 7 hold a second copy of it.
                // Flag bit 1 means drawn and updated, and offset 9 holds the direction bits.
                slotData[objbase + 2] = col * tileW + offsetX;
                slotData[objbase + 3] = row * tileH + offsetY;
                slotData[objbase + 6] = slotData[objbase + 2];
                slotData[objbase + 7] = slotData[objbase + 3];
                slotData[objbase + 8] = 1;
                slotData[objbase + 9] = dir;

                switch (kind)
                {
                // A frame value packs layer << 8 with the frame, so 258 is layer 1 frame 2. The
                // capacity of 9999 keeps this object open for arrivals.
                case 4:
                    slotData[objbase + 4] = 258;
                    slotData[objbase + 12] = 9999;
                    slotData[objbase + 8] |= 0x100;
                    break;

                case 5:
                    slotData[objbase + 4] = 260;
                    // Flags are 0, so kind 5 is neither drawn nor updated, but it still takes part
                    // in arrival matching and the need count.
                    slotData[objbase + 8] = 0;
                    slotData[objbase + 12] = 9999;
                    break;

                case 6:
                    // A frame of -1 makes rebuildDrawList draw rain sprite index instead. The
                    // starting amount is param, the capacity 4, and the sprite frame amount × 5.
                    slotData[objbase + 4] = -1;
                    rainSprites[objbase / 13].playAnimation("");
                    rainSprites[objbase / 13].setFrame(param * 5);
                    slotData[objbase + 11] = param;
                    slotData[objbase + 12] = 4;
                    slotData[objbase + 8] |= 0x100;
                    break;

                case 7:
                    slotData[objbase + 4] = -1;
                    rainSprites[objbase / 13].playAnimation(pestNames[param]);
                    slotData[objbase + 11] = param;
                    slotData[objbase + 12] = 4;
                    break;

                case 10:
                    {
                        // The variant comes from the direction bits: 4 adds 1 and 16 adds 2. For
                        // example, dir 20 (4|16) gives variant 3.
                        int variant = (dir & 4) != 0 ? 1 : 0;
                        variant += (dir & 0x10) != 0 ? 2 : 0;
                        slotData[objbase + 4] = 0x100 | layers[1].findFrame("", variant);
                        // Flag 2 and a capacity of 1 make this object, once filled, send a moving
                        // copy away and reset, as updateFrame does in scene 35.
                        slotData[objbase + 8] |= 2;
                        slotData[objbase + 12] = 1;
                    }
                    break;

                default:
                    if (objType == 2)
                    {
                        slotData[objbase + 4] = 0x100 | layers[1].findFrame(actionNames[kind], 0);
                        slotData[objbase + 12] = 3;
                        slotData[objbase + 8] |= 0x100;
                    }
                    else
                    {
                        int variant = (dir & 4) != 0 ? 1 : 0;
                        variant += (dir & 0x10) != 0 ? 2 : 0;
                        slotData[objbase + 4] = 0x100 | layers[1].findFrame(vehicleNames[kind], variant);
                        slotData[objbase + 12] = 3;
                    }
                    break;
                }

                objbase += 13;
            }
        }

        // Default spawn cell (2, 1). Each type 0 level object overwrites it, so the last one in
        // levelData wins.
        spawnColsI = 2;
        spawnRowI = 1;
        for (int index = 0; index < objectCount; index++)
        {
            if ((levelData[index * 12 + 7] & 0xFF) != 0) continue;

            spawnColsI = levelData[index * 12] & 0xFF;
            spawnRowI = levelData[index * 12 + 2] & 0xFF;
        }

        // A zero timer makes the first updateFrame spawn check fire at once; the starting kind
        // index comes from GameMain.randomInt(4).
        spawnCmdTimer = 0L;
        actionCmdI = GameMain.randomInt(4);
        for (int index = 0; index < 8; index++)
        {
            pestCounts[index] = 0;
            // Only the first eight timers are reset to -1 here.
            if (decayTimers != null) decayTimers[index] = -1;
            if (cloudTimers != null) cloudTimers[index] = -1;
        }

        rebuildDrawList();
    }

    /**
     * Draws the background, the map scrolled by scrollX, moving items (scene 35), switch numbers,
     * the draw list, and in scene 64 the cell boxes, then the canvas overlay. Every x from the
     * world arrays has scrollX subtracted; y is not scrolled.
     */
    public final void render(Graphics g)
    {
        g.setColor(bgColor);
        g.fillRect(0, 0, screenW, screenH);
        drawMap(g, scrollX, 0);

        if (iconSprite != null)
        {
            for (int index = 0; index < slotCount; index++)
            {
                int type = objectData[index << 4];
                if (type < 0 || type >= iconFrames.length) continue;

                int x = objectData[(index << 4) + 2] >> 8;
                int y = objectData[(index << 4) + 3] >> 8;
                int screenX = x - scrollX;

                iconSprite.drawFrame(g, iconFrames[type], screenX, y, false);
            }
        }

        // Each set switch shows digit frame index + 15, drawn half a tile below its cell. For
        // example, row 2 with tileH 16 gives y = 32 + 24 = 56.
        for (int index = 0; index < 9; index++)
        {
            if (pestData[(index << 2) + 2] == -1) continue;

            int x = pestData[index << 2] * tileW + offsetX;
            int y = pestData[(index << 2) + 1] * tileH + (tileH * 3) / 2;
            int screenX = x - scrollX;

            GameMain.digitFont.drawFrame(g, index + 15, screenX, y, false);
        }

        // Entries are drawn in the order given by spawnIndices, which rebuildDrawList sets to list
        // order: moving slots first, then objects.
        for (int index = 0; index < drawCount; index++)
        {
            int entry = spawnIndices[index] * 3;
            int x = drawList[entry];
            int y = drawList[entry + 1];
            int screenX = x - scrollX;

            // high byte selects the layer; 14 and 15 are animated sprites indexed by the low byte
            switch (drawList[entry + 2] >> 8)
            {
            default:
                int frameValue = drawList[entry + 2];
                // For example, a value of 258 draws frame 2 of layers[1].
                layers[frameValue >> 8].drawFrame(g, frameValue & 0xFF, screenX, y, false);
                break;

            case 0xE:
                int iconIndex = drawList[entry + 2] & 0xFF;
                if (iconSprites != null)
                {
                    iconSprites[iconIndex].drawAnimation(g, screenX, y);
                }
                break;

            case 0xF:
                int rainIndex = drawList[entry + 2] & 0xFF;
                if (rainSprites != null)
                {
                    rainSprites[rainIndex].drawAnimation(g, screenX, y);
                }
                break;
            }
        }

        // Boxes appear only for active objects with flag 0x100. An object facing down (bit 16)
        // gets a vertical box one tile toward the screen centre; any other direction gets a
        // horizontal box one tile below it.
        if (pestFlag)
        {
            for (int index = 0; index < 20; index++)
            {
                int objbase = index * 13;

                if (slotData[objbase + 10] == -1) continue;
                if (slotTypes[index] == null) continue;
                if ((slotData[objbase + 8] & 0x100) == 0) continue;

                int x = slotData[objbase + 2];
                int y = slotData[objbase + 3];
                int screenX = x - scrollX;
                int dir = slotData[objbase + 9];

                int boxLeft;
                int boxTop;
                int width;
                int height;
                int stepX;
                int stepY;

                if ((dir & 0x10) != 0)
                {
                    int centerX;
                    if (screenX <= screenW / 2)
                    {
                        centerX = screenX + tileW;
                    }
                    else
                    {
                        centerX = screenX - tileW;
                    }

                    boxLeft = centerX - boxHalfW;
                    boxTop = y - boxHalfH;
                    width = boxW;
                    height = boxH;

                    // The box is kept at least 4 pixels inside the top and bottom edges; the
                    // horizontal case below does the same for the left and right edges.
                    if (boxTop < 4)
                    {
                        boxTop = 4;
                    }
                    if (boxTop > screenH - (height + 4))
                    {
                        boxTop = screenH - (height + 4);
                    }

                    stepX = 0;
                    stepY = cellSize + 1;
                }
                else
                {
                    int centerY = y + tileW;
                    // The horizontal box swaps width and height, so boxHalfH centres it on x and
                    // boxHalfW on y + tileW.
                    boxLeft = screenX - boxHalfH;
                    boxTop = centerY - boxHalfW;
                    width = boxH;
                    height = boxW;

                    if (boxLeft < 4)
                    {
                        boxLeft = 4;
                    }
                    if (boxLeft > screenW - (width + 4))
                    {
                        boxLeft = screenW - (width + 4);
                    }

                    stepX = cellSize + 1;
                    stepY = 0;
                }

                int cellY = boxTop + 2;
                g.setColor(0x808080);
                g.fillRect(boxLeft, boxTop, width, height);
                g.setColor(0xA0A0A0);
                int cellX = boxLeft + 2;
                g.drawRect(boxLeft, boxTop, width - 1, height - 1);

                for (int cell = 0; cell < cellCount; cell++)
                {
                    int value;

                    // The vertical box reads the cells in reverse, so cell 0 ends up at the
                    // bottom. For example, with four cells the top one shows slotTypes[index][3].
                    if ((dir & 0x10) == 0)
                    {
                        value = slotTypes[index][cell];
                    }
                    else
                    {
                        value = slotTypes[index][cellCount - 1 - cell];
                    }

                    if (value >= 0 && value < colorCount)
                    {
                        g.setColor(colors[value]);
                    }
                    else
                    {
                        // 10526880 is 0xA0A0A0, the same grey as the border, used for empty or
                        // out-of-range cells.
                        g.setColor(10526880);
                    }

                    g.fillRect(cellX, cellY, cellSize, cellSize);
                    cellX += stepX;
                    cellY += stepY;
                }
            }
        }

        canvas.paintOverlay(g);
    }

    /**
     * Writes one (x, y, frame value) triple per occupied moving slot and per drawn object. An
     * object carrying flag 0x20 adds a second triple at its second position, and the count goes
     * into drawCount.
     */
    private void rebuildDrawList()
    {
        drawCount = 0;
        int pos = 0;
        for (int index = 0; index < slotCount; index++)
        {
            int type = objectData[index << 4];
            if (type == -1) continue;

            drawList[pos] = objectData[(index << 4) + 2] >> 8;
            drawList[pos + 1] = objectData[(index << 4) + 3] >> 8;
            int frame = spawnCols[type];
            // When a type's frame value is negative and icon sprites exist, the value becomes
            // 0xE00 + slot index (3584 + index), which render turns into iconSprites[index].
            if (iconSprites != null && frame < 0)
            {
                drawList[pos + 2] = index + 3584;
            }
            else
            {
                drawList[pos + 2] = frame;
            }

            pos += 3;
            drawCount++;
        }

        for (int index = 0; index < 20; index++)
        {
            int objbase = index * 13;

            if (slotData[objbase + 10] == -1) continue;
            if ((slotData[objbase + 8] & 1) == 0) continue;

            int frameIndex = objbase + 4;

            drawList[pos] = slotData[objbase + 2];
            drawList[pos + 1] = slotData[objbase + 3];
            // An object frame of -1 becomes 0xF00 + object index (3840 + index), which render
            // draws as rainSprites[index].
            if (slotData[frameIndex] != -1)
            {
                drawList[pos + 2] = slotData[frameIndex];
            }
            else
            {
                drawList[pos + 2] = index + 3840;
            }

            pos += 3;
            drawCount++;

            // The second copy reuses the object's own frame value, so the original and the copy
            // look the same.
            if ((slotData[objbase + 8] & 0x20) != 0)
            {
                drawList[pos] = slotData[objbase + 6];
                drawList[pos + 1] = slotData[objbase + 7];
                drawList[pos + 2] = slotData[frameIndex];
                pos += 3;
                drawCount++;
            }
        }

        for (int index = 0; index < drawCount; index++)
        {
            spawnIndices[index] = index;
        }
    }

    /**
     * Applies a moving item's effect where it stopped, then frees its slot in every case. In scene
     * 35 it either fills a matching object or costs 5 health; in scene 64 it fills the object it
     * reached.
     */
    private void handleArrival(int slot)
    {
        if (sceneId == 35)
        {
            int pos_x = objectData[(slot << 4) + 2] >> 8;
            int pos_y = objectData[(slot << 4) + 3] >> 8;
            int pest_type = objectData[slot << 4];
            int col = colAt(pos_x);
            int row = rowAt(pos_y);

            // Looks for the first active, non-full object whose kind equals the item's type and
            // that lies within one cell on both axes.
            int index = 0;
            int match = -1;
            while (true)
            {
                if (index >= 20)
                {
                    break;
                }

                int objbase = index * 13;

                if (slotData[objbase + 10] != pest_type || slotData[objbase + 11] >= slotData[objbase + 12])
                {
                    index++;
                    continue;
                }

                int diffCol = slotData[objbase] - col;
                int diffRow = slotData[objbase + 1] - row;
                if (GameMain.absInt(diffCol) <= 1 && GameMain.absInt(diffRow) <= 1)
                {
                    match = index;
                    break;
                }

                index++;
            }

            // Finds the kind 10 object nearest by squared distance; on a tie the earlier entry
            // wins because the comparison is strict.
            int bestDist = 9999;
            int nearest = -1;
            for (int i = 0; i < 20; i++)
            {
                if (slotData[i * 13 + 10] != 10) continue;

                int dx = slotData[i * 13] - col;
                int dy = slotData[i * 13 + 1] - row;
                int dist = dx * dx + dy * dy;

                if (dist < bestDist)
                {
                    bestDist = dist;
                    nearest = i;
                }
            }

            // On a match the object gains one unit and score rises by one. Otherwise health drops
            // by 5 and the nearest kind 10 object gains one unit, which, with its capacity of 1,
            // sends its copy away on the next update.
            if (match != -1 && slotData[match * 13 + 10] == pest_type)
            {
                if ((eventFlags & 0x20) == 0)
                {
                    eventFlags |= 0x20;
                }
                slotData[match * 13 + 11]++;
                score++;
            }
            else
            {
                health -= 5;
                if (nearest != -1)
                {
                    if ((eventFlags & 0x10) == 0)
                    {
                        eventFlags |= 0x10;
                    }
                    slotData[nearest * 13 + 11]++;
                }
            }
        }
        else if (sceneId == 64)
        {
            int x = objectData[(slot << 4) + 2] >> 8;
            int y = objectData[(slot << 4) + 3] >> 8;
            int type = objectData[slot << 4];
            int col = colAt(x);
            int row = rowAt(y);
            // Table row for the current day, as in resetDay.
            int level = GameMain.min(day, tableLevels) - 1;

            switch (type)
            {
            default:
                // Types 0 and 2 add 1 or 2 units, capped at capacity, and push the target's decay
                // back by rainIntervals. They change neither score nor hitCount.
                if (type == 0 || type == 2)
                {
                    int target = findObjectAt(col, row);
                    if (target != -1)
                    {
                        if (type == 0)
                        {
                            slotData[target * 13 + 11]++;
                        }
                        else
                        {
                            slotData[target * 13 + 11] += 2;
                        }
                        int targetBase = target * 13;

                        // The cap keeps the amount at or below capacity. For example, amount 3
                        // plus 2 with capacity 4 is stored as 4.
                        if (slotData[targetBase + 11] > slotData[targetBase + 12])
                        {
                            slotData[targetBase + 11] = slotData[targetBase + 12];
                        }

                        decayTimers[target] = time + rainIntervals[level];
                    }
                }
                break;

            // Types 1 and 3 add 1 or 2 units, capped, and raise both score and hitCount; hitCount
            // is what scene 64 compares against hitThresholds to finish a day.
            case 3:
            case 1:
                {
                    int target = findObjectAt(col, row);
                    if (target != -1)
                    {
                        if ((eventFlags & 0x20) == 0)
                        {
                            eventFlags |= 0x20;
                        }

                        if (type == 1)
                        {
                            slotData[target * 13 + 11]++;
                        }
                        else
                        {
                            slotData[target * 13 + 11] += 2;
                        }

                        int targetBase = target * 13;
                        if (slotData[targetBase + 11] > slotData[targetBase + 12])
                        {
                            slotData[targetBase + 11] = slotData[targetBase + 12];
                        }

                        score++;
                        hitCount++;
                        decayTimers[target] = time + windIntervals[level];
                    }
                }
                break;
            }
        }

        // The slot is freed even when nothing matched, so the item disappears either way.
        objectData[slot << 4] = -1;
    }

    /**
     * Runs one frame of the state machine. State 0 moves to the intro state 3; 1 is play; 2 pauses
     * through the canvas; 3 and 4 run the intro and game-over updates.
     */
    public final void updateFrame(int dt)
    {
        switch (state)
        {
        case 0:
            state = 3;
            break;

        case 1:
            {
                if (sceneId == 64 && (eventFlags & 1) == 0)
                {
                    eventFlags |= 1;
                }

                // longest step per iteration, in 8.8 fixed point
                int length = offsetX << 8;

                // Each occupied slot advances by speed × dt / 1000 in steps no longer than length.
                // After each step the code checks the track under the item, separates it from
                // neighbours, and looks for a tile edge.
                for (int index = 0; index < slotCount; index++)
                {
                    int offset = index << 4;
                    if (objectData[offset] != -1)
                    {
                        int remaining = objectData[offset + 7] * dt / 1000;
                        if (sceneId == 35)
                        {
                            remaining -= 0 / 100;
                        }

                        while (remaining > 0)
                        {
                            int posX = objectData[offset + 2];
                            int posY = objectData[offset + 3];
                            int dir = objectData[offset + 6];
                            int move;

                            // For example, with offsetX 8 the step limit is 2048. A remaining
                            // distance of 5000 then moves 2048, 2048 and 904 over three steps.
                            if (remaining <= length)
                            {
                                move = remaining;
                            }
                            else
                            {
                                move = length;
                            }

                            int flags = tileFlagsAt(posX >> 8, posY >> 8);

                            // Without bit 1 the cell is not track, so the item is consumed where
                            // it stands.
                            if ((flags & 1) == 0)
                            {
                                remaining = 0;
                                handleArrival(index);
                                continue;
                            }

                            // Direction bits 2 (left) and 8 (up) move backwards along their axis;
                            // 4 and 16 move forwards. A direction with none of these bits does not
                            // move.
                            if ((dir & 0xA) != 0)
                            {
                                move = -move;
                            }

                            if ((dir & 0x18) == 0)
                            {
                                if ((dir & 6) != 0)
                                {
                                    posX += move;
                                }
                            }
                            else
                            {
                                posY += move;
                            }

                            boolean pushed = false;
                            objectData[offset + 2] = posX;
                            objectData[offset + 3] = posY;
                            int newX = objectData[offset + 2];
                            int newY = objectData[offset + 3];
                            int newDir = objectData[offset + 6];

                            // keep items apart by pushing along their direction of travel
                            for (int other = 0; other < slotCount; other++)
                            {
                                if (objectData[other << 4] == -1) continue;
                                if (other == index) continue;

                                int dx = newX - objectData[(other << 4) + 2];
                                int dy = newY - objectData[(other << 4) + 3];

                                // 1536 is 6 pixels in 8.8. An item closer than that on both axes
                                // to another is pushed to exactly 6 pixels apart along its own
                                // axis of travel. For example, dx = 512 gives a push of 1024.
                                if (GameMain.absInt(dx) >= 1536 || GameMain.absInt(dy) >= 1536) continue;

                                int pushX = (1536 - GameMain.absInt(dx)) * GameMain.signum(dx);
                                int pushY = (1536 - GameMain.absInt(dy)) * GameMain.signum(dy);

                                pushed = true;

                                if ((newDir & 0x18) == 0)
                                {
                                    if ((newDir & 6) != 0)
                                    {
                                        newX += pushX;
                                    }
                                }
                                else
                                {
                                    newY += pushY;
                                }
                            }

                            objectData[offset + 2] = newX;
                            objectData[offset + 3] = newY;
                            objectData[offset + 6] = newDir;

                            // A pushed item stops for this frame, which keeps items queued behind
                            // one another instead of overlapping.
                            if (pushed)
                            {
                                remaining = 0;
                                continue;
                            }

                            int pixY = posY >> 8;
                            int pixX = posX >> 8;
                            boolean crossed;

                            if (tileW > 0 && tileH > 0)
                            {
                                // Adding tileW before dividing keeps pixel values down to -tileW
                                // non-negative, so truncating division gives consistent cells near
                                // zero. The probe then moves offsetX or offsetY pixels ahead in
                                // the direction of travel.
                                int aheadX = pixX + tileW;
                                int aheadY = pixY + tileH;
                                int oldCol = aheadX / tileW;
                                int oldRow = aheadY / tileH;

                                if ((dir & 8) == 0)
                                {
                                    if ((dir & 0x10) == 0)
                                    {
                                        if ((dir & 2) == 0)
                                        {
                                            if ((dir & 4) != 0)
                                            {
                                                aheadX += offsetX;
                                            }
                                        }
                                        else
                                        {
                                            aheadX -= offsetX;
                                        }
                                    }
                                    else
                                    {
                                        aheadY += offsetY;
                                    }
                                }
                                else
                                {
                                    aheadY -= offsetY;
                                }

                                // crossed is true when the probe lands in a different cell, so
                                // turns and arrivals are applied near the edge of the current
                                // cell.
                                crossed = aheadX / tileW != oldCol || aheadY / tileH != oldRow;
                            }
                            else
                            {
                                crossed = false;
                            }

                            if (crossed)
                            {
                                // Tile flag 0x20 consumes the item when it nears the edge.
                                if ((flags & 0x20) != 0)
                                {
                                    handleArrival(index);
                                    remaining = 0;
                                    continue;
                                }

                                if ((flags & 0x1E) == 0)
                                {
                                    // Where the tile has no turn bits and checkJunction returns 0,
                                    // the item turns aside. Going left it prefers down, going
                                    // right up, going up left and going down right, each falling
                                    // back to the opposite side; any other direction is set to 0,
                                    // which stops the item.
                                    if (checkJunction(posX >> 8, posY >> 8, dir) == 0)
                                    {
                                        int curX = objectData[offset + 2] >> 8;
                                        int curY = objectData[offset + 3] >> 8;
                                        int curDir = objectData[offset + 6];
                                        int col = colAt(curX);
                                        int row = rowAt(curY);

                                        switch (curDir)
                                        {
                                        case 2:
                                            if (isOpenDown(col, row))
                                            {
                                                setDirection(index, 16);
                                                break;
                                            }

                                            if (isOpenUp(col, row))
                                            {
                                                setDirection(index, 8);
                                            }
                                            break;

                                        case 4:
                                            if (isOpenUp(col, row))
                                            {
                                                setDirection(index, 8);
                                                break;
                                            }

                                            if (isOpenDown(col, row))
                                            {
                                                setDirection(index, 16);
                                            }
                                            break;

                                        case 8:
                                            if (isOpenLeft(col, row))
                                            {
                                                setDirection(index, 2);
                                                break;
                                            }

                                            if (isOpenRight(col, row))
                                            {
                                                setDirection(index, 4);
                                            }
                                            break;

                                        case 16:
                                            if (isOpenRight(col, row))
                                            {
                                                setDirection(index, 4);
                                                break;
                                            }

                                            if (isOpenLeft(col, row))
                                            {
                                                setDirection(index, 2);
                                            }
                                            break;

                                        default:
                                            setDirection(index, 0);
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    // A turn tile redirects only when its bits share none with the
                                    // current direction, so an item already heading along the tile
                                    // keeps going.
                                    int turn = flags & 0x1E;
                                    if ((turn & dir) != 0)
                                    {
                                        turn = 0;
                                    }
                                    if (turn != 0)
                                    {
                                        setDirection(index, turn);
                                    }
                                }
                            }

                            // remaining drops by the whole step limit, not by the distance moved,
                            // so a final short step ends the loop.
                            remaining -= length;
                        }
                    }

                    // These calls sit outside the occupied check, so sprites 0 to slotCount - 1
                    // animate every frame; the loop below animates the rest of the rain sprites.
                    if (iconSprites != null)
                    {
                        iconSprites[index].animate(false);
                    }
                    if (rainSprites != null)
                    {
                        rainSprites[index].animate(false);
                    }
                }

                // the level objects past the moving slots
                for (int index = slotCount; rainSprites != null && index < rainSprites.length; index++)
                {
                    rainSprites[index].animate(false);
                }

                // Each condition 1 to 9 steps switch 0 to 8 once per frame while it holds.
                if (GameMain.checkCondition(1))
                {
                    stepWorker(0);
                }

                if (GameMain.checkCondition(2))
                {
                    stepWorker(1);
                }

                if (GameMain.checkCondition(3))
                {
                    stepWorker(2);
                }

                if (GameMain.checkCondition(4))
                {
                    stepWorker(3);
                }

                if (GameMain.checkCondition(5))
                {
                    stepWorker(4);
                }

                if (GameMain.checkCondition(6))
                {
                    stepWorker(5);
                }

                if (GameMain.checkCondition(7))
                {
                    stepWorker(6);
                }

                if (GameMain.checkCondition(8))
                {
                    stepWorker(7);
                }

                if (GameMain.checkCondition(9))
                {
                    stepWorker(8);
                }

                // Updates each drawn object (flag 1). An object carrying flag 0x10 drives off;
                // otherwise scene 35 checks whether it is full, and scene 64 runs the decay and
                // emission timers.
                for (int index = 0; index < 20; index++)
                {
                    int objbase = index * 13;

                    if (slotData[objbase + 10] == -1) continue;

                    int flagsIndex = objbase + 8;
                    if ((slotData[flagsIndex] & 1) == 0) continue;

                    // A driving object moves pestChance tiles per second in its direction, moving
                    // its second position when flag 0x20 is set. For example, 3 × 16 × 50 / 1000 =
                    // 2 pixels for a 50 ms frame with tileW 16.
                    if ((slotData[flagsIndex] & 0x10) != 0)
                    {
                        boolean offscreen = false;
                        int dir = slotData[objbase + 9];
                        int x;
                        int y;
                        if ((slotData[flagsIndex] & 0x20) == 0)
                        {
                            x = slotData[objbase + 2];
                            y = slotData[objbase + 3];
                        }
                        else
                        {
                            x = slotData[objbase + 6];
                            y = slotData[objbase + 7];
                        }

                        int dist = pestChance * tileW * dt / 1000;
                        if ((dir & 0x10) == 0)
                        {
                            if ((dir & 2) == 0)
                            {
                                if ((dir & 4) != 0)
                                {
                                    x += dist;
                                }
                            }
                            else
                            {
                                x -= dist;
                            }
                        }
                        else
                        {
                            y += dist;
                        }

                        int margin = 2 * tileW;

                        // An object counts as gone once it is more than two tiles outside the
                        // screen on either axis.
                        if (x < -margin || x > screenW + margin)
                        {
                            offscreen = true;
                        }
                        else if (y < -margin || y > screenH + margin)
                        {
                            offscreen = true;
                        }

                        if ((slotData[flagsIndex] & 0x20) == 0)
                        {
                            slotData[objbase + 2] = x;
                            slotData[objbase + 3] = y;
                        }
                        else
                        {
                            slotData[objbase + 6] = x;
                            slotData[objbase + 7] = y;
                        }

                        if (!offscreen) continue;

                        // A plain object stops being drawn and updated. A copy instead clears 0x10
                        // and 0x20, leaving the original drawn at its place and ready to fill
                        // again.
                        if ((slotData[flagsIndex] & 0x20) == 0)
                        {
                            slotData[flagsIndex] &= ~1;
                        }
                        else
                        {
                            slotData[flagsIndex] &= ~0x30;
                        }
                    }
                    else if (sceneId == 35)
                    {
                        // A full object starts driving off. With flag 2 (kind 10) a moving copy
                        // leaves from the same place and the amount resets to 0; otherwise the
                        // object itself leaves.
                        if (slotData[objbase + 12] - slotData[objbase + 11] <= 0)
                        {
                            if ((slotData[flagsIndex] & 2) != 0)
                            {
                                slotData[objbase + 6] = slotData[objbase + 2];
                                slotData[objbase + 7] = slotData[objbase + 3];
                                slotData[flagsIndex] |= 0x30;
                                slotData[objbase + 11] = 0;
                            }
                            else
                            {
                                slotData[flagsIndex] |= 0x10;
                            }
                        }
                    }
                    else if (sceneId == 64)
                    {
                        int kind = slotData[objbase + 10];
                        long now = time;
                        int level = GameMain.min(day, tableLevels) - 1;

                        // Kind 6 loses one unit per rainIntervals period, its first decay delayed
                        // by up to 8000 more. Its sprite frame shows amount × 5.
                        if (kind == 6)
                        {
                            int amount = slotData[objbase + 11];
                            if (decayTimers[index] == -1)
                            {
                                decayTimers[index] = now + rainIntervals[level] + GameMain.randomInt(8000);
                            }

                            if (decayTimers[index] < now)
                            {
                                if (amount > 0)
                                {
                                    amount = GameMain.max(amount - 1, 0);
                                    slotData[objbase + 11] = amount;
                                }

                                decayTimers[index] = now + rainIntervals[level];
                            }

                            if (rainSprites != null)
                            {
                                rainSprites[index].setFrame(amount * 5);
                            }
                            // The first emission check comes within 1000, later ones after
                            // cloudDelay. Below 3 units the check repeats every 250.
                            if (cloudTimers[index] == -1)
                            {
                                cloudTimers[index] = now + GameMain.randomInt(1000);
                            }
                            if (cloudTimers[index] < now)
                            {
                                if (amount >= 3)
                                {
                                    int facing = slotData[objbase + 9];
                                    int col = slotData[objbase];
                                    int row = slotData[objbase + 1];

                                    // The new item starts in the neighbouring cell in the facing
                                    // direction. For example, facing 4|16 moves one column right
                                    // and one row down.
                                    if ((facing & 2) != 0)
                                    {
                                        col--;
                                    }
                                    if ((facing & 4) != 0)
                                    {
                                        col++;
                                    }
                                    if ((facing & 8) != 0)
                                    {
                                        row--;
                                    }
                                    if ((facing & 0x10) != 0)
                                    {
                                        row++;
                                    }

                                    // Exactly 3 units emit type 1 and any more emit type 3.
                                    // Emission does not use up units.
                                    if (slotData[objbase + 11] == 3)
                                    {
                                        spawnSprite(col, row, 1, facing, cloudNames);
                                    }
                                    else
                                    {
                                        spawnSprite(col, row, 3, facing, cloudNames);
                                    }

                                    if ((eventFlags & 0x10) == 0)
                                    {
                                        eventFlags |= 0x10;
                                    }

                                    cloudTimers[index] = now + cloudDelay;
                                }
                                else
                                {
                                    cloudTimers[index] = now + 250;
                                }
                            }

                            // The first amount cells show colour indices 0, 1 and so on, and the
                            // rest are empty. For example, amount 2 gives {0, 1, -1, -1}.
                            for (int cell = 0; cell < slotTypes[index].length; cell++)
                            {
                                if (cell < amount)
                                {
                                    slotTypes[index][cell] = cell;
                                }
                                else
                                {
                                    slotTypes[index][cell] = -1;
                                }
                            }
                        }
                        else if (kind == 7)
                        {
                            // Kind 7 loses one unit per windIntervals period, its first decay
                            // delayed by up to 6000 more. It raises event bit 0x40 on reaching 1
                            // and 0x80 on reaching 0; reaching 0 costs 4 health.
                            int amount = slotData[objbase + 11];

                            if (decayTimers[index] == -1)
                            {
                                decayTimers[index] = now + windIntervals[level] + GameMain.randomInt(6000);
                            }

                            if (decayTimers[index] < now)
                            {
                                if (amount > 0)
                                {
                                    amount = GameMain.max(amount - 1, 0);

                                    if (amount == 1 && (eventFlags & 0x40) == 0)
                                    {
                                        eventFlags |= 0x40;
                                    }
                                    if (amount == 0)
                                    {
                                        if ((eventFlags & 0x80) == 0)
                                        {
                                            eventFlags |= 0x80;
                                        }
                                        health -= 4;
                                    }

                                    slotData[objbase + 11] = amount;
                                    decayTimers[index] = now + windIntervals[level];
                                }
                                else
                                {
                                    // An empty kind 7 object keeps costing 4 health each second
                                    // until an arrival refills it.
                                    health -= 4;
                                    decayTimers[index] = now + 1000;
                                }
                            }

                            if (rainSprites != null)
                            {
                                rainSprites[index].playAnimation(pestNames[amount]);
                            }
                        }
                    }
                }

                // Spawning and day-completion checks run only when spawnCmdTimer has passed, not
                // every frame.
                if (spawnCmdTimer < time)
                {
                    if (sceneId == 35)
                    {
                        for (int index = 0; index < 8; index++)
                        {
                            pestCounts[index] = 0;
                        }

                        // count what the targets still need
                        allClear = true;
                        // For each kind below 8 this sums the units still needed over all objects,
                        // and allClear stays true only if none of them needs any. Kind 10 is
                        // outside this range and does not count.
                        for (int index = 0; index < 20; index++)
                        {
                            int kind = slotData[index * 13 + 10];
                            if (kind == -1) continue;

                            if (kind < 8)
                            {
                                int needed = slotData[index * 13 + 12] - slotData[index * 13 + 11];
                                if (needed > 0)
                                {
                                    allClear = false;
                                }
                                pestCounts[kind] += needed;
                            }
                        }

                        // Items already travelling are subtracted so that no more are spawned than
                        // are needed; negative counts are raised to 0 below.
                        for (int index = 0; index < slotCount; index++)
                        {
                            int type = objectData[index << 4];
                            if (type == -1) continue;
                            if (type < 8)
                            {
                                pestCounts[type]--;
                            }
                        }

                        pestTotal = 0;
                        for (int index = 0; index < 8; index++)
                        {
                            if (pestCounts[index] < 0)
                            {
                                pestCounts[index] = 0;
                            }
                            pestTotal += pestCounts[index];
                        }

                        // If no kind is needed the check repeats in 500; a successful spawn
                        // replaces this with actionDelay.
                        spawnCmdTimer = time + 500;
                        int tries = actionCount;
                        // The search starts one past a random offset from the last spawned kind
                        // and cycles through all actionCount kinds. For example, actionCmdI 1 plus
                        // 2 tries kinds 0, 1, 2 and 3.
                        int pick = actionCmdI + GameMain.randomInt(actionCount);

                        for (int index = 0; index < tries; index++)
                        {
                            pick = (pick + 1) % actionCount;

                            if (pestCounts[pick] <= 0) continue;

                            // Items enter at the spawn cell heading down (16); the result is
                            // ignored, so nothing spawns when all slots are full.
                            spawnSprite(spawnColsI, spawnRowI, pick, 16, null);
                            actionCmdI = pick;
                            spawnCmdTimer = time + actionDelay;

                            int bit = 1 << pick;
                            if ((eventFlags & bit) == 0)
                            {
                                eventFlags |= bit;
                            }

                            break;
                        }
                    }
                    else if (sceneId == 64)
                    {
                        int level = GameMain.min(day, tableLevels);
                        // Scene 64 finishes a day when hitCount reaches the threshold for its
                        // table row; until then it spawns one item per actionDelay.
                        allClear = hitCount >= hitThresholds[level - 1];

                        if (!allClear)
                        {
                            spawnCmdTimer = time + 500;
                            spawnCmdTimer = time + actionDelay;
                            int roll = GameMain.randomInt(100);

                            // A roll above spawnChance spawns type 0, otherwise type 2, so a
                            // higher spawnChance means more type 2 items.
                            if (roll > spawnChance)
                            {
                                spawnSprite(spawnColsI, spawnRowI, 0, 16, cloudNames);
                            }
                            else
                            {
                                spawnSprite(spawnColsI, spawnRowI, 2, 16, cloudNames);
                            }
                        }
                    }
                }

                rebuildDrawList();

                // newRecord compares score with GameMain.bestTimes at the current level; it is
                // only set here, never cleared.
                if (score > GameMain.bestTimes[GameMain.currentLevel])
                {
                    newRecord = true;
                }

                // A completed day calls resetDay at once, which clears the moving slots and
                // objects. Health at or below zero is clamped to 0 before endGame, unless state is
                // already 4.
                if (health > 0 || state == 4)
                {
                    if (allClear)
                    {
                        day++;
                        resetDay();
                    }
                }
                else
                {
                    health = 0;
                    endGame();
                }

                updateHud();
            }
            break;

        case 2:
            canvas.updatePause();
            break;

        case 3:
            updateIntro();
            break;

        case 4:
            updateGameOver();
            break;

        default:
            break;
        }
    }

    // level objects: 20 entries of 13 ints
    private int[] slotData;
    /**
     * Triples of world x, y and frame value, filled by rebuildDrawList and read by render.
     */
    private int[] drawList;
    /**
     * Draw order as indices into drawList triples; rebuildDrawList sets it to identity.
     */
    private int[] spawnIndices;
    /**
     * Frame value for each item type: cropTiles in scene 35, winddir in scene 64.
     */
    private int[] spawnCols;
    private int drawCount;
    /**
     * Tile index for each of the six direction indices, filled by startLevel and written into the
     * map by stepWorker.
     */
    private int[] turnTiles = unpackInts(45, "");
    /**
     * Pairs of next direction index and required exit bits, walked by stepWorker.
     */
    private int[] turnTable = unpackInts(19, "");
    // switches: 9 entries of col, row, direction, exit mask
    private int[] pestData;
    /**
     * The cell where new items enter, chosen in resetDay from the last type 0 level object.
     */
    private int spawnColsI;
    private int spawnRowI;
    private int slotCount;
    /**
     * Speed given to each new item: the day's table value times tileW.
     */
    private int moveSpeed;
    /**
     * Time of the next spawn check, in the same units as time.
     */
    private long spawnCmdTimer = 0L;
    private int actionDelay;
    /**
     * Delay between emissions from a kind 6 object in scene 64; 0 in scene 35.
     */
    private int cloudDelay;
    /**
     * Roll threshold for spawning type 2 instead of type 0 in scene 64.
     */
    private int spawnChance;
    private int[] chanceTable;
    /**
     * Number of rows in the per-day tables; later days reuse the last row.
     */
    private int tableLevels;
    /**
     * Last usable layout index plus one, taken from mapCount.
     */
    private int layoutCount;
    private int[] pestSpawnsA;
    private int[] pestDelaysA;
    private int[] pestSpawnsC;
    private int[] pestDelaysC;
    private int[] cloudDelaysC;
    private int[] rainIntervals;
    private int[] windIntervals;
    private int[] spawnChancesC;
    private int[] hitThresholds;
    private String[] cloudNames;
    private int[] iconFrames;
    private int[] cropTiles;
    private int[] winddir;
    private int[] barColors;
    private String[] actionNames;
    private String[] vehicleNames;
    private String[] pestNames;
    /**
     * Per-day speed and spawn delay tables chosen for the scene by startLevel.
     */
    private int[] pestSpawns;
    private int[] pestDelays;
    private int[] pestCountTable;
    /**
     * Number of item kinds that scene 35 cycles through when choosing what to spawn.
     */
    private int actionCount;
    /**
     * Last kind spawned in scene 35; the next search starts after it.
     */
    private int actionCmdI;
    /**
     * Tiles per second for driving objects.
     */
    private int pestChance;
    /**
     * Sum of the still-needed counts from the last scene 35 spawn check.
     */
    private int pestTotal;
    /**
     * Scene 64 arrivals of type 1 or 3, reset each day and compared with hitThresholds.
     */
    private int hitCount;
    /**
     * Set by the spawn check; when true, updateFrame moves to the next day.
     */
    private boolean allClear;
    /**
     * Units still needed for each kind below 8, minus items already moving.
     */
    private int[] pestCounts;
    /**
     * True only in scene 64; turns on the cell boxes in render.
     */
    private boolean pestFlag;
    private int colorCount;
    private int cellCount;
    /**
     * Four colour indices per object for its box; set in scene 64 from a kind 6 object's amount.
     */
    private int[][] slotTypes;
    /**
     * Box size in pixels for the vertical layout; the horizontal layout swaps them.
     */
    private int boxW;
    private int boxH;
    private int cellSize;
    private int boxHalfW;
    private int boxHalfH;
    /**
     * Box cell colours, indexed by the values in slotTypes below colorCount.
     */
    private int[] colors;
    /**
     * Per-object decay and emission deadlines in scene 64, with -1 meaning not scheduled.
     */
    private long[] decayTimers;
    private long[] cloudTimers;
    /**
     * Frame layers selected by the high byte of a frame value; startLevel fills only layers 0 and
     * 1.
     */
    private Sprite[] layers = new Sprite[4];
    /**
     * Animated sprites per moving slot and per object index, created only in scene 64.
     */
    private Sprite[] iconSprites = null;
    private Sprite[] rainSprites = null;
    /**
     * Frame source for moving items in scene 35; null in scene 64.
     */
    private Sprite iconSprite;
}
