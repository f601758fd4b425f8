package unnamed;

/**
 * The shape of a particle emitter: particles leave the emitter spread over an arc of the circle,
 * at a speed in pixels per second, from a ring of the given radius. Angles are in degrees, from
 * the x axis toward the y axis, with y counting up from the bottom of the screen.
 */
public final class Projection {
    public int circle;
    public int spread;
    public int speed;
    public int origin;
    public int anchor;
    public boolean jitter;
    /** Radius of the ring the particles start on, 16.16. */
    public int radius;

    public Projection(int circle, int spread, int speed) {
        this.circle = circle;
        this.spread = spread;
        this.speed = speed;
    }

    /** The middle of the arc, in degrees from the anchor's zero (the x axis for DEFAULT_ANCHOR). */
    public final void setOrigin(int anchor, int degrees) {
        this.anchor = anchor;
        this.origin = degrees;
    }

    /** With jitter each particle's angle varies at random within its share of the arc. */
    public final void setJitter(boolean jitter) {
        this.jitter = jitter;
    }

    public final void setRadius(int radius) {
        this.radius = radius;
    }

    /** The angle of particle i of count, in degrees. */
    final int angle(int i, int count) {
        int share = spread / count;
        int a = origin - spread / 2 + share * i + share / 2;
        if (jitter && share > 1) {
            a += MathUtil.randomRange(-share / 2, share / 2);
        }
        return a;
    }
}
