package unnamed;

/**
 * The town's state, built by loader stage 1; nothing in the game reads it yet.
 */
public final class TownState {
}
