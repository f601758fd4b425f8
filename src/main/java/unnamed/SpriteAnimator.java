package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the named animations of a SpriteSet over time. Frames advance by the game clock, so an
 * animator updated twice in one frame does not run faster.
 */
public final class SpriteAnimator {
    /** Flag: the animation plays once and holds its last frame, whatever its loop count. */
    public static final int ONCE = 8;

    public SpriteSet sprites;
    /** Index of the current animation in the sheet's table, -1 for none. */
    public int animationIndex = -1;
    /** Position within the current animation. */
    public int frameIndex;
    private AnimState current;
    private AnimState next;
    private int flags;
    private int loopsPlayed;
    private boolean finished;
    private long lastTime;
    private long elapsed;
    private int x;
    private int y;
    private int speed = 100;

    public SpriteAnimator(SpriteSet sprites) {
        this.sprites = sprites;
    }

    /**
     * Starts the named animation from its first frame. Naming the animation that is already
     * playing changes nothing; null stops the animator.
     */
    public final void setAnimation(String name) {
        if (name == null) {
            start(-1);
        } else if (current == null || !name.equals(current.name)) {
            start(sprites.find(name));
        }
    }

    /** The named animation starts when the current one ends, or now when nothing plays. */
    public final void queue(String name) {
        if (current == null || finished) {
            start(sprites.find(name));
        } else {
            next = copy(sprites.find(name));
        }
    }

    private void start(int index) {
        animationIndex = index;
        current = copy(index);
        next = null;
        frameIndex = 0;
        loopsPlayed = 0;
        finished = false;
        elapsed = 0;
        lastTime = GreenChallenge.now();
    }

    private AnimState copy(int index) {
        if (index < 0) {
            return null;
        }
        AnimState a = sprites.getAnimation(index);
        return new AnimState(a.name, a.loops, a.frames, a.times);
    }

    /** Starts the sheet's animation number index, as setAnimation does by name. */
    public final void setFrameIndex(int index) {
        if (index != animationIndex) {
            start(index);
        }
    }

    /** Playback speed in percent of the animation's own frame times. */
    public final void setSpeed(int percent) {
        speed = percent;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    /** Plays the current animation again from its first frame. */
    public final void restart() {
        start(animationIndex);
    }

    /** The queued animation, or null. */
    public final AnimState nextAnimation() {
        return next;
    }

    public final void setSprites(SpriteSet sprites) {
        this.sprites = sprites;
    }

    /** The current animation, or null. */
    public final AnimState current() {
        return current;
    }

    /**
     * Moves on by the time gone since the last call, scaled by the speed. Returns true when a
     * finite animation ended in this call; a queued one then starts. The argument is not read.
     */
    public final boolean update(boolean unused) {
        if (current == null || finished || current.frames.length == 0) {
            return false;
        }
        long now = GreenChallenge.now();
        elapsed += (now - lastTime) * speed / 100;
        lastTime = now;
        while (elapsed >= current.times[frameIndex]) {
            elapsed -= current.times[frameIndex];
            if (frameIndex + 1 < current.frames.length) {
                frameIndex++;
                continue;
            }
            int loops = (flags & ONCE) != 0 ? 1 : current.loops;
            if (loops != 0 && ++loopsPlayed >= loops) {
                if (next != null) {
                    AnimState queued = next;
                    start(sprites.find(queued.name));
                    current = queued;
                } else {
                    finished = true;
                }
                return true;
            }
            frameIndex = 0;
            if (current.times[0] <= 0) {
                break;
            }
        }
        return false;
    }

    /** True when nothing plays: no animation, or a finite one that has ended. */
    public final boolean isAvailable() {
        return current == null || finished;
    }

    /** True once a finite animation has played all its loops. */
    public final boolean isFinished() {
        return finished;
    }

    /** The sheet frame to draw now, -1 when nothing plays. */
    public final int currentFrame() {
        return current == null || current.frames.length == 0 ? -1 : current.frames[frameIndex];
    }

    /** The sheet frame at position index of the current animation; 0 when nothing plays. */
    public final int frame(int index) {
        return current == null ? 0 : current.frames[index];
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void draw(Graphics g) {
        draw(g, x, y);
    }

    public final void draw(Graphics g, int x, int y) {
        int frame = currentFrame();
        if (frame >= 0) {
            sprites.paintFrame(g, frame, x, y, false);
        }
    }
}
