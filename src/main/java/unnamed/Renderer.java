package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Where Gfx draws, and the text of the last frame laid out for Gfx.drawSpriteFrame.
 */
public final class Renderer {
    static Surface target;
    /**
     * Empty until the first createFrame; drawSpriteFrame reads its line ranges out of this.
     */
    static String text = "";

    public static void setTarget(Surface s) {
        target = s;
    }

    /**
     * Breaks text (or the number of textId when text is null: the game's text table is not part of
     * it) at spaces into lines at most width pixels wide in the current font. Returns the line
     * count at [0], then each line's start and end in the text; a word wider than width stands alone.
     */
    public static short[] createFrame(Sprite panel, String s, int width, short textId) {
        text = s != null ? s : String.valueOf(textId);
        Font font = Gfx.font;
        int len = text.length();
        // Each line moves start on by at least one, so at most len lines need room.
        short[] lines = new short[2 + 2 * len];
        int n = 0;
        int start = 0;
        while (start < len) {
            int end = start;
            while (end < len) {
                int next = text.indexOf(' ', end + 1);
                if (next < 0) {
                    next = len;
                }
                // Testing end > start lets the first word through even when it is wider than
                // width.
                if (end > start && font.substringWidth(text, start, next - start) > width) {
                    break;
                }
                end = next;
            }
            lines[1 + 2 * n] = (short) start;
            lines[2 + 2 * n] = (short) end;
            n++;
            // Skips the breaking space, so line ends exclude it: "aa bb wideword" gives 0-5 and
            // 6-14.
            start = end + 1;
        }
        lines[0] = (short) n;
        return lines;
    }
}
