package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The particle manager: slots of emitters, each a burst of particles that fly out along a
 * Projection and play the named animations of a SpriteSet. Positions are 16.16 with y counting up
 * from the bottom of the screen. Ids of -1 (no slot) are accepted and do nothing.
 */
public final class Direction {
    /** Angles count from the x axis. */
    public static final int DEFAULT_ANCHOR = 0;

    /** Flag: the particles end now. */
    public static final int END = 32;

    private static final int SLOTS = 8;
    private static final int PARAMS = 8;

    private final SpriteSet sprites;
    private final boolean[] used = new boolean[SLOTS];
    private final int[] emitterX = new int[SLOTS];
    private final int[] emitterY = new int[SLOTS];
    private final int[] flags = new int[SLOTS];
    private final int[][] params = new int[SLOTS][PARAMS];
    private final Projection[] paths = new Projection[SLOTS];
    private final int[][] x = new int[SLOTS][];
    private final int[][] y = new int[SLOTS][];
    private final int[][] vx = new int[SLOTS][];
    private final int[][] vy = new int[SLOTS][];
    private final int[][] age = new int[SLOTS][];
    private final boolean[][] alive = new boolean[SLOTS][];
    private final SpriteAnimator[][] anims = new SpriteAnimator[SLOTS][];

    public Direction(SpriteSet sprites) {
        this.sprites = sprites;
    }

    /** A free slot, or -1 when all are in use. */
    public final int allocate() {
        for (int id = 0; id < SLOTS; id++) {
            if (!used[id]) {
                used[id] = true;
                flags[id] = 0;
                params[id] = new int[PARAMS];
                alive[id] = null;
                return id;
            }
        }
        return -1;
    }

    public final void release(int id) {
        if (id >= 0) {
            used[id] = false;
            alive[id] = null;
        }
    }

    /**
     * Gives the slot count particles on the path, playing the names in turn, and sends them all
     * out at once.
     */
    public final void setEmitter(int id, int count, Projection path, String[] names) {
        if (id < 0) {
            return;
        }
        paths[id] = path;
        x[id] = new int[count];
        y[id] = new int[count];
        vx[id] = new int[count];
        vy[id] = new int[count];
        age[id] = new int[count];
        alive[id] = new boolean[count];
        anims[id] = new SpriteAnimator[count];
        for (int i = 0; i < count; i++) {
            anims[id][i] = new SpriteAnimator(sprites);
            anims[id][i].setAnimation(names[i % names.length]);
        }
        emit(id, count);
    }

    /** Sends out up to n more particles from the emitter, in the places of ended ones. */
    public final void emit(int id, int n) {
        if (id < 0 || alive[id] == null) {
            return;
        }
        Projection path = paths[id];
        int count = alive[id].length;
        for (int i = 0; i < count && n > 0; i++) {
            if (!alive[id][i]) {
                int a = path.angle(i, count);
                int cos = MathUtil.cosDegrees(a);
                int sin = MathUtil.sinDegrees(a);
                x[id][i] = emitterX[id] + MathUtil.mul(path.radius, cos);
                y[id][i] = emitterY[id] + MathUtil.mul(path.radius, sin);
                vx[id][i] = cos * path.speed;
                vy[id][i] = sin * path.speed;
                age[id][i] = 0;
                alive[id][i] = true;
                n--;
            }
        }
    }

    /** Moves the emitter; particles already out keep their way. */
    public final void setPosition(int id, int x16, int yFromBottom16) {
        if (id >= 0) {
            emitterX[id] = x16;
            emitterY[id] = yFromBottom16;
        }
    }

    /**
     * Key 0 lifts the whole emitter and its particles (16.16), key 3 is each particle's life in ms
     * (0: until the END flag), key 6 reads how far the emitter has been lifted.
     */
    public final void setParam(int id, int key, int value) {
        if (id >= 0) {
            params[id][key] = value;
        }
    }

    public final int getParam(int id, int key) {
        if (key == 6) {
            key = 0;
        }
        return id >= 0 ? params[id][key] : 0;
    }

    public final void addParam(int id, int key, int delta) {
        if (id >= 0) {
            params[id][key] += delta;
        }
    }

    public final void setFlag(int id, int bit) {
        if (id >= 0) {
            flags[id] |= bit;
        }
    }

    public final void clearFlag(int id, int bit) {
        if (id >= 0) {
            flags[id] &= ~bit;
        }
    }

    /** True while particles of the slot are out. */
    public final boolean isAlive(int id) {
        if (id < 0 || alive[id] == null) {
            return false;
        }
        for (int i = 0; i < alive[id].length; i++) {
            if (alive[id][i]) {
                return true;
            }
        }
        return false;
    }

    /** True while the slot is in use and its particles are out. */
    public final boolean isActive(int id) {
        return id >= 0 && used[id] && isAlive(id);
    }

    /** Moves the slot's particles on by dt ms; those past their life, or off the screen, end. */
    public final void update(int id, int dt, int width, int height) {
        if (id < 0 || alive[id] == null) {
            return;
        }
        int life = params[id][3];
        for (int i = 0; i < alive[id].length; i++) {
            if (alive[id][i]) {
                age[id][i] += dt;
                x[id][i] += vx[id][i] / 1000 * dt;
                y[id][i] += vy[id][i] / 1000 * dt;
                int px = x[id][i] >> 16;
                int py = (y[id][i] + params[id][0]) >> 16;
                if ((flags[id] & END) != 0 || (life > 0 && age[id][i] >= life)
                        || px < -width || px > width << 1 || py < -height || py > height << 1) {
                    alive[id][i] = false;
                } else {
                    anims[id][i].update(false);
                }
            }
        }
    }

    /** Moves every slot in use on by dt ms. */
    public final void update(int dt, int width, int height) {
        for (int id = 0; id < SLOTS; id++) {
            if (used[id]) {
                update(id, dt, width, height);
            }
        }
    }

    public final void draw(int id, Graphics g, int screenHeight) {
        if (id < 0 || alive[id] == null) {
            return;
        }
        for (int i = 0; i < alive[id].length; i++) {
            if (alive[id][i]) {
                anims[id][i].draw(g, x[id][i] >> 16, screenHeight - ((y[id][i] + params[id][0]) >> 16));
            }
        }
    }
}
