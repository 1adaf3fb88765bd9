package unnamed;

/**
 * The battle's player, set up by Gfx.initBattle while the game loads.
 */
public final class BattleController {
    /**
     * Null until Gfx.initBattle runs; resetBattle replaces it with a new Size.
     */
    static Size player;

    public static Size getPlayer() {
        return player;
    }
}
