package unnamed;

/**
 * A thing in a level: the player's raft or skater, a shot, an enemy, a barrel. Positions, the box
 * and the direction are 16.16 fixed point; the sprite's pivot and size are whole pixels.
 */
public final class Body {
    public int posX;
    public int posY;
    public int boxW;
    public int boxH;
    public int dirX;
    public int dirY;
    /** Pixels per second; 16.16 for the player. */
    public int speed;
    /** The speed the body eases back to after a knock. */
    public int baseSpeed;
    /** In use; a pool slot is free while false. */
    public boolean active;
    /** Can be hit. */
    public boolean live;
    /** Hits left; -1 is unlimited. */
    public int hits;
    /** Index of the enemy last hit, -1 for none. */
    public int lastHit;
    /** Movement bits: 1 bounce, 2 entering, 4 cull, 8 free move, 16 to 128 walls, 256 no reflect. */
    public int flags;
    public long timeout;
    public int frame;
    public int pivotX;
    public int pivotY;
    public int width;
    public int height;
    public SpriteAnimator anim;
    public SpriteAnimator effect;
    public boolean spawning;
    public boolean dying;
    /** Packed bits of the level's own: kind, health, damage, score. */
    public int data;
    /** Level 4: the body's own index in its array. */
    public int slot;
    /** Level 4: the points a ball scores on a cloud. */
    public int points;
    /** Level 4: the skater's anchor, copied to the scene's scrollSpeed. */
    public int anchor;
    /** Level 4: a pig's deadline, and the time a body was last hit. */
    public long timer;
    public long hitTime;
    /** Level 4: a pig let out of its cloud, caught by the skater, shown. */
    public boolean released;
    public boolean caught;
    public boolean visible;
    /** Level 15: what the creature is, its particle slot (-1 for none) and a second deadline. */
    public int kind;
    public int effectId;
    public long timerB;

    public Body() {
    }

    public Body(Body other) {
        copyFrom(other);
    }

    public final void copyFrom(Body other) {
        posX = other.posX;
        posY = other.posY;
        boxW = other.boxW;
        boxH = other.boxH;
        dirX = other.dirX;
        dirY = other.dirY;
        speed = other.speed;
        baseSpeed = other.baseSpeed;
        active = other.active;
        live = other.live;
        hits = other.hits;
        lastHit = other.lastHit;
        flags = other.flags;
        timeout = other.timeout;
        frame = other.frame;
        pivotX = other.pivotX;
        pivotY = other.pivotY;
        width = other.width;
        height = other.height;
        anim = other.anim;
        effect = other.effect;
        spawning = other.spawning;
        dying = other.dying;
        data = other.data;
    }

    /**
     * Adds delta to the hits left; a body whose hits reach 0 is no longer active. Unlimited
     * hits stay unlimited.
     */
    public final void addHits(int delta) {
        if (hits != -1) {
            hits += delta;
            if (hits == 0) {
                active = false;
            }
        }
    }
}
