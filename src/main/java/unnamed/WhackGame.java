/*
 * Runs a round of a hole-hitting game on up to nine holes. Each slot's packed int in slotState
 * holds the piece kind and its phase, and slotTime records when that phase began. startLevel reads
 * hole positions from the map's frame data and sets the tuning values, and updateAnimals resets a
 * round. update then drives a state machine through a key tutorial, play, round messages and game
 * over, while paint draws each piece rising out of or sinking into its hole from the same
 * slotState and slotTime. During play, key codes 1 to 9 hit slots: a hit may score, cost or
 * restore timer (the energy bar), or start a timed slow or fast mode, and pieces left standing
 * drain the timer until it reaches zero and the game-over path runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WhackGame extends PlayScene {
    // Slot state: top byte is the kind, bits 16-23 the level it appears from,
    // the low byte a hit count or a target slot; the bits below are flags.
    private static final int S0 = 0;
    /**
     * Rise phase. It is set at spawn unless the type carries S4; updateSlot clears it after
     * stunDuration ms (doubled in fast mode), and paint lifts the sprite by a growing share of its
     * frame width.
     */
    private static final int S1 = 0x100;
    /**
     * Sink phase, set by the leave roll in updateSlot; after dropDuration ms the slot goes back to
     * an empty hole.
     */
    private static final int S2 = 0x200;
    /**
     * A type with this bit spawns already fully up, with no S1 rise phase.
     */
    private static final int S4 = 0x1000;
    /**
     * Blocks the leave roll in updateSlot from starting a sink.
     */
    private static final int S5 = 0x2000;
    /**
     * Makes the leave roll remove the piece at once instead of sinking it; this is checked before
     * S5.
     */
    private static final int S6 = 0x4000;
    /**
     * Pieces with this bit drain timer on each 750 ms tick once their rise is over.
     */
    private static final int S7 = 0x8000;
    private static final int KIND_MASK = 0xFF000000;
    private static final int LOW_MASK = 255;
    /**
     * Open state used by kinds 8, 9 and 10: kinds 8 and 9 score only while it is set, and kind 10
     * sets it for 1000 ms.
     */
    private static final int OPEN_FLAG = 1024;
    /**
     * Sent once through grantAchievement after nine hits landed on "cracking" animations.
     */
    private static final int ALL_CRACKED = 2048;
    /**
     * The constructor sets this to 8, and every mode == 8 branch below depends on that value.
     */
    private int mode;
    /**
     * Pixel centre of each hole, indexed by slot number minus one; -1 in both arrays marks a slot
     * with no hole, and updateAnimals turns such slots into kind 0.
     */
    private int[] slotX = new int[9];
    private int[] slotY = new int[9];
    /**
     * True when the map entry asked for the rise and sink offset and clip in paint; other holes
     * draw their piece at the centre.
     */
    private boolean[] slotActive = new boolean[9];
    /**
     * Collects frame deltas until it passes 250 ms (500 in fast mode), which makes that frame a
     * swing frame.
     */
    private long swingTimer;
    /**
     * One field shared by all empty holes: on a swing frame each empty hole flips it, so holes
     * visited in turn alternate between the spawn roll and the bonus roll.
     */
    private int toggleState;
    private int[] slotState = new int[9];
    /**
     * Start of each slot's current phase, read by the rise and sink timing, the 5000 ms leave
     * delay, the 3000 ms open toggle and the kind-10 close.
     */
    private long[] slotTime = new long[9];
    /**
     * Spawn table in the slotState layout, indexed in step with slotAnims.
     */
    private int[] slotTypes;
    /**
     * Number of slotTypes entries whose level byte is non-zero and at most cycle; spawnAt draws
     * its pick below this count.
     */
    private int availableTypes;
    private String[] slotAnims;
    private int[] bonusTypes;
    /**
     * Each spawn roll succeeds with a 1 in spawnRate chance; 0 turns off rolled spawns.
     */
    private int spawnRate;
    /**
     * 1 in missChance chance per swing frame that a piece up for 5000 ms leaves.
     */
    private int missChance;
    /**
     * 1 in alertChance chance per swing frame that kinds 8 and 9 try to toggle open.
     */
    private int alertChance;
    /**
     * 1 in bonusChance chance that an empty hole's bonus roll places a bonusTypes piece.
     */
    private int bonusChance;
    /**
     * Rise duration in ms; it shrinks by stunGrowth each cycle down to 250.
     */
    private int stunDuration;
    /**
     * Sink duration in ms; it shrinks by dropGrowth each cycle down to 250.
     */
    private int dropDuration;
    /**
     * Added to spawnRate on each cycle step, so spawns get more likely.
     */
    private int spawnDecay;
    private int spareA, spareB;
    private int bonusDecay;
    private int stunGrowth;
    private int dropGrowth;
    /**
     * When set, a swing frame with no piece on the board forces a spawn.
     */
    private boolean autoAdvance;
    private boolean slowMode;
    /**
     * Game time at which slow mode ends; hitting a kind-11 piece sets it 10000 ms ahead.
     */
    private long slowUntil2;
    private boolean fastMode;
    /**
     * Game time at which fast mode ends; while fast mode is on every duration is doubled.
     */
    private long fastUntil;
    /**
     * Time of the last timer-drain tick.
     */
    private long lastTick;
    /**
     * Tutorial progress: entry i turns true once key code i+1 has been typed.
     */
    private boolean[] doneFlags = new boolean[9];
    /**
     * Counts hits that land during a "cracking" animation; -1 once the achievement has been
     * granted.
     */
    private int crackCount;
    private SpriteSet spriteSet;
    /**
     * One animator per slot, drawing that slot's piece from spriteSet.
     */
    private SpriteAnimator[] slots2 = new SpriteAnimator[9];
    private SpriteSet refSprites;
    /**
     * Draws the hammer at the last slot whose key was typed.
     */
    private SpriteAnimator animator;
    private String hammerAnim;
    
    public WhackGame(int level) {
        super(null, 4, 8);
        mode = 8;
    }
    
    /**
     * Loads the sprites and map, reads the holes, sets the tuning, then resets the round.
     */
    public final void startLevel() {
        refSprites = new SpriteSet(GameScreen.instance);
        refSprites.load("/wac.png", "/wac.dat", "/wac.ani");
        // Shares its argument with the spriteSet call below.
        refSprites.centerOrigin(34);
        
        animator = new SpriteAnimator(refSprites);
        hammerAnim = "hammer";
        super.loadMap("/dam", "/dam", null);
        super.setFrame(0);
        
        spriteSet = new SpriteSet(GameScreen.instance);
        spriteSet.load("/ds.png", "/ds.dat", "/ds.ani");
        spriteSet.centerOrigin(34);
        
        for (int i = 0; i < slots2.length; i++) {
            slots2[i] = new SpriteAnimator(spriteSet);
        }
        
        // For example, 0x0304B000 is kind 3, usable from cycle 4, with S7, S5 and S4 set, so it
        // appears fully up, never sinks from the leave roll and drains timer; 0x0803B400 also
        // carries OPEN_FLAG, so that kind-8 piece starts open.
        slotTypes = new int[]{0x0201B000, 0x0304B000, 0x0409B000, 0x06057000,
                              0x08033000, 0x0803B400, 0x090C3000, 0x090CB400, 0x05077000};
        
        // Animation names picked by the same index as slotTypes.
        slotAnims = new String[]{"sh1","dh2","th3","bad","aoff","aon","ab","ag","th3"};
        
        // Low bits 0x7000 are S6, S5 and S4: these pieces appear fully up and vanish at once when
        // the leave roll hits.
        bonusTypes = new int[]{0x0C007000, 0x0D007000};
        
        // Starting tuning; the per-cycle deltas below are applied each time cycle grows.
        spawnRate = 33;
        missChance = 5;
        alertChance = 1;
        bonusChance = 550;
        stunDuration = 2000;
        dropDuration = 2000;
        spawnDecay = -3;
        spareA = 0;
        spareB = 0;
        bonusDecay = -1;
        stunGrowth = -100;
        dropGrowth = -100;
        autoAdvance = true;
        
        super.setWaveDelay(2);
        
        // Marks every slot as having no hole before the map entries fill the ones it places.
        for (int i = 0; i < 9; i++) {
            slotX[i] = slotY[i] = -1;
            slotActive[i] = false;
        }
        
        // Entries are 12 bytes each, and type 3 entries place a hole. Bytes 0 and 2 are its cell,
        // byte 8 the 1-based slot number and byte 9 == 1 turns on the rise/sink offset and clip in
        // paint.
        for (int i = 0; i < frameFlags; i++) {
            int type;
            // Only type-3 entries place a hole; other entries leave their slot at -1.
            if ((type = (frameData[i * 12 + 7] & LOW_MASK)) == 3) {
                int cellX = (frameData[i * 12] & LOW_MASK);
                int cellY = (frameData[i * 12 + 2] & LOW_MASK);
                int slotNo = (frameData[i * 12 + 8] & LOW_MASK);
                int flag = (frameData[i * 12 + 9] & LOW_MASK);
                // Converts the 1-based slot number in the entry to an array index.
                int slot = slotNo - 1;
                
                // Cell coordinates times tile size plus half a tile gives the cell's centre pixel.
                slotX[slot] = (cellX * tileWidth) + halfTileWidth;
                slotY[slot] = (cellY * tileHeight) + halfTileHeight;
                // Shifts the centre by the map's vertical offset so it matches where the map is
                // drawn.
                slotY[slot] -= offsetY;
                slotY[slot] += 0;
                slotActive[slot] = flag == 1;
            }
        }
        // Overlay text index shown at start; it stays -1 unless mode is 8.
        int startIndex = -1;
        // Clears any overlay left over before the new round queues its own text.
        game.overlay.close();
        game.overlay.reset();
        
        if (mode == 8) {
            game.setSound("/energy3.mid", "audio/midi", 1);
            game.loopSound(1, -1);
            // maxEnergy is the full value of timer, which updateAnimals copies into timer.
            maxEnergy = 1200;
            goldThreshold = 120;
            silverThreshold = 200;
            bronzeThreshold = 250;
            startIndex = 50;
        }
        
        game.setupLayout(this, 7);
        game.setBarStyle(maxEnergy, 0xF9F400, 0xF93400);
        // This must come after the hole positions and slotTypes are set, because it builds
        // slotState from slotX and slotY and counts spawnable types.
        updateAnimals();
        isNewRecord = false;
        game.overlay.addText(startIndex, null);
    }
    
    /**
     * Resets one round: score, timer, cycle, the phase clocks, all slots, and the slow and fast
     * modes. It then picks state 3 when powerFlags bit 1 shows the key tutorial was done, or state
     * 5 to run the tutorial first.
     */
    private void updateAnimals() {
        long now = GameScreen.gameTime();
        
        countActiveSpawns();
        
        killCount = 0;
        score = 0;
        timer = maxEnergy;
        cycle = 1;
        startTime = now;
        swingTimer = 0;
        toggleState = 0;
        
        if (mode == 8) {
            // Slots without a hole become kind 0 and the rest become kind 1, an empty hole.
            for (int i = 0; i < slotState.length; i++) {
                if (slotX[i] == -1 && slotY[i] == -1)
                    slotState[i] = 0;
                else
                    slotState[i] = 0x01000000;
            }
        }
        
        for (int i = 0; i < slotTime.length; i++)
            slotTime[i] = 0;
        
        slowMode = false;
        // Setting the end times to now keeps any leftover mode from outlasting the reset.
        slowUntil2 = now;
        fastMode = false;
        fastUntil = now;
        lastTick = now;
        
        if (mode == 8) {
            // Clears every slot's animation so no piece is drawn at the start.
            for (int i = 0; i < slots2.length; i++)
                slots2[i].setAnimation(null);
        }
        
        boolean ready;
        
        if (mode == 8) {
            ready = (powerFlags & 1) != 0;
        } else {
            ready = true;
        }
        
        if (ready)
            state = 3;
        else
            state = 5;
    }
    
    /**
     * Each frame, the current state decides the work: state 1 plays, 3 and 4 hand off to round
     * message and result code, 2 finishes the level, 5 starts the tutorial, and 0 waits for the
     * tutorial keys after the switch.
     */
    public final void update(int delta) {
        // Runs before the switch, so map tiles animate in every state.
        advanceTiles(true);
        
        switch (state) {
            case 1:
                long now = GameScreen.gameTime();
                int limitMul;
                boolean swing;
                
                // Fast mode doubles every time limit used in this frame.
                if (fastMode)
                    limitMul = 2;
                else
                    limitMul = 1;
                
                swingTimer += delta;
                
                // For example, with 100 ms frames swingTimer reaches 300 on the third frame,
                // passes 250, and that frame becomes a swing frame.
                if (swing = swingTimer > (250 * limitMul)) {
                    swingTimer = 0;
                }
                // Slots named as the target of a kind-5 piece; their own key is claimed by that
                // piece, so the slot itself ignores it.
                boolean[] occupied = new boolean[9];
                
                for (int i = 0; i < slotState.length; i++) {
                    if ((slotState[i] & KIND_MASK) == 0x05000000)
                        occupied[(slotState[i] & LOW_MASK)] = true;
                }
                
                for (int i = 0; i < slotState.length; i++) {
                    
                    boolean pressed = false;
                    
                    // A kind-5 piece answers the key of its target slot (low byte plus one) and
                    // ignores slow mode.
                    if ((slotState[i] & KIND_MASK) == 0x05000000)
                        pressed = GameScreen.keyTyped((slotState[i] & LOW_MASK) + 1);
                    else if (occupied[i])
                        pressed = false;
                    else {
                        // Slow mode mirrors the keys: slot 0 answers key 9 and slot 8 answers key
                        // 1.
                        if (slowMode)
                            pressed = GameScreen.keyTyped(9 - i);
                        else
                            pressed = GameScreen.keyTyped(i + 1);
                    }
                    
                    if (pressed) {
                        // The hammer shows at the slot even when the hit lands on an empty hole.
                        animator.setAnimation(hammerAnim);
                        animator.setPosition(slotX[i], slotY[i]);
                        long hitTime = now;
                        int slotIndex = i;
                        
                        AnimState anim;
                        // Counts across all slots; nine such hits trigger the one grant.
                        if (crackCount != -1 && (anim = this.slots2[slotIndex].current()) != null) {
                            AnimState same = anim;
                            if (anim.name.equals("cracking")) {
                                this.crackCount++;
                                
                                if (this.crackCount == 9) {
                                    GameScreen.grantAchievement(ALL_CRACKED);
                                    this.crackCount = -1;
                                }
                            }
                        }
                        switch (this.slotState[slotIndex] & KIND_MASK) {
                            // Hitting an empty hole costs 5 timer; the first time in mode 8, it
                            // also queues the explanation set under powerFlags bit 0x4.
                            case 0x01000000:
                                this.timer -= 5;
                                int changed = 0;
                                if (this.mode == 8 && ((this.powerFlags & 0x4) == 0)) {
                                    changed = 1;
                                    this.powerFlags |= 0x4;
                                }
                                if (changed != 0) {
                                    SpriteSet[] items = {
                                        this.spriteSet, this.game.overlay.icon,
                                        this.refSprites, this.game.overlay.icon,
                                        this.game.overlay.icon
                                    };
                                    int[] frames = {
                                        this.spriteSet.findFrame("ref", 0), 0, 1, 1, 4
                                    };
                                    this.game.overlay.addItems(-1, null, items, frames);
                                }
                                break;
                                
                            // A single-hit piece scores and clears; powerFlags bit 0x2 gates a
                            // one-time overlay item.
                            case 0x02000000:
                                this.score++;
                                this.updateObjects(slotIndex);
                                changed = 0;
                                if (this.mode == 8) {
                                    if ((this.powerFlags & 0x2) == 0) {
                                        changed = 1;
                                        this.powerFlags |= 0x2;
                                    }
                                }
                                if (changed != 0)
                                    this.game.overlay.addItem(-1, null, this.game.overlay.icon, 5);
                                
                                break;
                                
                            // Multi-hit piece spawned with count 2: the first hit leaves 1 and
                            // shows frame "dh1", and the second reaches 0, scores and clears the
                            // slot.
                            case 0x03000000: {
                                int count = this.slotState[slotIndex] & LOW_MASK;
                                if (--count == 0) {
                                    this.score++;
                                    this.updateObjects(slotIndex);
                                    break;
                                }
                                // Keeps kind and flags, replacing only the remaining-hit count in
                                // the low byte.
                                this.slotState[slotIndex] = (this.slotState[slotIndex] & ~LOW_MASK) | count;
                                int frame;
                                if ((frame = this.spriteSet.find("dh" + count)) != -1)
                                    this.slots2[slotIndex].setFrameIndex(frame);
                                break;
                            }
                                
                            // Spawned with count 3, so it needs three hits and shows "th2", then
                            // "th1", before scoring.
                            case 0x04000000: {
                                int count = this.slotState[slotIndex] & LOW_MASK;
                                if (--count == 0) {
                                    this.score++;
                                    this.updateObjects(slotIndex);
                                    break;
                                }
                                this.slotState[slotIndex] = (this.slotState[slotIndex] & ~LOW_MASK) | count;
                                int frame;
                                if ((frame = this.spriteSet.find("th" + count)) != -1)
                                    this.slots2[slotIndex].setFrameIndex(frame);
                                break;
                            }
                                
                            case 0x05000000:
                                this.score++;
                                this.updateObjects(slotIndex);
                                break;
                                
                            // This kind is a penalty piece: hitting it costs 5 timer and leaves it
                            // in place.
                            case 0x06000000:
                                this.timer -= 5;
                                break;
                                
                            case 0x07000000:
                                this.score++;
                                this.updateObjects(slotIndex);
                                break;
                                
                            // While closed, a hit does nothing.
                            case 0x08000000:
                                if ((this.slotState[slotIndex] & OPEN_FLAG) != 0) {
                                    this.score++;
                                    this.updateObjects(slotIndex);
                                }
                                break;
                                
                            // Scores when open; when closed a hit costs 5 timer instead.
                            case 0x09000000:
                                if ((this.slotState[slotIndex] & OPEN_FLAG) != 0) {
                                    this.score++;
                                    this.updateObjects(slotIndex);
                                    break;
                                }
                                this.timer -= 5;
                                break;
                                
                            // Opens the slot and restarts its clock; the not-hit branch closes it
                            // again after 1000 ms.
                            case 0x0A000000:
                                this.slotState[slotIndex] |= OPEN_FLAG;
                                this.slotTime[slotIndex] = hitTime;
                                this.slots2[slotIndex].setAnimation("open");
                                break;
                                
                            case 0x0B000000:
                                // Turns on mirrored keys for 10000 ms; the check at the end of
                                // play turns it off.
                                this.slowMode = true;
                                this.slowUntil2 = (hitTime + (long)10000);
                                this.updateObjects(slotIndex);
                                break;
                                
                            case 0x0C000000:
                                // Adds 20 timer, capped at maxEnergy.
                                this.timer += 20;
                                if (this.timer > this.maxEnergy)
                                    this.timer = this.maxEnergy;
                                this.updateObjects(slotIndex);
                                break;
                                
                            case 0x0D000000:
                                // Fast mode doubles swing, tick and phase durations for 10000 ms.
                                this.fastMode = true;
                                this.fastUntil = hitTime + 10000;
                                this.updateObjects(slotIndex);
                                break;
                        }
                    } else {
                        long hitTime = now;
                        boolean swingNow = swing;
                        int slotIndex = i;
                        // Time since the slot's phase began, used by the kind-10 close.
                        int elapsed = (int)(hitTime - this.slotTime[slotIndex]);
                        
                        switch (this.slotState[slotIndex] & KIND_MASK) {
                            // Empty holes act only on swing frames, alternating through
                            // toggleState between a normal spawn roll and a bonus roll.
                            case 0x01000000:
                                if (swingNow) {
                                    if (this.toggleState == 0) {
                                        this.spawnAt(slotIndex, hitTime, false);
                                        this.toggleState = 1;
                                    } else {
                                        long spawnNow = hitTime;
                                        int spawnSlot = slotIndex;
                                        
                                        if (this.bonusChance != 0) {
                                            if (MathUtil.random(this.bonusChance) == 0) {
                                                int type;
                                                // As in spawnAt, S4 types start fully up and others
                                                // start in the rise phase.
                                                if (((type = this.bonusTypes[MathUtil.random(this.bonusTypes.length)]) & S4) != 0) {
                                                    this.slotState[spawnSlot] = type;
                                                } else {
                                                    this.slotState[spawnSlot] = (S1 | type);
                                                }
                                                this.slotTime[spawnSlot] = spawnNow;
                                                
                                                if (this.mode == 8)
                                                    this.slots2[spawnSlot].setAnimation("jet");
                                            }
                                        }
                                        this.toggleState = 0;
                                    }
                                }
                                break;
                            // If these kinds escape by sinking, 1 timer is lost.
                            case 0x02000000:
                            case 0x03000000:
                            case 0x04000000:
                                this.updateSlot(slotIndex, true, swingNow, this.missChance);
                                break;
                                
                            // These kinds may leave without cost.
                            case 0x05000000:
                            case 0x06000000:
                            case 0x0B000000:
                            case 0x0C000000:
                            case 0x0D000000:
                                this.updateSlot(slotIndex, false, swingNow, this.missChance);
                                break;
                                
                            // A leave chance of 0 turns off the leave roll, so this kind stays
                            // until hit.
                            case 0x07000000:
                                this.updateSlot(slotIndex, true, swingNow, 0);
                                break;
                                
                            // On swing frames the slot toggles between open ("aon") and closed
                            // ("aoff"), but trySetOpen refuses until 3000 ms after slotTime; with
                            // alertChance at 1 it toggles on the first swing frame after that.
                            // Each toggle restarts slotTime, which also restarts the 5000 ms leave
                            // delay in updateSlot.
                            case 0x08000000:
                                if ((this.slotState[slotIndex] & OPEN_FLAG) != 0) {
                                    if (swingNow &&
                                            (this.alertChance != 0) &&
                                            (MathUtil.random(this.alertChance) == 0) &&
                                            (this.trySetOpen(slotIndex, false)))
                                        this.slots2[slotIndex].setAnimation("aoff");
                                } else {
                                    if (swingNow && (this.alertChance != 0) &&
                                            (MathUtil.random(this.alertChance) == 0) &&
                                            (this.trySetOpen(slotIndex, true)))
                                        this.slots2[slotIndex].setAnimation("aon");
                                }
                                this.updateSlot(slotIndex, false, swingNow, this.missChance);
                                break;
                            // Same toggle as kind 8, with the "ag" and "ab" animations.
                            case 0x09000000:
                                if ((this.slotState[slotIndex] & OPEN_FLAG) != 0) {
                                    if (swingNow && (this.alertChance != 0) &&
                                            (MathUtil.random(this.alertChance) == 0) &&
                                            (this.trySetOpen(slotIndex, false)))
                                        this.slots2[slotIndex].setAnimation("ab");
                                } else {
                                    if (swingNow && (this.alertChance != 0) &&
                                            (MathUtil.random(this.alertChance) == 0) &&
                                            (this.trySetOpen(slotIndex, true)))
                                        this.slots2[slotIndex].setAnimation("ag");
                                }
                                this.updateSlot(slotIndex, false, swingNow, this.missChance);
                                break;
                                
                            // Closes an opened kind-10 slot 1000 ms after it was hit.
                            case 0x0A000000:
                                if ((this.slotState[slotIndex] & OPEN_FLAG) != 0 && (elapsed >= 1000)) {
                                    this.slotState[slotIndex] &= ~OPEN_FLAG;
                                    this.slotTime[slotIndex] = hitTime;
                                    this.slots2[slotIndex].setAnimation(null);
                                }
                                break;
                        }

                    }
                }
                
                // On a swing frame with no piece anywhere, one is forced into a random hole,
                // skipping the spawnRate roll.
                if (autoAdvance) {
                    if (swing) {
                        if (allEmpty()) {
                            int hole = randomHole();
                            if (hole != -1) spawnAt(hole, now, true);
                        }
                    }
                }
                
                // Drain tick every 750 ms (1500 in fast mode).
                if (now - lastTick > (limitMul * 750)) {
                    lastTick = now;
                    
                    for (int i = 0; i < slotState.length; i++) {
                        // Only pieces whose rise has ended drain; a sinking piece still counts.
                        if (((slotState[i] & S7) != 0)
                                && ((slotState[i] & S1) == 0)) {
                            int kind = slotState[i] & KIND_MASK;
                            int count = slotState[i] & LOW_MASK;
                            
                            // Multi-hit kinds drain their remaining hits: a kind-4 piece with 3
                            // left costs 3 per tick.
                            if ((kind == 0x04000000) || (kind == 0x03000000))
                                timer -= (1 * count);
                            else
                                timer--;
                        }
                    }
                    
                }
                

                // startTime is set once per round, so level n ends after 16500*n ms in total.
                // Level 2 starts at 16.5 s and level 3 at 33 s.
                long elapsed3 = GameScreen.gameTime() - this.startTime;

                // Each step makes play harder before the next spawns.
                if (elapsed3 > (16500 * this.cycle)) {
                    this.cycle++;
                    
                    if (this.spawnRate != 0) {
                        // For example, 33 becomes 30, then 27, with a floor of 5.
                        this.spawnRate += this.spawnDecay;
                        if (this.spawnRate < 5) this.spawnRate = 5;
                    }

                    if (this.missChance != 0) {
                        this.missChance = this.missChance;
                        if (this.missChance < 1) this.missChance = 1;
                    }

                    if (this.alertChance != 0) {
                        this.alertChance = this.alertChance;
                        if (this.alertChance < 0) this.alertChance = 0;
                    }

                    if (this.bonusChance != 0) {
                        // 550 becomes 549 per step, with a floor of 5.
                        this.bonusChance += this.bonusDecay;
                        if (this.bonusChance < 5) this.bonusChance = 5;
                    }

                    // For example, 2000 becomes 1900 per step; after 18 steps the 250 floor holds.
                    this.stunDuration += this.stunGrowth;
                    if (this.stunDuration < 250) this.stunDuration = 250;

                    this.dropDuration += this.dropGrowth;
                    if (this.dropDuration < 250) this.dropDuration = 250;

                    // Recounts the spawn table so types whose level has now been reached can be
                    // drawn.
                    this.countActiveSpawns();
                    this.updateWaves();
                }
                
                // Flags a new record as soon as score passes the stored best for this level.
                if (super.score > GameScreen.bestScores[GameScreen.currentLevel]) {
                    isNewRecord = true;
                }
                
                checkUnlocks();
                
                // The state 4 check keeps showGameOver from running twice.
                if (super.timer <= 0) {
                    if (state != 4) {
                        super.timer = 0;
                        showGameOver();
                    }
                }
                
                // Advances every slot's animation, including queued ones set by spawnAt.
                for (int i = 0; i < slots2.length; i++)
                    slots2[i].update(false);
                
                animator.update(false);
                
                // Ends the timed modes once their end time has passed.
                if (slowMode && (now > slowUntil2))
                    slowMode = false;
                
                if (fastMode && (now > fastUntil)) {
                    fastMode = false;
                }
                
                return;
                
            // Falls through to the tutorial key checks below the switch.
            case 0:
                break;
                
            case 2:
                this.game.finishLevel();
                return;
                
            case 3:
                showRoundMessage();
                return;
                
            case 4:
                handleRoundResult();
                return;
                
            // Shows the tutorial text, then sets state 0 and falls through so the key checks also
            // run this frame.
            case 5:
                SpriteSet ref;
                this.game.overlay.showText(GameScreen.getTextChars(105), null, 3, (ref = this.game.overlay.icon).frameCount - 1, screenWidth - 6, screenHeight * 3 / 4, 1);
                this.game.overlay.setDelay(16);
                this.game.overlay.setPosition("shocked", GameScreen.currentStatus);
                state = 0;
                break;
                
            default:
                return;
        }
        
        // Tutorial: every key code from 1 to 9 must be typed at least once; any of them or key 21
        // closes the overlay.
        boolean allDoneFlag = true;
        
        for (int i = 0; i < doneFlags.length; i++) {
            if (GameScreen.keyTyped(i + 1)) {
                doneFlags[i] = true;
                
                if (this.game.overlay.active)
                    this.game.overlay.close();
            }
            
            if (GameScreen.keyTyped(21))
                this.game.overlay.close();
            
            if (!doneFlags[i])
                allDoneFlag = false;
        }
        
        // Sets powerFlags bit 1 so the tutorial is skipped next time, then resets the round and
        // moves to state 3.
        if (allDoneFlag) {
            this.game.overlay.addItem(-1, null, this.game.overlay.icon, 5);
            if (mode == 8)
                powerFlags |= 1;
            updateAnimals();
            state = 3;
        }
    }
    
    /**
     * True when every slot is kind 0 or kind 1, that is, no piece is on the board.
     */
    private boolean allEmpty() {
        boolean empty = true;
        for (int i = 0; i < slotState.length; i++)
            if (((slotState[i] & KIND_MASK) != 0x01000000)
                    && ((slotState[i] & KIND_MASK) != S0)) {
                empty = false;
                break;
            }
        return empty;
    }
    
    /**
     * A random slot holding an empty hole (kind 1), or -1 when there is none.
     */
    private int randomHole() {
        // First pass counts empty holes, and the second walks to the pick-th one.
        int count = 0;
        for (int i = 0; i < slotState.length; i++)
            if ((slotState[i] & KIND_MASK) == 0x01000000) count++;
        if (count == 0) return -1;
        // With holes at slots 2, 5 and 7 and a pick of 1, slot 2 counts pick down to 0 and slot 5
        // is returned.
        int pick = MathUtil.random(count);
        for (int i = 0; i < slotState.length; i++)
            if ((slotState[i] & KIND_MASK) == 0x01000000 && pick-- == 0) return i;
        return -1;
    }
    
    /**
     * Advances one piece's phase from slotTime. hit says whether escaping by sinking costs 1
     * timer, and type is the 1 in N leave chance, where 0 turns the roll off.
     */
    private void updateSlot(int slot, boolean hit, boolean swinging, int type) {
        long now;
        int elapsed = (int)((now = GameScreen.gameTime()) - slotTime[slot]);
        int limitMul;
        
        if (fastMode) {
            limitMul = 2;
        } else {
            limitMul = 1;
        }
        
        // At the end of the rise the flag is cleared and the clock restarted, so the 5000 ms leave
        // delay counts from full height.
        if ((slotState[slot] & S1) != 0) {
            if (elapsed >= (stunDuration * limitMul)) {
                slotState[slot] &= ~S1;
                slotTime[slot] = now;
                return;
            }
            
        } else if ((slotState[slot] & S2) != 0) {
            // At the end of the sink the slot returns to an empty hole.
            if (elapsed >= (dropDuration * limitMul)) {
                updateObjects(slot);
                if (hit) {
                    timer--;
                    return;
                }
            }
            
        } else {
            // A piece fully up for 5000 ms rolls on each swing frame: with missChance 5 it leaves
            // 1 time in 5, vanishing at once with S6, sinking unless S5 is set.
            if (swinging && elapsed >= 5000)
                if (type != 0 && MathUtil.random(type) == 0)
                    if ((slotState[slot] & S6) != 0)
                        updateObjects(slot);
                    else if ((slotState[slot] & S5) == 0) {
                        slotState[slot] |= S2;
                        slotTime[slot] = now;
                    }
        }
    }
    
    /**
     * Places a piece in the slot when the 1 in spawnRate roll hits, or always when force is set.
     */
    private void spawnAt(int slot, long now, boolean force) {
        if ((spawnRate != 0 && MathUtil.random(spawnRate) == 0) || force) {
            // For example, at cycle 3 the eligible entries are 0, 4 and 5, so availableTypes is 3;
            // a draw of 2 skips 0 and 4 and picks entry 5.
            int remaining = MathUtil.random(this.availableTypes);
            int choice = 0;
            
            for (int i = 0; i < this.slotTypes.length; i++) {
                int need;
                if ((need = ((this.slotTypes[i] >> 16) & LOW_MASK)) != 0) {
                    if (need <= this.cycle) {
                        if (remaining == 0) {
                            choice = i;
                            break;
                        }
                        remaining--;
                    }
                }
            }
            
            int pick = choice;
            int typeValue;
            
            // S4 types are stored as-is; others get S1 so they rise first.
            if (((typeValue = slotTypes[pick]) & S4) != 0) {
                slotState[slot] = typeValue;
            } else {
                slotState[slot] = (S1 | typeValue);
            }
            
            // Starts the phase clock that drives the rise and the paint offset.
            slotTime[slot] = now;
            
            // Sets the hits needed in the low byte: 1 for kind 2, 2 for kind 3, 3 for kind 4.
            int kind;
            if ((kind = (typeValue & KIND_MASK)) == 0x02000000) {
                slotState[slot] |= 1;
            } else if (kind == 0x03000000) {
                slotState[slot] |= 2;
            } else if (kind == 0x04000000) {
                slotState[slot] |= 3;
            } else if (kind == 0x05000000) {
                // For kind 5 the low byte is a target slot instead; its key must be typed to hit
                // this piece.
                int hp = MathUtil.random(9);
                slotState[slot] = ((slotState[slot] & ~LOW_MASK) | hp);
            }
            
            if (mode == 8) {
                // The "cracking" animation plays first, then the type's own animation from the
                // queue; hits during it count toward crackCount.
                slots2[slot].setAnimation("cracking");
                slots2[slot].queue(slotAnims[pick]);
            } else
                slots2[slot].setAnimation(slotAnims[pick]);
            
            int kindCopy = kind;
            
            // The first spawn of each kind queues its explanation once, gated by its own
            // powerFlags bit (0x8 to 0x80); the else-if chain queues at most one per spawn.
            if (mode == 8) {
                if ((this.powerFlags & 0x8) == 0 && kindCopy == 0x02000000) {
                    SpriteSet[] items = {
                        this.spriteSet, this.game.overlay.icon,
                        this.refSprites, this.game.overlay.icon,
                        this.game.overlay.icon
                    };
                    int[] frames = {
                        this.spriteSet.findFrame("ref", 1), 0, 1, 1, 5
                    };
                    this.game.overlay.addItems(-1, null, items, frames);
                    this.powerFlags |= 0x8;
                } else if ((this.powerFlags & 0x10) == 0 &&
                           kindCopy == 0x05000000) {
                    
                    SpriteSet[] items = {
                        this.spriteSet, this.game.overlay.icon,
                        this.game.overlay.icon, this.game.overlay.icon,
                        this.game.overlay.icon
                    };
                    
                    int[] frames = {
                        this.spriteSet.findFrame("ref", 5),
                        0, 3, 1, 5
                    };
                    this.game.overlay.addItems(-1, null, items, frames);
                    this.powerFlags |= 0x10;
                } else if ((this.powerFlags & 0x20) == 0 &&
                           kindCopy == 0x06000000) {
                    SpriteSet[] items = {
                        this.spriteSet, this.game.overlay.icon,
                        this.refSprites, this.game.overlay.icon,
                        this.game.overlay.icon
                    };
                    int[] frames = {
                        this.spriteSet.findFrame("ref", 4),
                        0, 1, 1, 4
                    };
                    this.game.overlay.addItems(-1, null, items, frames);
                    this.powerFlags |= 0x20;
                } else if ((this.powerFlags & 0x40) == 0 &&
                           kindCopy == 0x08000000) {
                    SpriteSet[] items = {
                        this.spriteSet, this.game.overlay.icon,
                        this.refSprites, this.game.overlay.icon,
                        this.game.overlay.icon
                    };
                    int[] frames = {
                        this.spriteSet.findFrame("ref", 2),
                        0, 1, 1, 2
                    };
                    this.game.overlay.addItems(-1, null, items, frames);
                    this.powerFlags |= 0x40;
                } else if ((this.powerFlags & 0x80) == 0 &&
                           kindCopy == 0x09000000) {
                    SpriteSet[] items = {
                        this.spriteSet, this.game.overlay.icon,
                        this.refSprites, this.game.overlay.icon,
                        this.game.overlay.icon
                    };
                    int[] frames = {
                        this.spriteSet.findFrame("ref", 3),
                        0, 1, 1, 4
                    };
                    this.game.overlay.addItems(-1, null, items, frames);
                    this.powerFlags |= 0x80;
                }
            }
        }
    }
    
    /**
     * Returns the slot to an empty hole, dropping flags and low byte, and stops its animation.
     */
    private void updateObjects(int slot) {
        slotState[slot] = 0x01000000;
        slots2[slot].setAnimation(null);
    }
    
    /**
     * Refuses within 3000 ms of slotTime; otherwise sets or clears OPEN_FLAG and restarts the
     * clock, and the true result tells the caller to switch animation.
     */
    private boolean trySetOpen(int slot, boolean open) {
        long now;
        int elapsed;
        if ((elapsed = (int)((now = GameScreen.gameTime()) - slotTime[slot])) < 3000) {
        	return false;
        }
        
        if (open) {
            slotState[slot] |= OPEN_FLAG;
        } else {
            slotState[slot] &= ~OPEN_FLAG;
        }
        
        slotTime[slot] = now;
        return true;
    }
    
    /**
     * Counts types whose level byte is non-zero and at most cycle; at cycle 1 only 0x0201B000
     * qualifies, giving 1. spawnAt relies on this, so it must run again whenever cycle changes.
     */
    public final void countActiveSpawns() {
        availableTypes = 0;
        
        for (int i = 0; i < slotTypes.length; i++) {
            int need;
            
            if ((need = ((slotTypes[i] >> 16) & LOW_MASK)) != 0) {
                if (need <= cycle) {
                    availableTypes++;
                }
            }
        }
    }
    
    public final void paint(Graphics graphics) {
        // Draws the map first so holes and pieces sit on top.
        drawMap(graphics, 0, 0);
        
        Graphics g = graphics;
        
        for (int i = 0; i < this.slotState.length; i++) {
            int x = this.slotX[i];
            int y = this.slotY[i];
            // Resets the clip each slot, because the previous slot may have narrowed it to its
            // hole line.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            
            // Frame 0 of "ref" is drawn at every slot as its hole.
            if (this.mode == 8)
                this.spriteSet.paintFrame(g, this.spriteSet.findFrame("ref", 0), x, y, false);
            
            int offset;
            
            if (this.slotActive[i]) {
                int frame = this.slots2[i].frame(0);
                
                int elapsed = (int)(GameScreen.gameTime() - this.slotTime[i]);
                int limitMul;
                if (this.fastMode)
                    limitMul = 2;
                else
                    limitMul = 1;
                
                if ((this.slotState[i] & S1) != 0) {
                    // Rise offset grows with time: a 40-pixel frame, a 2000 ms rise and 500 ms
                    // elapsed give 10 pixels.
                    offset = this.spriteSet.getWidth(frame) * elapsed / (this.stunDuration * limitMul);
                } else if ((this.slotState[i] & S2) != 0) {
                    // Sink offset shrinks from the full frame width to 0 over the sink duration.
                    offset = this.spriteSet.getWidth(frame) *
                             (this.dropDuration * limitMul - elapsed) / (this.dropDuration * limitMul);
                } else {
                    offset = this.spriteSet.getWidth(frame);
                }
                // Clipping at the hole's centre line hides the part of the sprite still below it.
                g.setClip(0, 0, this.screenWidth, y);
            } else {
                offset = 0;
            }
            
            this.slots2[i].draw(g, x, y - offset);
            AnimState state;
            
            // A kind-5 piece shows its target key, using count + 15, the same frame base the
            // tutorial uses for slot i's hint.
            if (((this.slotState[i] & KIND_MASK) == 0x05000000) && !(state = this.slots2[i].current()).name.equals("cracking")) {
                int count = (this.slotState[i] & LOW_MASK);
                GameScreen.sprites.paintFrame(g, count + 15, x, y - offset, false);
            }
            
            // Bonus kinds 12 and 13 get an extra spriteBank frame that rises and sinks with the
            // same timing.
            if ((this.slotState[i] & KIND_MASK) >= 0x0B000000) {
                int barIndex = -1;
                
                switch (this.slotState[i] & KIND_MASK) {
                    case 0x0C000000:
                        barIndex = 0;
                        break;
                    case 0x0D000000:
                        barIndex = 1;
                        break;
                }
                
                if (barIndex != -1) {
                    if (this.slotActive[i]) {
                        int barElapsed = (int)(GameScreen.gameTime() - this.slotTime[i]);
                        int barMul;
                        if (this.fastMode)
                            barMul = 2;
                        else
                            barMul = 1;
                        
                        if ((this.slotState[i] & S1) != 0) {
                            offset = this.spriteBank.getWidth(barIndex) * barElapsed / (this.stunDuration * barMul);
                        } else if ((this.slotState[i] & S2) != 0) {
                            offset = this.spriteBank.getWidth(barIndex) *
                                     (this.dropDuration * barMul - barElapsed) / (this.dropDuration * barMul);
                        } else {
                            offset = this.spriteBank.getWidth(barIndex);
                        }
                        g.setClip(0, 0, this.screenWidth, y);
                    } else {
                        offset = 0;
                    }
                    
                    this.spriteBank.paintFrame(g, barIndex, x, y - offset, false);
                }
            }
            
            // While the tutorial waits, each slot whose key has not been typed shows its hint.
            if (this.state == 0) {
                if (!this.doneFlags[i]) {
                    GameScreen.sprites.paintFrame(g, i + 15, x, y, false);
                }
            }
        }
        
        // Restores the full clip so the hammer and HUD are not cut at the last hole's line.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        animator.draw(graphics);
        this.game.paintHud(graphics);
    }
}
