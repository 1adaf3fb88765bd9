/*
 * Launches GameHost in MicroEmulator without a window and waits until the game has loaded. It then
 * stops the tick thread, so each test drives ticks, keys and pointer events itself through
 * GameView, Game and Animation. All tests share one running game and its static state, so several
 * first reset the screen or menu they rely on. Results are read back as pixels of Gfx.buffer.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts GameHost in MicroEmulator without a window, as the phone would, then drives the running
 * game through its GameView and the public calls of Game and Animation.
 */
public class GameTest {
    /**
     * Opaque ARGB values as getRGB returns them at the label spot (21, 308).
     */
    static final int BAR = 0xFF282838, SELECT_ICON = 0xFF3CA03C, PAUSE_ICON = 0xFFA03C3C;
    static GameHost host;
    static GameView view;
    static Hashtable loaded;

    @BeforeClass
    public static void start() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "unnamed.GameHost" });
            }
        }).start();
        // Polls every 20 ms, for at most 30 s, until the game says it has started.
        for (long end = System.currentTimeMillis() + 30000; !Game.started && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertTrue("the game loaded", Game.started);
        host = Gfx.host;
        view = host.view;
        // With no tick thread left, only the test's own onTick calls change the game.
        stopTicks();
        // A snapshot of the image cache right after loading, so tests that later remove entries
        // don't change what loadingBuildsWhatDataHolds checks.
        loaded = (Hashtable) Gfx.images.clone();
    }

    static void stopTicks() throws InterruptedException {
        // Taken before pauseApp, which sets host.thread to null.
        Thread t = host.thread;
        host.pauseApp();
        t.join();
    }

    /**
     * Down, one tick so the game sees the key held, then up. Per Gfx's key table, -1 and -2 give
     * bits 8 and 16, and -5 gives select bit 4.
     */
    static void press(int code) {
        view.onKeyPress(code);
        view.onTick();
        view.onKeyRelease(code);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Gfx.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void loadingBuildsWhatDataHolds() {
        // Item table 4 in menu layout: 4 items, title 304, row 0 selected, top row 0, 3 visible
        // rows, text ids 318 to 321, then screen ids 3 to 6.
        assertArrayEquals(new short[] { 4, 304, 0, 0, 3, 318, 319, 320, 321, 3, 4, 5, 6 }, Game.getItemTable(4));
        int[] preloaded = { 761, 762, 763, 764, 146, 621, 120, 163 };
        for (int i = 0; i < preloaded.length; i++) {
            assertTrue(loaded.containsKey(new Integer(preloaded[i])));
        }
        assertEquals(203, Game.headerImage.frames[3]);
        // Clearing the screen first makes setScreen(5) load its art now.
        Game.setScreen(-1);
        Game.setScreen(5);
        assertNotNull("district_festival is registered and ships", ResourceLoader.getScreen(5));
    }

    @Test
    public void menuKeysMoveWrapAndPick() {
        Game.setScreen(-1);
        Gfx.setState(1, 4);
        press(-2);
        assertEquals(1, Gfx.menu[2]);
        press(-1);
        press(-1);
        // From row 0, down gives 1, then up twice gives 0 and wraps to 3. With 3 visible rows, the
        // top row becomes 1.
        assertEquals("up wraps to the last row", 3, Gfx.menu[2]);
        assertEquals("scrolled to keep it in the 3 visible rows", 1, Gfx.menu[3]);
        press(-5);
        assertEquals(3, Game.getPendingChoice());
        // Select picks table[5 + 4 + 3], which is screen 6.
        assertEquals(6, Game.currentScreen);
        view.onTick();
        assertEquals("the screen's art behind the menu", 0xFFBE6E50, pixel(120, 70));
    }

    @Test
    public void labelSlidesUpAfterItsSelectionChanges() {
        Game.setSelection(0, 8);
        Game.setSelection(0, 4);
        Game.drawBase();
        assertEquals("25 pixels down at the start", BAR, pixel(21, 308));
        Game.tickTimers(400);
        Game.drawBase();
        assertEquals("in place at 400", SELECT_ICON, pixel(21, 308));
    }

    @Test
    public void pauseAndResumeThroughTheMidlet() throws Exception {
        Gfx.setState(1, 4);
        press(-2);
        press(-5);
        // Row 1 picks table[5 + 4 + 1], which is screen 4.
        assertEquals(4, Game.currentScreen);
        host.pauseApp();
        host.startApp();
        assertEquals("loaded screens released", -1, Game.currentScreen);
        assertNull(ResourceLoader.getScreen(4));
        // The restarted tick thread runs until the game has drawn a frame; it is stopped before
        // the pixels are read.
        for (long end = System.currentTimeMillis() + 5000; !Game.drawn && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        stopTicks();
        assertTrue(Gfx.isPaused());
        assertEquals("pause scene's label 621", PAUSE_ICON, pixel(21, 308));
        press(-5);
        assertFalse(Gfx.isPaused());
        view.onTick();
        assertEquals("the menu as it was", 1, Gfx.menu[2]);
        assertEquals(-1, Game.currentScreen);
    }

    @Test
    public void resumeDuringFirstLoadDoesNotPause() {
        // Clearing started makes onResume see a resume during the first load.
        Game.started = false;
        view.onResume();
        Game.started = true;
        assertFalse(Gfx.isPaused());
    }

    @Test
    public void overlayDrawnOnFirstPaintAfterResume() {
        Gfx.fillArea(9, 0, 0, 240, 320);
        int before = pixel(120, 30);
        Gfx.pendingRedraw = true;
        Game.drawn = false;
        // repaint(true) runs the paint at once. pendingRedraw is cleared right after, so later
        // ticks don't show the pause scene.
        host.repaint(true);
        Gfx.pendingRedraw = false;
        assertNotEquals("dimmed by the overlay", before, pixel(120, 30));
    }

    @Test
    public void tapsHoldSoftKeyOrSelectUntilRelease() {
        Game.setScreen(-1);
        Gfx.setState(1, 4);
        press(-2);
        // (20, 310) lies in the bottom bar under the left label, so the tap holds soft key 0x800.
        view.onPointerPress(20, 310);
        assertTrue(Gfx.isKeyDown(0x800));
        view.onTick();
        assertEquals("left label picks row 1", 4, Game.currentScreen);
        // A drag drops the held key and holds the one under the new point, here select.
        view.onPointerDrag(120, 100);
        assertTrue(Gfx.isKeyDown(4));
        assertFalse(Gfx.isKeyDown(0x800));
        view.onPointerRelease(120, 100);
        assertFalse(Gfx.isKeyDown(4));
    }

    @Test
    public void keysAsTheGameReadsThem() {
        Gfx.resetInput();
        // Code -6 sets bit 0x800, which the slot and index calls below read.
        view.onKeyPress(-6);
        Game.setSelection(2, 4);
        assertTrue(Game.isSelectedSlot(4));
        assertTrue(Game.isSlotSelected());
        Game.setSelection(2, 0);
        assertFalse(Game.isSlotSelected());
        assertFalse(Game.isAnyIndexActive());
        view.onKeyPress(-7);
        assertTrue(Game.isIndexSelected(2));
        assertTrue(Game.isAnyIndexActive());
        view.onKeyRelease(-7);
        view.onKeyRelease(-6);
        assertFalse(Gfx.isKeyDown(0x1800));
        view.onKeyPress(-5);
        assertTrue(Game.isAnyIndexActive());
        Gfx.resetInput();
        assertFalse(Gfx.isKeyDown(4));
        assertEquals(621, Game.keyToIconId(8));
        assertEquals(-1, Game.keyToIconId(12));
    }

    @Test
    public void menuCallsKeepTheLayout() {
        // Nine slots for three items, so slot 8 holds 99 as a value past the used layout.
        short[] m = new short[9];
        m[8] = 99;
        Game.setupMenuWithSelection(m, 627, 2);
        Game.addMenuItem(m, 10);
        Game.addMenuItem(m, 11);
        Game.addMenuItem(m, 12);
        assertArrayEquals(new short[] { 3, 627, 0, 0, 2, 10, 11, 12, 99 }, m);
        assertTrue(Game.containsMenuItem(m, 12));
        assertFalse(Game.containsMenuItem(m, 99));
        Game.selectMenuItem(m, 99);
        assertEquals("a stale slot past the items is no row", 0, m[2]);
        Game.selectMenuItem(m, 11);
        assertEquals(1, m[2]);
        short[] c = new short[9];
        Game.copyMenu(c, m);
        assertEquals(12, c[7]);
        // copyMenu leaves slots past the items at 0.
        assertEquals(0, c[8]);
        // Code -3 sets bit 32, which navigateMenuX takes as left.
        Gfx.keyPressed(-3);
        Game.navigateMenuX(m);
        assertEquals(0, m[2]);
        assertFalse("left stops at the first row", Game.navigateMenuX(m));
        Gfx.resetInput();
        Gfx.keyPressed(-1);
        assertTrue(Game.navigateMenuY(m));
        assertEquals("up wraps", 2, m[2]);
        // With 2 visible rows, selecting row 2 scrolls the top to 1.
        assertEquals(1, m[3]);
        Gfx.fillArea(9, 0, 0, 240, 320);
        Gfx.showMenu(m, 0);
        int lh = Gfx.fonts[0].getHeight() + 4;
        // The panel holds 3 rows of lh (title and 2 items). Row 2 is the second shown, at top + 2
        // lh; x 26 is inside its mark, which starts at 24.
        int rowTop = ((320 - 3 * lh) >> 1) + 2 * lh;
        assertEquals("the selected row marked", 0xFF3A6EA5, pixel(22 + 4, rowTop + 1));
    }

    @Test
    public void actionsRunThreeACallAndResume() {
        int[] mask2 = { 120, 127, 151, 149 };
        for (int i = 0; i < 4; i++) {
            // Removing image 120 and the mask's other images from the cache makes each load
            // visible.
            Gfx.images.remove(new Integer(mask2[i]));
        }
        Game.resetActionIndex();
        // One call loads up to 151 but not 149; runActions then finishes the set.
        assertFalse(Game.processActions(2));
        assertTrue(Gfx.images.containsKey(new Integer(151)));
        assertFalse(Gfx.images.containsKey(new Integer(149)));
        assertTrue(Game.runActions(2, null, null, 0));
        assertTrue(Gfx.images.containsKey(new Integer(149)));
        Gfx.images.remove(new Integer(761));
        Game.runAllActions(1);
        assertTrue(Gfx.images.containsKey(new Integer(761)));
        int frames = Gfx.frameCount;
        Game.applyActions(2, -1);
        // applyActions commits one frame, which adds 1 to frameCount.
        assertEquals(frames + 1, Gfx.frameCount);
        assertEquals("frame 0 of 149 last, at the top-left", 0xFF96693C, pixel(0, 0));
    }

    @Test
    public void screensLoadUnloadAndRelease() {
        Game.setScreen(-1);
        // While the loader isn't ready, setScreen leaves the current screen at -1.
        ResourceLoader.ready = false;
        Game.setScreen(3);
        ResourceLoader.ready = true;
        assertEquals("ignored before the loader is ready", -1, Game.currentScreen);
        Game.setScreen(3);
        Object art = ResourceLoader.getScreen(3);
        assertNotNull(art);
        Game.setScreen(3);
        // Setting the same screen again keeps the loaded Image.
        assertSame(art, ResourceLoader.getScreen(3));
        Game.setScreen(4);
        assertNull(ResourceLoader.getScreen(3));
        assertNotNull(ResourceLoader.getScreen(4));
        Game.setScreen(-1);
        assertNull(ResourceLoader.getScreen(4));
    }

    static int[] frames(Animation a, int n) {
        int[] f = new int[n];
        for (int i = 0; i < n; i++) {
            // Each 101 ms step is just over the 100 ms every frame lasts, so each step moves one
            // frame.
            a.advance(101);
            f[i] = a.frame;
        }
        return f;
    }

    @Test
    public void animationPlaysLoopsAndReverses() {
        Animation a = new Animation();
        a.play(120, 0);
        assertEquals(4, a.getFrameCount());
        // 50 ms is less than a frame, so the frame doesn't move.
        assertFalse(a.advance(50));
        assertArrayEquals(new int[] { 1, 2, 3, 3 }, frames(a, 4));
        assertFalse("stops at the end", a.isAnimating());
        // With 0x14 the frames wrap to 0. With 0x18 they start at 3 and run down to 0. With 0x1C
        // they run down and wrap to 3.
        a.play(120, 0x14);
        assertArrayEquals(new int[] { 1, 2, 3, 0 }, frames(a, 4));
        a.play(120, 0x18);
        assertEquals(3, a.frame);
        assertArrayEquals(new int[] { 2, 1, 0, 0 }, frames(a, 4));
        assertFalse(a.isAnimating());
        a.play(120, 0x1C);
        assertArrayEquals("reverse loop shows frame 0", new int[] { 2, 1, 0, 3 }, frames(a, 4));
        assertTrue(a.toString().endsWith("loop=true, reverse=true"));
        a.play(120, 0x4);
        a.stop();
        assertFalse(a.advance(500));
        a.play(120, 0x10);
        a.rewind();
        assertEquals(3, a.frame);
        assertFalse(a.isAnimating());
        assertTrue(a.checkCollision(new int[] { 30, -20, 5, 5 }, 0));
        // x 33 is past the frame's right edge until a pad of 2 widens the frame.
        assertFalse(a.checkCollision(new int[] { 33, -20, 5, 5 }, 0));
        assertTrue(a.checkCollision(new int[] { 33, -20, 5, 5 }, 2));
        a.drawFrame(0, 320);
        assertEquals(0xFF963C3C, pixel(5, 310));
    }

    @Test
    public void stateCalls() {
        Game.focusId = -1;
        Game.setFocusId(5);
        Game.setFocusId(7);
        assertEquals(7, Game.getFocusId());
        // setFocusId keeps the id it replaces as previousFocus.
        assertEquals(5, Game.previousFocus);
        Game.setPendingChoice(2);
        Game.loadStateFrom(new PlayerState(10, 20, 3));
        assertEquals(32, Game.getBaseWidth());
        assertEquals(20, Game.getTargetHeight());
        assertEquals(3, Game.getActiveId());
        assertEquals(-1, Game.getPendingChoice());
        Game.loadStateFrom(null);
        assertEquals(10, Game.getTargetWidth());
        assertEquals(-1, Game.getActiveId());
        assertEquals(359, Game.getStatusIcon(0x13));
        boolean[] seen = new boolean[3];
        // 300 draws all fall within 5 to 7 inclusive and hit each of the three values.
        for (int i = 0; i < 300; i++) {
            int r = Game.randomRange(5, 7);
            assertTrue(r >= 5 && r <= 7);
            seen[r - 5] = true;
        }
        assertArrayEquals(new boolean[] { true, true, true }, seen);
    }

    @Test
    public void labelsHiddenAndHeldWhilePaused() {
        Game.setSelection(0, 4);
        Game.tickTimers(400);
        // While paused, drawBase shows the bar and the 400 ms tick doesn't move the label.
        Gfx.pendingRedraw = true;
        Game.drawBase();
        assertEquals(BAR, pixel(21, 308));
        Game.tickTimers(400);
        Gfx.pendingRedraw = false;
        Game.drawBase();
        assertEquals("timers held at 0", BAR, pixel(21, 308));
    }

    @Test
    public void pauseSceneAndPreview() {
        Game.drawScene();
        assertEquals(PAUSE_ICON, pixel(21, 308));
        Game.drawPreview();
        // With no text table, the preview's text id 124 is drawn as its number.
        assertEquals("text 124 drawn as its number", "124", Renderer.text);
    }

    @Test
    public void textBreaksAtSpacesWithinWidth() {
        Gfx.setFont(Gfx.fonts[0]);
        // The width fits "aa bb" (0 to 5) on one line; "wideword" (6 to 14) is wider and stands
        // alone.
        int w = Gfx.fonts[0].stringWidth("aa bb");
        assertArrayEquals(new short[] { 2, 0, 5, 6, 14 }, trim(Renderer.createFrame(null, "aa bb wideword", w, (short) 0), 5));
        // Null text becomes "124": one word, kept whole on one line even though width is 1.
        assertArrayEquals(new short[] { 1, 0, 3 }, trim(Renderer.createFrame(null, null, 1, (short) 124), 3));
    }

    /**
     * createFrame returns 2 + 2 × length slots; only the first n slots are compared.
     */
    static short[] trim(short[] a, int n) {
        short[] t = new short[n];
        System.arraycopy(a, 0, t, 0, n);
        return t;
    }
}
