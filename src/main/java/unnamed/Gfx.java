package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * The game's side of the phone, static like Game: frames and the game loop, the loader's steps,
 * the data stream, images and sprites, drawing on Renderer's target, input and time.
 */
public final class Gfx {
    public static GameHost host;
    public static Surface currentSurface;
    public static Surface surface;
    static Image buffer;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * When set, paint centres the 240 by 320 buffer on a larger screen.
     */
    public static boolean scaled;
    public static int frameCount;
    /**
     * This doubles as the pause flag. isPaused returns it, and onFrame clears it on the next key
     * held.
     */
    public static boolean pendingRedraw;
    private static Callback callback;

    /**
     * Only 1 (menu) and 3 (loader step) do work in onFrame; any other state just shows the frame.
     */
    private static int state;
    private static int stateArg;
    private static long lastTick;
    static short[] menu;

    public static int loadCounter;
    public static int loadIndex;
    public static Sprite[] slotSprites = new Sprite[3];
    public static Sprite titleSprite;
    public static short[] frameIds;
    public static Sprite[] itemSprites;
    public static Sprite[] effectSprites;
    public static int selectedItem = -1;
    public static Font[] fonts;
    private static int[] overlay;
    private static Random random = new Random();

    public static short[] tableIds;
    private static byte[] data;
    private static int pos;

    static Hashtable images = new Hashtable();
    private static Hashtable sprites = new Hashtable();
    // The strips carry no timing: every frame shows this long.
    private static final int FRAME_MS = 100;
    public static int leftLabelWidth;
    public static int rightLabelWidth;
    static Font font;
    public static int lastSelection = -1;
    public static int pendingAction = -1;
    // 0 and 1 are the menu's panel and marked row, 9 the background.
    private static final int[] PALETTE = { 0x303848, 0x3A6EA5, 0, 0, 0, 0, 0, 0, 0, 0x182430 };

    // Key codes as the phone sends them, and the bits the game tests.
    private static final int[] KEY_CODES = { -1, -2, -3, -4, -5, -6, -7 };
    /**
     * Paired by index with KEY_CODES, so code -5 sets bit 4 (select), -6 sets 0x800 and -7 sets
     * 0x1000. keyAt uses the same soft-key bits.
     */
    private static final int[] KEY_BITS = { 8, 16, 32, 64, 4, 0x800, 0x1000 };
    private static int keys;
    /**
     * The one bit the pointer holds down, so a release or drag clears only that bit.
     */
    private static int heldKey;

    public static void beginFrame() {
        // Builds the buffer once; only clearBuffer makes the next call build a new one.
        if (surface == null) {
            buffer = Image.createImage(240, 320);
            surface = new Surface(buffer.getGraphics(), 240, 320);
        }
    }

    public static void clearBuffer() {
        surface = null;
        buffer = null;
    }

    public static void resetFrame() {
        frameCount = 0;
    }

    public static void commitFrame() {
        frameCount++;
        // Counts the frame first, then paints and waits for the paint to finish.
        requestRepaint(true);
    }

    public static void requestRepaint(boolean now) {
        host.repaint(now);
    }

    public static void setCallback(Callback c) {
        callback = c;
    }

    public static boolean isPaused() {
        return pendingRedraw;
    }

    public static void handleStart() {
        resetInput();
        // Restarts the clock so the first tick does not count the time spent away.
        lastTick = currentTime();
    }

    public static void onFirstFrame() {
        Game.advanceLoad();
    }

    /**
     * One tick: while paused the pause scene until a key resumes, in state 3 a loader step with its
     * panel, in state 1 the menu; then the frame is shown.
     */
    public static void onFrame() {
        long now = currentTime();
        // Timers get the elapsed time on every tick, paused or not.
        updateTimer((int) (now - lastTick));
        lastTick = now;
        if (pendingRedraw) {
            if (keys != 0) {
                pendingRedraw = false;
                // Clears the key that ended the pause so no later frame acts on it.
                resetInput();
            } else {
                Game.drawScene();
            }
        } else if (state == 3) {
            Game.advanceLoad();
            Game.drawPreview();
        } else if (state == 1) {
            menuFrame();
        }
        commitFrame();
    }

