package unnamed;

/**
 * What the host may call back on a new surface; the game hands Gfx.setCallback only null.
 */
public interface Callback {
}
