package unnamed;

/**
 * The game world, built by loader stage 2; nothing in the game reads it yet.
 */
public final class World {
}
