package unnamed;

/**
 * One animation of a sprite sheet: its name, the sheet frames it shows, how long each shows and
 * how many times it plays (0: forever). A SpriteAnimator plays its own copy, so a caller may
 * change the copy's loops without touching the sheet's table.
 */
public final class AnimState {
    public String name;
    public int loops;
    public short[] frames;
    public short[] times;

    public AnimState(String name, int loops, short[] frames, short[] times) {
        this.name = name;
        this.loops = loops;
        this.frames = frames;
        this.times = times;
    }
}
