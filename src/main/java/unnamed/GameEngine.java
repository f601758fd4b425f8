package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Sprite implements GameListener, Runnable {

    private boolean rushActive;
    private int mode;
    private int[] slotX = new int[9];
    private int[] slotY = new int[9];
    private boolean[] slotRising = new boolean[9];
    private long tickAccum;
    private int pendingSpawn;
    // Each slot packs its kind in the top byte, flags in the middle bits and a small counter in the low byte.
    private int[] slotState = new int[9];
    private long[] slotStamp = new long[9];
    private int[] spawnTable;
    private int activeSpawns;
    private String[] spriteNames;
    private int[] jetTable;
    private int tryLimit;
    private int hitWindow;
    private int toggleChance;
    private int spawnChance;
    private int busyTime;
    private int idleTime;
    private int tryDecay;
    private int spawnDecay;
    private int busyDecay;
    private int idleDecay;
    private boolean autoSpawn;
    private long rushUntil;
    private boolean freezeActive;
    private long freezeUntil;
    private long lastSweep;
    private boolean[] cleared = new boolean[9];

    private void resetRound() {
        long now = GameMain.getElapsedTime();
        recountActive();
        extraScore = 0;
        hitCount = 0;
        value = maxValue;
        stage = 1;
        stageStartTime = now;
        tickAccum = 0;
        pendingSpawn = 0;

        if (mode == 8) {
            for (int i = 0; i < slotState.length; i++) {
                if (slotX[i] == -1 && slotY[i] == -1) {
                    slotState[i] = 0;
                } else {
                    slotState[i] = 16777216;
                }
            }
        }

        for (int i = 0; i < slotStamp.length; i++) {
            slotStamp[i] = 0;
        }

        rushActive = false;
        rushUntil = now;
        freezeActive = false;
        freezeUntil = now;
        lastSweep = now;

        if (mode == 8) {
            for (int i = 0; i < slotSprites.length; i++) {
                slotSprites[i].setAnimation((String) null);
            }
        }

        boolean timedOut = (mode == 8 && (tutorialFlags & 1) == 0);
        if (timedOut) {
            state = 5;
        } else {
            state = 3;
        }
    }
    private Sprite baseSprite;
    private Sprite[] slotSprites = new Sprite[9];
    private Sprite effectSprite;
    private Sprite cursorSprite;
    private String cursorAnim;

    public GameEngine(int variant) {
        super(null, 4, 8, false);
        mode = 8;
    }

    private void releaseSlot(int slot) {
        slotState[slot] = 16777216;
        slotSprites[slot].setAnimation((String) null);
    }

    private boolean tryToggleFlag(int slot, boolean on) {
        long now = GameMain.getElapsedTime();
        if ((int) (now - slotStamp[slot]) >= 3000) {
            if (!on) {
                slotState[slot] &= ~0x400;
            } else {
                slotState[slot] |= 0x400;
            }
            slotStamp[slot] = now;
            return true;
        }
        return false;
    }

    private void recountActive() {
        activeSpawns = 0;
        for (int i = 0; i < spawnTable.length; i++) {
            int level = spawnTable[i] >> 16 & 0xff;
            if (level != 0 && level <= stage) {
                activeSpawns++;
            }
        }
    }

    public final void initLevel() {
        backgroundColor = 1851076;
        effectSprite = new Sprite(GameMain.instance, false);
        effectSprite.loadFiles("/wac.png", "/wac.dat", "/wac.ani");
        effectSprite.updateScene(34);
        cursorSprite = new Sprite(effectSprite);
        cursorAnim = "hammer";
        loadSprite("/dam", "/dam", (String) null);
        selectLayer(0);
        baseSprite = new Sprite(GameMain.instance, false);
        baseSprite.loadFiles("/ds.png", "/ds.dat", "/ds.ani");
        baseSprite.updateScene(34);
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = new Sprite(baseSprite);
        }
        spawnTable = new int[]{33665024, 50638848, 67743744, 101019648, 134426624, 134460416, 151793664, 151827456, 84373504};
        spriteNames = new String[]{"sh1", "dh2", "th3", "bad", "aoff", "aon", "ab", "ag", "th3"};
        jetTable = new int[]{201355264, 218132480};
        tryLimit = 33;
        hitWindow = 5;
        toggleChance = 1;
        spawnChance = 550;
        busyTime = 2000;
        idleTime = 2000;
        tryDecay = -3;
        spawnDecay = -1;
        busyDecay = -100;
        idleDecay = -100;
        autoSpawn = true;
        setRenderMode(2);
        for (int i = 0; i < 9; i++) {
            slotX[i] = -1;
            slotY[i] = -1;
            slotRising[i] = false;
        }
        for (int i = 0; i < objectCount; i++) {
            int o = i * 12;
            if ((objectData[o + 7] & 0xff) == 3) {
                int c = objectData[o] & 0xff;
                int r = objectData[o + 2] & 0xff;
                int slotIndex = (objectData[o + 8] & 0xff) - 1;
                int startOpen = objectData[o + 9] & 0xff;
                slotX[slotIndex] = offsetValue + c * cellWidth;
                slotY[slotIndex] = gridOffsetY + r * cellHeight;
                slotRising[slotIndex] = (startOpen == 1);
            }
        }
        int v = -1;
        ((GameCanvas2) hud).dialog.dismiss();
        ((GameCanvas2) hud).dialog.reset();
        if (mode == 8) {
            maxValue = 1200;
            rankThreshold1 = 120;
            rankThreshold2 = 200;
            rankThreshold3 = 250;
            v = 50;
        }
        hud.attach(this, 7);
        hud.setupBar(maxValue, 16380928, 16331776);
        resetRound();
        goalReached = false;
        ((GameCanvas2) hud).dialog.open(v, (char[][]) null);
    }

    private void spawnInSlot(int slot, long now, boolean force) {
        if ((tryLimit == 0 || GameMain.randomInt(tryLimit) != 0) && !force) {
            return;
        }

        int index = 0;
        int tries = GameMain.randomInt(activeSpawns);
        while (index < spawnTable.length) {
            int level = spawnTable[index] >> 16 & 0xff;
            if (level != 0 && level <= stage) {
                if (tries == 0) {
                    break;
                }
                tries--;
            }
            index++;
        }
        if (index >= spawnTable.length) {
            index = 0;
        }
        int content = spawnTable[index];
        if ((content & 0x1000) == 0) {
            slotState[slot] = 0x100 | content;
        } else {
            slotState[slot] = content;
        }

        int type = content & 0xff000000;
        slotStamp[slot] = now;

        switch (type) {
            case 33554432:
                slotState[slot] |= 1;
                break;
            case 50331648:
                slotState[slot] |= 2;
                break;
            case 67108864:
                slotState[slot] |= 3;
                break;
            case 83886080:
                int r = GameMain.randomInt(9);
                slotState[slot] = (slotState[slot] & 0xffffff00) | r;
                break;
        }

        if (mode == 8) {
            slotSprites[slot].setAnimation("cracking");
            slotSprites[slot].queueAnimation(spriteNames[index]);
        } else {
            slotSprites[slot].setAnimation(spriteNames[index]);
        }

        if (mode == 8) {
            if ((tutorialFlags & 8) == 0 && type == 33554432) {
                tutorialFlags |= 8;
                return;
            }
            if ((tutorialFlags & 0x10) == 0 && type == 83886080) {
                Sprite[] tutSprites = {baseSprite, null, null, null, null};
                int tutStart = baseSprite.findFrame("ref", 5);
                int[] tutFrames = {tutStart, 0, 2, 1, 3};
                ((GameCanvas2) hud).dialog.showTutorial(-1, null, tutSprites, tutFrames);
                tutorialFlags |= 0x10;
                return;
            }
            if ((tutorialFlags & 0x20) == 0 && type == 100663296) {
                Sprite[] tutSprites = {baseSprite, null, effectSprite, null, null};
                int tutStart = baseSprite.findFrame("ref", 4);
                int[] tutFrames = {tutStart, 0, 1, 1, 4};
                ((GameCanvas2) hud).dialog.showTutorial(-1, null, tutSprites, tutFrames);
                tutorialFlags |= 0x20;
                return;
            }
            if ((tutorialFlags & 0x40) == 0 && type == 134217728) {
                Sprite[] tutSprites = {baseSprite, null, effectSprite, null, null};
                int tutStart = baseSprite.findFrame("ref", 2);
                int[] tutFrames = {tutStart, 0, 1, 1, 4};
                ((GameCanvas2) hud).dialog.showTutorial(-1, null, tutSprites, tutFrames);
                tutorialFlags |= 0x40;
                return;
            }
            if ((tutorialFlags & 0x80) == 0 && type == 150994944) {
                Sprite[] tutSprites = {baseSprite, null, effectSprite, null, null};
                int tutStart = baseSprite.findFrame("ref", 3);
                int[] tutFrames = {tutStart, 0, 1, 1, 4};
                ((GameCanvas2) hud).dialog.showTutorial(-1, null, tutSprites, tutFrames);
                tutorialFlags |= 0x80;
                return;
            }
        }
    }

    private void updateSlotTimer(int slot, boolean drainTarget, boolean canRefresh, int refreshChanceDenom) {
        long now = GameMain.getElapsedTime();
        int elapsed = (int) (now - slotStamp[slot]);
        int mult = !freezeActive ? 1 : 2;
        if ((slotState[slot] & 0x100) == 0) {
            if ((slotState[slot] & 0x200) == 0) {
                if (canRefresh && elapsed >= 5000) {
                    if (refreshChanceDenom != 0 && GameMain.randomInt(refreshChanceDenom) == 0) {
                        if ((slotState[slot] & 0x4000) != 0) {
                            releaseSlot(slot);
                        } else if ((slotState[slot] & 0x2000) == 0) {
                            slotState[slot] |= 0x200;
                            slotStamp[slot] = now;
                            return;
                        }
                    }
                }
            } else if (elapsed >= idleTime * mult) {
                releaseSlot(slot);
                if (drainTarget) {
                    value--;
                }
                return;
            }
        } else {
            if (elapsed >= busyTime * mult) {
                slotState[slot] &= ~0x100;
                slotStamp[slot] = now;
                return;
            }
        }
    }

    public final void drawScene(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawLayer(g, 0, 0);
        for (int i = 0; i < slotState.length; i++) {
            int cellX = slotX[i];
            int cellY = slotY[i];
            g.setClip(0, 0, screenWidth, screenHeight);
            if (mode == 8) {
                baseSprite.drawFrame(g, baseSprite.findFrame("ref", 0), cellX, cellY, false);
            }
            int offset;
            if (slotRising[i]) {
                int frame = slotSprites[i].currentAnimation().frames[0];
                int elapsed = (int) (GameMain.getElapsedTime() - slotStamp[i]);
                int mult = !freezeActive ? 1 : 2;
                if ((slotState[i] & 0x100) == 0) {
                    if ((slotState[i] & 0x200) != 0) {
                        offset = baseSprite.getFrameHeight(frame) * (idleTime * mult - elapsed) / (idleTime * mult);
                    } else {
                        offset = baseSprite.getFrameHeight(frame);
                    }
                } else {
                    offset = baseSprite.getFrameHeight(frame) * elapsed / (busyTime * mult);
                }
                g.setClip(0, 0, screenWidth, cellY);
            } else {
                offset = 0;
            }
            slotSprites[i].draw(g, cellX, cellY - offset);
            if ((slotState[i] & 0xff000000) == 83886080 && !slotSprites[i].currentAnimation().name.equals("cracking")) {
                int num = (slotState[i] & 0xff) + '\u000f';
                GameMain.digitFont.drawFrame(g, num, cellX, cellY - offset, false);
            }
            if ((slotState[i] & 0xff000000) >= 184549376) {
                int iconFrame = -1;
                switch (slotState[i] & 0xff000000) {
                    case 201326592:
                        iconFrame = 0;
                        break;
                    case 218103808:
                        iconFrame = 1;
                        break;
                }
                if (iconFrame != -1) {
                    int iconOffset;
                    if (slotRising[i]) {
                        int elapsed = (int) (GameMain.getElapsedTime() - slotStamp[i]);
                        int mult = !freezeActive ? 1 : 2;
                        if ((slotState[i] & 0x100) == 0) {
                            if ((slotState[i] & 0x200) != 0) {
                                iconOffset = iconSprite.getFrameHeight(iconFrame) * (idleTime * mult - elapsed) / (idleTime * mult);
                            } else {
                                iconOffset = iconSprite.getFrameHeight(iconFrame);
                            }
                        } else {
                            iconOffset = iconSprite.getFrameHeight(iconFrame) * elapsed / (busyTime * mult);
                        }
                        g.setClip(0, 0, screenWidth, cellY);
                    } else {
                        iconOffset = 0;
                    }
                    iconSprite.drawFrame(g, iconFrame, cellX, cellY - iconOffset, false);
                }
            }
            if (state == 0 && !cleared[i]) {
                GameMain.digitFont.drawFrame(g, i + '\u000f', cellX, cellY, false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        Sprite s = cursorSprite;
        s.draw(g, s.value, s.offsetValue);
        hud.paint(g);
    }

    public final void updateScene(int step) {
        switch (state) {
            case 5:
                state = 0;
            case 0: {
                boolean allCleared = true;
                for (int i = 0; i < cleared.length; i++) {
                    if (GameMain.checkCondition(i + 1)) {
                        cleared[i] = true;
                        if (((GameCanvas2) hud).dialog.visible) {
                            ((GameCanvas2) hud).dialog.dismiss();
                        }
                    }
                    if (GameMain.checkCondition(21)) {
                        ((GameCanvas2) hud).dialog.dismiss();
                    }
                    if (!cleared[i]) {
                        allCleared = false;
                    }
                }
                if (allCleared) {
                    if (mode == 8) {
                        tutorialFlags |= 1;
                    }
                    resetRound();
                    state = 3;
                    return;
                }
                break;
            }
            case 1: {
                long now = GameMain.getElapsedTime();
                int mult = !freezeActive ? 1 : 2;

                tickAccum += step;
                boolean tick = tickAccum > mult * 250;
                if (tick) {
                    tickAccum = 0;
                }

                // Slots that a countdown hole currently points at.
                boolean[] dayBusy = new boolean[9];
                for (int i = 0; i < slotState.length; i++) {
                    if ((slotState[i] & 0xff000000) == 83886080) {
                        dayBusy[slotState[i] & 0xff] = true;
                    }
                }

                for (int i = 0; i < slotState.length; i++) {
                    boolean spawnSched;
                    if ((slotState[i] & 0xff000000) != 83886080) {
                        if (!dayBusy[i]) {
                            if (rushActive) {
                                spawnSched = GameMain.checkCondition(9 - i);
                            } else {
                                spawnSched = GameMain.checkCondition(i + 1);
                            }
                        } else {
                            spawnSched = false;
                        }
                    } else {
                        spawnSched = GameMain.checkCondition((slotState[i] & 0xff) + 1);
                    }

                    if (!spawnSched) {
                        int elapsed = (int) (now - slotStamp[i]);
                        switch (slotState[i] & 0xff000000) {
                            case 16777216:
                                if (tick) {
                                    if (pendingSpawn != 0) {
                                        if (spawnChance != 0 && GameMain.randomInt(spawnChance) == 0) {
                                            int randomIndex = jetTable[GameMain.randomInt(jetTable.length)];
                                            if ((randomIndex & 0x1000) == 0) {
                                                slotState[i] = 0x100 | randomIndex;
                                            } else {
                                                slotState[i] = randomIndex;
                                            }
                                            slotStamp[i] = now;
                                            if (mode == 8) {
                                                slotSprites[i].setAnimation("jet");
                                            }
                                        }
                                        pendingSpawn = 0;
                                    } else {
                                        spawnInSlot(i, now, false);
                                        pendingSpawn = 1;
                                    }
                                }
                                break;
                            case 33554432:
                            case 50331648:
                            case 67108864:
                                updateSlotTimer(i, true, tick, hitWindow);
                                break;
                            case 83886080:
                            case 100663296:
                            case 184549376:
                            case 201326592:
                            case 218103808:
                                updateSlotTimer(i, false, tick, hitWindow);
                                break;
                            case 117440512:
                                updateSlotTimer(i, true, tick, 0);
                                break;
                            case 134217728:
                                if ((slotState[i] & 0x400) == 0) {
                                    if (tick && toggleChance != 0 && GameMain.randomInt(toggleChance) == 0 && tryToggleFlag(i, true)) {
                                        slotSprites[i].setAnimation("aon");
                                    }
                                } else {
                                    if (tick && toggleChance != 0 && GameMain.randomInt(toggleChance) == 0 && tryToggleFlag(i, false)) {
                                        slotSprites[i].setAnimation("aoff");
                                    }
                                }
                                updateSlotTimer(i, false, tick, hitWindow);
                                break;
                            case 150994944:
                                if ((slotState[i] & 0x400) != 0) {
                                    if (tick && toggleChance != 0 && GameMain.randomInt(toggleChance) == 0 && tryToggleFlag(i, false)) {
                                        slotSprites[i].setAnimation("ab");
                                    }
                                } else {
                                    if (tick && toggleChance != 0 && GameMain.randomInt(toggleChance) == 0 && tryToggleFlag(i, true)) {
                                        slotSprites[i].setAnimation("ag");
                                    }
                                }
                                updateSlotTimer(i, false, tick, hitWindow);
                                break;
                            case 167772160:
                                if ((slotState[i] & 0x400) != 0 && elapsed >= 1000) {
                                    slotState[i] = slotState[i] & ~0x400;
                                    slotStamp[i] = now;
                                    slotSprites[i].setAnimation((String) null);
                                }
                                break;
                        }
                    } else {
                        cursorSprite.setAnimation(cursorAnim);
                        Sprite s = cursorSprite;
                        int cellX = slotX[i];
                        int cellY = slotY[i];
                        s.value = cellX;
                        s.offsetValue = cellY;

                        boolean foundAchieve = false;
                        switch (slotState[i] & 0xff000000) {
                            case 16777216:
                                value -= 5;
                                if (mode == 8 && (tutorialFlags & 4) == 0) {
                                    foundAchieve = true;
                                    tutorialFlags |= 4;
                                }
                                break;
                            case 33554432:
                                hitCount++;
                                releaseSlot(i);
                                if (mode == 8 && (tutorialFlags & 2) == 0) {
                                    tutorialFlags |= 2;
                                    foundAchieve = true;
                                }
                                break;
                            case 50331648: {
                                int softMax = (slotState[i] & 0xff) - 1;
                                if (softMax != 0) {
                                    slotState[i] = (slotState[i] & 0xffffff00) | softMax;
                                    int softSpriteId = baseSprite.findAnimation("dh" + softMax);
                                    if (softSpriteId != -1) {
                                        slotSprites[i].setAnimationIndex(softSpriteId);
                                    }
                                } else {
                                    hitCount++;
                                    releaseSlot(i);
                                }
                                break;
                            }
                            case 67108864: {
                                int softMax = (slotState[i] & 0xff) - 1;
                                if (softMax != 0) {
                                    slotState[i] = (slotState[i] & 0xffffff00) | softMax;
                                    int softSpriteId = baseSprite.findAnimation("th" + softMax);
                                    if (softSpriteId != -1) {
                                        slotSprites[i].setAnimationIndex(softSpriteId);
                                    }
                                } else {
                                    hitCount++;
                                    releaseSlot(i);
                                }
                                break;
                            }
                            case 83886080:
                                hitCount++;
                                releaseSlot(i);
                                break;
                            case 100663296:
                                value -= 5;
                                break;
                            case 117440512:
                                hitCount++;
                                releaseSlot(i);
                                break;
                            case 134217728:
                                if ((slotState[i] & 0x400) != 0) {
                                    hitCount++;
                                    releaseSlot(i);
                                }
                                break;
                            case 150994944:
                                if ((slotState[i] & 0x400) != 0) {
                                    hitCount++;
                                    releaseSlot(i);
                                } else {
                                    value -= 5;
                                }
                                break;
                            case 167772160:
                                slotState[i] = slotState[i] | 0x400;
                                slotStamp[i] = now;
                                slotSprites[i].setAnimation("open");
                                break;
                            case 184549376:
                                rushActive = true;
                                rushUntil = now + 10000;
                                releaseSlot(i);
                                break;
                            case 201326592:
                                value += 20;
                                if (value > maxValue) {
                                    value = maxValue;
                                }
                                releaseSlot(i);
                                break;
                            case 218103808:
                                freezeActive = true;
                                freezeUntil = now + 10000;
                                releaseSlot(i);
                                break;
                        }
                    }
                }

                if (autoSpawn && tick) {
                    boolean allIdle = true;
                    for (int i = 0; i < slotState.length; i++) {
                        if ((slotState[i] & 0xff000000) != 16777216 && (slotState[i] & 0xff000000) != 0) {
                            allIdle = false;
                            break;
                        }
                    }
                    if (allIdle) {
                        spawnInSlot(GameMain.randomInt(slotState.length), now, true);
                    }
                }

                if (now - lastSweep > mult * 750) {
                    lastSweep = now;
                    for (int i = 0; i < slotState.length; i++) {
                        if ((slotState[i] & 0x8000) != 0 && (slotState[i] & 0x100) == 0) {
                            int type = (slotState[i] & 0xff000000);
                            int count = (slotState[i] & 0xff);
                            if (type != 67108864 && type != 50331648) {
                                value--;
                            } else {
                                value -= count * 1;
                            }
                        }
                    }
                }

                if (GameMain.getElapsedTime() - stageStartTime > stage * 16500) {
                    stage++;

                    if (tryLimit != 0) {
                        tryLimit += tryDecay;
                        if (tryLimit < 5) {
                            tryLimit = 5;
                        }
                    }

                    if (hitWindow != 0) {
                        hitWindow = hitWindow;
                        if (hitWindow < 1) {
                            hitWindow = 1;
                        }
                    }

                    if (toggleChance != 0) {
                        toggleChance = toggleChance;
                        if (toggleChance < 0) {
                            toggleChance = 0;
                        }
                    }

                    if (spawnChance != 0) {
                        spawnChance += spawnDecay;
                        if (spawnChance < 5) {
                            spawnChance = 5;
                        }
                    }

                    busyTime += busyDecay;
                    if (busyTime < 250) {
                        busyTime = 250;
                    }

                    idleTime += idleDecay;
                    if (idleTime < 250) {
                        idleTime = 250;
                    }

                    recountActive();
                }

                if (hitCount > GameMain.bestTimes[GameMain.currentLevel]) {
                    goalReached = true;
                }
                updateHud();

                if (value <= 0 && state != 4) {
                    value = 0;
                    endGame();
                }

                for (int i = 0; i < slotSprites.length; i++) {
                    slotSprites[i].animate(false);
                }
                cursorSprite.animate(false);

                if (rushActive && now > rushUntil) {
                    rushActive = false;
                }

                if (freezeActive && now > freezeUntil) {
                    freezeActive = false;
                }
                break;
            }
            case 2:
                hud.updatePaused();
                return;
            case 3:
                updateStarting();
                break;
            case 4:
                updateFinished();
                return;
            default:
                break;
        }
    }
}
