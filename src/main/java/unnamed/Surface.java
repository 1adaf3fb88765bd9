package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Graphics with its size: the host's screen, or the game's frame buffer.
 */
public final class Surface extends Size {
    final Graphics g;

    public Surface(Graphics g, int width, int height) {
        super(width, height);
        this.g = g;
    }

    public void clip(int x, int y, int w, int h) {
        // Only narrows the current clip; Gfx.setClip replaces it.
        g.clipRect(x, y, w, h);
    }
}
