package unnamed;

/**
 * The tables of level 9, indexed by kind: 0 and 1 barrels, 2 flake, 3 bomb, 4 and 5 bonuses,
 * 6 hat. Health counts the ice shots a thing takes; damage is taken from the timer, 100 ms a
 * point, when it reaches the water.
 */
public final class LevelData {
    public static final int[] baseHealth = {2, 3, 1, 1, 1, 1, 1};
    public static final int[] healthStep = {1, 1, 0, 0, 0, 0, 0};
    public static final int[] maxHealth = {5, 6, 1, 1, 1, 1, 1};
    public static final int[] damageValues = {5, 8, 0, 10, 0, 0, 0};
    /** Barrel drops of the helicopter, a row a pass and a column a stop: above 0 drops one. */
    public static final int[][] patterns = {
            {1, 0, 0, 1, 0, 0},
            {0, 1, 0, 0, 1, 0},
            {0, 0, 1, 0, 0, 1},
            {1, 0, 1, 0, 1, 0}
    };
}
