package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A Graphics with its size: the host's screen, or the game's frame buffer.
 */
public final class Surface {
    final Graphics g;
    private final int width;
    private final int height;

    public Surface(Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void clip(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }
}
