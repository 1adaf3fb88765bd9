package unnamed;

/**
 * The image ids of a sprite's frames and how many times it loops (0: without end).
 */
public final class Sprite {
    /**
     * The length is fixed at construction, so setFrame past it throws.
     */
    final int[] frames;
    /**
     * drawSpriteFrame rests on the last frame after loop passes.
     */
    int loop;

    public Sprite() {
        this(1);
    }

    public Sprite(int n) {
        frames = new int[n];
    }

    public void setFrame(int i, int imageId) {
        frames[i] = imageId;
    }

    public void setLoop(int n) {
        loop = n;
    }
}
