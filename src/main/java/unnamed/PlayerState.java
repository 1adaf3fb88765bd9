package unnamed;

/**
 * A player's size and id, as Game.loadStateFrom takes it.
 */
public class PlayerState extends Size {
    /**
     * Fixed at construction; Game.getActiveId reports it once loadStateFrom has taken it.
     */
    private final int id;

    public PlayerState(int width, int height, int id) {
        super(width, height);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