    /**
     * State 1 shows item table arg as the working menu.
     */
    public static void setState(int s, int arg) {
        state = s;
        stateArg = arg;
        if (s == 1) {
            // Other states leave menu as it was.
            Game.copyMenu(menu, Game.getItemTable(arg));
        }
    }

    private static void menuFrame() {
        Game.navigateMenuY(menu);
        if (isKeyDown(4) || Game.isSelectedSlot(4)) {
            short[] table = Game.getItemTable(stateArg);
            Game.setPendingChoice(menu[2]);
            // An item table holds 5 header slots, then table[0] text ids, then one screen id per
            // row. For table {4, 304, 0, 0, 3, 318, 319, 320, 321, 3, 4, 5, 6}, row 1 gives
            // table[10] = 4.
            Game.setScreen(table[5 + table[0] + menu[2]]);
        }
        // Order matters: background, then the screen's art centred, then the menu over both.
        fillArea(9, 0, 0, 240, 320);
        Image art = ResourceLoader.getScreen(Game.currentScreen);
        if (art != null) {
            g().drawImage(art, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        showMenu(menu, 0);
        Game.setSelection(0, 4);
        Game.drawBase();
    }

    public static void initResources() {
        setData(loadBytes("data"));
        loadCounter = Game.spriteIds.length;
    }

    public static void clearLayers() {
        images.clear();
    }

    public static void loadLayers() {
        // The data starts with 44 big-endian shorts.
        seekTo(0);
        tableIds = new short[44];
        for (int i = 0; i < 44; i++) {
            tableIds[i] = readShort();
        }
    }

    /**
     * Loads the image of spriteIds[loadIndex] while loadCounter is above 0.
     */
    public static boolean isLoadDone() {
        // Neither loadIndex nor loadCounter changes here.
        if (loadCounter <= 0) {
            return true;
        }
        image(Game.spriteIds[loadIndex]);
        return false;
    }

    public static boolean isAssetReady() {
        if (loadIndex >= Game.spriteIds.length) {
            return true;
        }
        getSprite(Game.spriteIds[loadIndex]);
        return false;
    }

    public static void prepareWorld() {
        // Seeded from the clock, so each run draws a different sequence.
        random.setSeed(currentTime());
    }

    public static void setupSlot(int j) {
        slotSprites[j].setFrame(0, Game.spriteIds[j]);
    }

    public static void resetSlots() {
        for (int j = 0; j < 3; j++) {
            setupSlot(j);
        }
    }

    public static void initMenus() {
        menu = new short[64];
        fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    }

    public static void initIcons() {
        for (int i = 0; i < 7; i++) {
            getSprite(Game.getStatusIcon(i));
        }
    }

    public static void initTextures() {
        // 761 to 764 inclusive. keyAt takes the bottom bar's height from 761.
        for (int id = 761; id <= 764; id++) {
            image(id);
        }
    }

    /**
     * The battle's player takes the size of slot 0's sprite.
     */
    public static void initBattle() {
        // The width of one square frame of slot 0's first image.
        int id = slotSprites[0].frames[0];
        BattleController.player = new Size(getImageWidth(id, 0), imageHeight(id));
    }

    public static void resetBattle() {
        initBattle();
    }

    /**
     * One row of the dim that setAlpha lays over the clip.
     */
    public static void initOverlay() {
        // One row as wide as the buffer; setAlpha never draws wider than this.
        overlay = new int[240];
    }

    public static byte[] loadBytes(String name) {
        try {
            InputStream in = Gfx.class.getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            // Stops at end of stream, where read returns -1.
            for (int n; (n = in.read(b)) > 0;) {
                out.write(b, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // Any read failure gives null.
            return null;
        }
    }

    public static void setData(byte[] bytes) {
        data = bytes;
        pos = 0;
    }

    public static void seekTo(int p) {
        pos = p;
    }

    public static int readByte() {
        // Unsigned, 0 to 255; readIndex gives the same byte signed, -128 to 127.
        return data[pos++] & 0xFF;
    }

    public static int readIndex() {
        return data[pos++];
    }

    private static short readShort() {
        // Big-endian: bytes 0x01, 0x2C give 300.
        return (short) (readByte() << 8 | readByte());
    }

    public static int readInt() {
        // The low half is masked so its sign does not fill the high bits: 0x0001, 0xFFFF gives
        // 0x1FFFF.
        return readShort() << 16 | readShort() & 0xFFFF;
    }

    /**
     * A count byte, then that many image ids: the loading panel's frames.
     */
    public static short[] readHeader() {
        // The count byte is unsigned, so up to 255 frames.
        frameIds = new short[readByte()];
        for (int i = 0; i < frameIds.length; i++) {
            frameIds[i] = readShort();
        }
        return frameIds;
    }

    /**
     * Each group, (visible rows, title) then (screen id, text id) an item, into the menu layout
     * that Game.setupMenuWithSelection documents, the items' screen ids after their text ids.
     */
    public static short[][] decodeTable(short[][] groups) {
        short[][] menus = new short[groups.length][];
        for (int g = 0; g < groups.length; g++) {
            short[] e = groups[g];
            // A group of n items has 2 + 2n entries: length 10 gives 4 items and a 13-slot menu.
            int n = (e.length >> 1) - 1;
            short[] m = new short[5 + 2 * n];
            // e[1] is the title and e[0] the visible rows.
            Game.setupMenuWithSelection(m, e[1], e[0]);
            for (int i = 0; i < n; i++) {
                Game.addMenuItem(m, e[3 + 2 * i]);
                // Screen id i lands after all n text ids.
                m[5 + n + i] = e[2 + 2 * i];
            }
            menus[g] = m;
        }
        return menus;
    }

    /**
     * Image id is /id.png, cached once loaded; null where it does not ship.
     */
    private static Image image(int id) {
        Integer key = new Integer(id);
        Image img = (Image) images.get(key);
        if (img == null) {
            try {
                // A failed load is not cached, so every call for an id that does not ship tries
                // the file again.
                img = Image.createImage("/" + id + ".png");
            } catch (IOException e) {
                return null;
            }
            images.put(key, img);
        }
        return img;
    }

    private static int imageHeight(int id) {
        Image img = image(id);
        return img == null ? 0 : img.getHeight();
    }

    /**
     * Images are strips of square frames; one not wider than high is a single frame.
     */
    public static int getImageWidth(int id, int frame) {
        Image img = image(id);
        // A 96 by 24 strip gives 24-wide frames, and animFrameCount gives 4.
        return img == null ? 0 : Math.min(img.getWidth(), img.getHeight());
    }

    public static int animFrameCount(int id) {
        Image img = image(id);
        // Math.max keeps an image narrower than high at one frame; an id that does not ship has 0.
        return img == null ? 0 : Math.max(1, img.getWidth() / img.getHeight());
    }

    public static int frameDuration(int id, int frame) {
        return FRAME_MS;
    }

    private static void drawFrame(int id, int frame, int x, int y, int anchor) {
        // A frame out of range, or any frame of an id that does not ship, draws nothing.
        if (frame >= 0 && frame < animFrameCount(id)) {
            int w = getImageWidth(id, frame);
            g().drawRegion(image(id), frame * w, 0, w, imageHeight(id), 0, x, y, anchor);
        }
    }

    /**
     * Draws a frame with its bottom-left corner at x, y; a frame the strip lacks draws nothing.
     */
    public static void drawTile(int id, int frame, int x, int y) {
        // Moving up by the height turns the bottom-left point into the top-left anchor.
        drawFrame(id, frame, x, y - imageHeight(id), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Whether box {x, y, w, h}, taken from the frame's bottom-left corner, meets the frame grown
     * by pad on every side.
     */
    public static boolean checkCollision(int[] box, int id, int frame, int pad) {
        int w = getImageWidth(id, frame);
        int h = imageHeight(id);
        // The frame spans x 0 to w and y -h to 0, and edges that only touch do not meet. With w 32
        // and pad 0, a box at x 33 misses; pad 2 reaches it.
        return box[0] < w + pad && box[0] + box[2] > -pad && box[1] < pad && box[1] + box[3] > -h - pad;
    }

    public static Sprite getSprite(int id) {
        Integer key = new Integer(id);
        Sprite s = (Sprite) sprites.get(key);
        if (s == null) {
            s = new Sprite();
            // A sprite made here holds one frame: the id itself.
            s.setFrame(0, id);
            sprites.put(key, s);
        }
        return s;
    }

    public static int getSpriteWidth(Sprite s, int f) {
        // Frame f of a sprite is an image id, and frame 0 of that image is what counts.
        return getImageWidth(s.frames[f], 0);
    }

    public static void drawSprite(Sprite s, int f, int x, int y, int anchor) {
        drawFrame(s.frames[f], 0, x, y, anchor);
    }

    /**
     * A sprite of the first n ids; the palette (null in every call) is not applied.
     */
    public static Sprite createSprite(short[] ids, int n, int[] palette) {
        Sprite s = new Sprite(n);
        for (int i = 0; i < n; i++) {
            s.setFrame(i, ids[i]);
        }
        return s;
    }

    /**
     * The panel's frame of this frameCount (it rests on its last after its loops), and the
     * lines that Renderer.createFrame laid out, centred on x, y.
     */
    public static void drawSpriteFrame(Sprite panel, short[] lines, int count, int x, int y, int anchor) {
        int n = panel.frames.length;
        // With loop 0 the frames cycle forever. With loop 2 and 3 frames, it rests on frame 2 from
        // frameCount 6 on.
        drawSprite(panel, panel.loop > 0 && frameCount >= panel.loop * n ? n - 1 : frameCount % n, x, y, anchor);
        int h = font.getHeight();
        for (int i = 0; i < count; i++) {
            int start = lines[1 + 2 * i];
            // The count lines are centred on y: with 2 lines of height 12 they start at y-12 and
            // y.
            g().drawSubstring(Renderer.text, start, lines[2 + 2 * i] - start, x, y + (2 * i - count) * h / 2,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static Graphics g() {
        // All drawing goes to Renderer.target, which must be set first.
        return Renderer.target.g;
    }

    public static void setColor(int r, int gr, int b) {
        g().setColor(r, gr, b);
    }

    public static void setFont(Font f) {
        // Kept so createFrame measures with the font drawn in.
        font = f;
        g().setFont(f);
    }

    public static void setClip(int x, int y, int w, int h) {
        g().setClip(x, y, w, h);
    }

    public static void clipRect(int x, int y, int w, int h) {
        g().clipRect(x, y, w, h);
    }

    public static int getClipX() {
        return g().getClipX();
    }

    public static int getClipY() {
        return g().getClipY();
    }

    public static int getClipWidth() {
        return g().getClipWidth();
    }

    public static int getClipHeight() {
        return g().getClipHeight();
    }

    public static void fillArea(int colour, int x, int y, int w, int h) {
        // colour is an index into PALETTE, 0 to 9.
        g().setColor(PALETTE[colour]);
        g().fillRect(x, y, w, h);
    }

    /**
     * Lays black at alpha a (0-255) over the clip.
     */
    public static void setAlpha(int a) {
        for (int i = 0; i < overlay.length; i++) {
            // Black with alpha in the top byte: 128 gives 0x80000000.
            overlay[i] = a << 24;
        }
        Graphics g = g();
        // Scan length 0 repeats the one row on every line of the clip; the width is capped at the
        // row's 240.
        g.drawRGB(overlay, 0, 0, g.getClipX(), g.getClipY(), Math.min(g.getClipWidth(), overlay.length),
                g.getClipHeight(), true);
    }

    /**
     * The title and the visible rows from menu[3] (all of them when menu[4] is not above 0) on a
     * centred panel, texts as their ids; style 0 marks the selected row.
     */
    public static void showMenu(short[] m, int style) {
        int count = m[0];
        // m[4] at or below 0 shows all m[0] rows.
        int rows = m[4] > 0 ? Math.min(m[4], count) : count;
        int lh = fonts[0].getHeight() + 4;
        // Centres the title plus rows: with lh 16 and 3 rows, top is (320-64)>>1 = 128.
        int top = (320 - (rows + 1) * lh) >> 1;
        fillArea(0, 20, top, 200, (rows + 1) * lh);
        setFont(fonts[1]);
        setColor(255, 255, 255);
        g().drawString(String.valueOf(m[1]), 120, top + 2, Graphics.TOP | Graphics.HCENTER);
        setFont(fonts[0]);
        // Stops early when fewer rows are left after m[3].
        for (int i = 0; i < rows && m[3] + i < count; i++) {
            int row = m[3] + i;
            int y = top + (i + 1) * lh;
            // Any style other than 0 draws no marker.
            if (style == 0 && row == m[2]) {
                fillArea(1, 24, y, 192, lh);
            }
            setColor(255, 255, 255);
            g().drawString(String.valueOf(m[5 + row]), 120, y + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * A short tone for the cue; a phone without sound stays silent.
     */
    public static void playCue(int cue, int n) {
        try {
            // MIDI note 72 + cue, 40 ms long at volume 60.
            Manager.playTone(72 + cue, 40, 60);
        } catch (Exception e) {
            System.out.println("no tone: " + e);
        }
    }

    private static int keyBit(int code) {
        for (int i = 0; i < KEY_CODES.length; i++) {
            if (KEY_CODES[i] == code) {
                return KEY_BITS[i];
            }
        }
        // Unknown codes give 0, so pressing or releasing them changes nothing.
        return 0;
    }

    public static void keyPressed(int code) {
        keys |= keyBit(code);
    }

    public static void keyReleased(int code) {
        keys &= ~keyBit(code);
    }

    public static boolean isKeyDown(int mask) {
        return (keys & mask) != 0;
    }

    public static void resetInput() {
        keys = 0;
    }

    public static void pointerPressed(int x, int y) {
        // Scaled to 0 to 65535 across the screen: x 120 of 240 gives 32767.
        Game.dispatchPointerPress(x * 65535 / screenWidth, y * 65535 / screenHeight);
    }

    public static void pointerDragged(int x, int y) {
        Game.dispatchPointerDrag(x * 65535 / screenWidth, y * 65535 / screenHeight);
    }

    public static void pointerReleased(int x, int y) {
        Game.dispatchPointerRelease(x * 65535 / screenWidth, y * 65535 / screenHeight);
    }

    /**
     * In the bottom bar the soft labels stand for their soft keys; elsewhere a tap is select.
     */
    private static int keyAt(int x, int y) {
        // Without image 761 the bar has height 0, so no tap on screen reaches the soft keys.
        if (y >= 320 - imageHeight(761)) {
            if (x < leftLabelWidth) {
                return 0x800;
            }
            if (x >= 240 - rightLabelWidth) {
                return 0x1000;
            }
        }
        return 4;
    }

    public static void onPress(int x, int y) {
        heldKey = keyAt(x, y);
        keys |= heldKey;
    }

    public static void onDrag(int x, int y) {
        // Drops the old bit and takes the one under the new point: dragging off the left label
        // turns 0x800 into select.
        keys &= ~heldKey;
        onPress(x, y);
    }

    public static void onRelease(int x, int y) {
        // Key bits pressed on the keypad stay set.
        keys &= ~heldKey;
        heldKey = 0;
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void updateTimer(int ms) {
        Game.tickTimers(ms);
    }

    public static int nextRandom() {
        // Drops the sign bit, giving 0 to 2^31-1.
        return random.nextInt() >>> 1;
    }

    public static int mulFixed(int a, int b) {
        // 16.16 fixed point: 1.5 (0x18000) times 2 (0x20000) gives 0x30000; the long keeps the
        // product from overflowing.
        return (int) ((long) a * b >> 16);
    }

    public static int divFixed(int a, int b) {
        // 1 divided by 2 gives 0x8000; b of 0 throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static int sinFixed(int a) {
        // The angle is radians in 16.16: 102944 is about pi/2 and gives about 65536.
        return (int) (Math.sin(a / 65536.0) * 65536);
    }

    public static int cosFixed(int a) {
        return (int) (Math.cos(a / 65536.0) * 65536);
    }

    public static void cancelAction() {
        Game.resetActionIndex();
    }

    /**
     * Loads image id into the cache; false when it does not ship.
     */
    public static boolean runAction(int id, int[] a, int[] b, int n) {
        return image(id) != null;
    }

    /**
     * Draws the frame of image id at the target's top-left corner.
     */
    public static void applyAction(int id, int frame) {
        // Passing the height as y puts the frame's top edge at 0.
        drawTile(id, frame, 0, imageHeight(id));
    }
}
