/*
 * Drives startup and shared UI state for the game through static fields and methods. advanceLoad
 * performs one loading step per call and requests a repaint after each, until step 12 marks the
 * game started and sets the first state. setScreen swaps screen resources through ResourceLoader.
 * Menus are short arrays whose header slots are kept by the setup, add, navigate and scroll-clamp
 * methods. An action table read by loadStage(0) is walked by runActions, which resumes from
 * actionIndex across calls. The corner selection labels slide in on timers that setSelection
 * restarts and tickTimers advances, and drawBackground draws them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Game {
    public static final int[] spriteIds = { 120, 127, 151, 149, 136, 134, 142, 164, 163 };
    /**
     * -1 means no screen is loaded; setScreen(-1) also releases and flushes everything
     * ResourceLoader holds.
     */
    public static int currentScreen = -1;
    /**
     * Index of the next advanceLoad step. Case 12 does not increment it, so every later call
     * repeats step 12.
     */
    private static int loadStep = 0;
    public static boolean started = false;
    /**
     * Set by drawScene and cleared by resetScene; onSurface in GameView draws the overlay only
     * while this is false.
     */
    public static boolean drawn = false;

    /**
     * drawScene and drawOverlay measure elapsed time from this value and reset it to the current
     * time after drawing.
     */
    private static long lastFrameTime;
    public static Sprite headerImage = null;
    public static int selectedIndex;
    public static int selectedSlot;
    /**
     * The left timer belongs to selectedSlot and the right one to selectedIndex. 0 restarts a
     * label's slide, and 400 or more leaves it settled.
     */
    private static long leftSlideTimer;
    private static long rightSlideTimer;
    /**
     * Flat (action id, mask) pairs at even and odd positions, filled by loadStage(0). actionIndex
     * counts pairs, not array elements.
     */
    private static int[] actionTable;
    private static int actionIndex;
    public static World world;
    public static TownState townData;
    public static int pendingChoice;
    public static int focusId;
    public static int previousFocus;
    private static short[][] itemTables;
    private static int baseWidth;
    private static int baseHeight;
    private static int targetWidth;
    private static int targetHeight;
    public static int activeId;
    private static short[] iconIds = new short[] { 689, 688, 687, 359, 690, 691, 692 };

    /**
     * Does nothing until ResourceLoader.ready is set. Switching to a different id unloads the old
     * screen before loading the new one, so only one screen is held at a time; passing the current
     * id again loads nothing.
     */
    public static void setScreen(int screenId) {
        if (!ResourceLoader.ready) {
            return;
        }
        if (screenId == -1) {
            ResourceLoader.release();
            ResourceLoader.flush();
        }
        if (currentScreen != screenId && screenId != -1) {
            if (currentScreen != -1) {
                ResourceLoader.unloadScreen(currentScreen);
            }
            ResourceLoader.loadScreen(screenId, -1);
        }
        currentScreen = screenId;
    }

    /**
     * Each call performs one step and returns, so the host can repaint between steps. Steps 4 and
     * 5 repeat until their readiness check passes, moving loadIndex forward on each try.
     */
    public static void advanceLoad() {
        switch (loadStep) {
            case 0:
                Gfx.setState(3, 0);
                Gfx.resetFrame();
                Gfx.initResources();
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 1:
                Gfx.clearBuffer();
                Gfx.beginFrame();
                Renderer.setTarget(Gfx.surface);
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 2:
                Gfx.clearLayers();
                Gfx.loadLayers();
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 3:
                ResourceLoader.clearResources();
                ResourceLoader.register(2, "menu", 1);
                ResourceLoader.register(8, "male_0", 6);
                ResourceLoader.register(18, "male_1", 6);
                ResourceLoader.register(20, "male_2", 6);
                ResourceLoader.register(9, "female_0", 6);
                ResourceLoader.register(19, "female_1", 6);
                ResourceLoader.register(21, "female_2", 6);
                ResourceLoader.register(0, "ui_toggle", 6);
                ResourceLoader.register(3, "district_art", 1);
                ResourceLoader.register(4, "district_fashion", 1);
                ResourceLoader.register(5, "district_festival", 1);
                ResourceLoader.register(6, "district_sports", 1);
                ResourceLoader.register(7, "townmap", 1);
                ResourceLoader.register(13, "awesome", 1);
                ResourceLoader.register(14, "career", 1);
                ResourceLoader.register(16, "death", 1);
                ResourceLoader.register(15, "romantic", 1);
                ResourceLoader.register(17, "superawesome", 1);
                ResourceLoader.register(1, "goalcomplete", 1);
                ResourceLoader.register(10, "skillpoint", 1);
                ResourceLoader.register(11, "minigame_win", 1);
                ResourceLoader.register(12, "minigame_lose", 1);
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 4:
                if (Gfx.isLoadDone()) {
                    loadStep++;
                    // Step 5 starts its polling with loadIndex back at 0.
                    Gfx.loadIndex = 0;
                } else {
                    Gfx.loadCounter--;
                    Gfx.loadIndex++;
                }
                Gfx.requestRepaint(true);
                return;
            case 5:
                if (Gfx.isAssetReady()) {
                    loadStep++;
                } else {
                    Gfx.loadCounter--;
                    Gfx.loadIndex++;
                }
                Gfx.requestRepaint(true);
                return;
            case 6:
                Gfx.prepareWorld();
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            // Steps 7 to 9 must run in this order: stage 0 fills actionTable, which runAllActions
            // in step 11 reads, and stage 2 builds the World.
            case 7:
                loadStage(0);
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 8:
                loadStage(1);
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 9:
                loadStage(2);
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 10:
                for (int slot = 0; slot < 3; slot++) {
                    Gfx.slotSprites[slot] = new Sprite(8);
                    Gfx.setupSlot(slot);
                }
                Gfx.titleSprite = new Sprite(8);
                Gfx.titleSprite.setLoop(1);
                Gfx.titleSprite.setFrame(0, Gfx.frameIds[0]);
                Gfx.initMenus();
                Gfx.initIcons();
                Gfx.initTextures();
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 11:
                if (Gfx.itemSprites == null) {
                    Gfx.itemSprites = new Sprite[10];
                    for (int item = 0; item < 10; item++) {
                        Gfx.itemSprites[item] = new Sprite();
                    }
                }
                Gfx.effectSprites = new Sprite[25];
                for (int effect = 0; effect < 25; effect++) {
                    Gfx.effectSprites[effect] = new Sprite(100);
                }
                // Needs actionTable from step 7, because runActions reads its length.
                runAllActions(1);
                Gfx.initBattle();
                Gfx.initOverlay();
                Gfx.requestRepaint(true);
                loadStep++;
                return;
            case 12:
                Gfx.resetBattle();
                started = true;
                // Menu table 5 is used unless Gfx.selectedItem is -1, in which case table 4 is
                // used.
                byte menuTable = 5;
                if (Gfx.selectedItem == -1) {
                    menuTable = 4;
                }
                Gfx.resetSlots();
                Gfx.setState(1, menuTable);
                return;
        }
    }

    /**
     * Before the game has started, pendingRedraw is cleared. The method then releases all screen
     * resources through setScreen(-1), restarts frame timing and fills the 240 by 320 area.
     */
    public static void resetScene() {
        if (!started) {
            Gfx.pendingRedraw = false;
        }
        Gfx.resetInput();
        drawn = false;
        setScreen(-1);
        lastFrameTime = Gfx.currentTime();
        Gfx.fillArea(9, 0, 0, 240, 320);
    }

    /**
     * On the first call after resetScene, any pending action is cancelled. The method draws the
     * bottom tile strip and a one-item menu, then draws the corner labels fully settled.
     */
    public static void drawScene() {
        if (!drawn) {
            Gfx.pendingAction = -1;
            Gfx.cancelAction();
        }
        drawn = true;
        int elapsed = (int)(Gfx.currentTime() - lastFrameTime);
        Gfx.updateTimer(elapsed);
        Gfx.setAlpha(48);
        Gfx.clipRect(0, 0, 240, 320);
        int tileWidth = Gfx.getImageWidth(761, 0);
        // Tiles are placed at x = 0, tileWidth, 2 × tileWidth and so on until the 240-pixel width
        // is covered.
        for (int x = 0; x < 240; x += tileWidth) {
            Gfx.drawTile(761, 0, x, 320);
        }
        short[] menu = new short[6];
        setupMenuWithSelection(menu, 627, -1);
        addMenuItem(menu, 647);
        Gfx.showMenu(menu, 1);
        int savedSlot = selectedSlot;
        int savedIndex = selectedIndex;
        // Selection (0, 8) shows only a left label, because keyToIconId(8) is 621 and
        // keyToIconId(0) is -1. Both timers are forced to 400, so computeSlide returns 0 and the
        // label is drawn without offset.
        setSelection(0, 8);
        rightSlideTimer = 400L;
        leftSlideTimer = 400L;
        drawSelections(0);
        // Restoring goes through setSelection, so each saved value that differs from (0, 8) resets
        // its slide timer to 0 and that label slides in again.
        setSelection(savedIndex, savedSlot);
        lastFrameTime = Gfx.currentTime();
    }

    /**
     * Draws the same strip and menu frame as drawScene but with item 855 and no labels. It leaves
     * drawn unchanged.
     */
    public static void drawOverlay() {
        int elapsed = (int)(Gfx.currentTime() - lastFrameTime);
        Gfx.updateTimer(elapsed);
        Gfx.setAlpha(48);
        Gfx.clipRect(0, 0, 240, 320);
        int tileWidth = Gfx.getImageWidth(761, 0);
        for (int x = 0; x < 240; x += tileWidth) {
            Gfx.drawTile(761, 0, x, 320);
        }
        short[] menu = new short[6];
        setupMenuWithSelection(menu, 627, -1);
        addMenuItem(menu, 855);
        Gfx.showMenu(menu, 1);
        lastFrameTime = Gfx.currentTime();
    }

    /**
     * Uses the game font once started and the device default font before that. Any exception is
     * caught, so a failed draw leaves the frame partly drawn.
     */
    public static void drawPreview() {
        try {
            Renderer.setTarget(Gfx.surface);
            if (started) {
                Gfx.setFont(Gfx.fonts[0]);
            } else {
                Gfx.setFont(Font.getDefaultFont());
            }
            short[] lines = Renderer.createFrame(headerImage, null, Gfx.screenWidth >> 1, (short) 124);
            Gfx.setColor(255, 255, 255);
            Gfx.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
            Gfx.drawSpriteFrame(headerImage, lines, lines[0], (Gfx.screenWidth >> 1) - 5, Gfx.screenHeight >> 1, 3);
        } catch (Exception e) {
            System.out.println("22222222");
        }
    }

    public static boolean isSlotSelected() {
        return Gfx.isKeyDown(0x800) && selectedSlot != 0;
    }

    public static boolean isSelectedSlot(int slot) {
        return Gfx.isKeyDown(0x800) && selectedSlot == slot;
    }

    public static boolean isAnyIndexActive() {
        // Also true whenever key bit 4 is down, whatever the selection.
        return (Gfx.isKeyDown(0x1000) && selectedIndex != 0) || Gfx.isKeyDown(4);
    }

    public static boolean isIndexSelected(int index) {
        return Gfx.isKeyDown(0x1000) && selectedIndex == index;
    }

    /**
     * Only a side whose value changes restarts its slide; assigning the same value leaves that
     * label's animation running.
     */
    public static void setSelection(int index, int slot) {
        if (index != selectedIndex) {
            selectedIndex = index;
            rightSlideTimer = 0L;
        }
        if (slot != selectedSlot) {
            selectedSlot = slot;
            leftSlideTimer = 0L;
        }
    }

    /**
     * Maps single-bit values to icon ids. Zero, combined bits such as 3, and any unlisted value
     * give -1, which drawSelections treats as nothing to draw.
     */
    public static final int keyToIconId(int i) {
        if (i == 0) {
            return -1;
        }
        if (i == 1) {
            return 626;
        }
        if (i == 2) {
            return 531;
        }
        if (i == 4) {
            return 146;
        }
        if (i == 8) {
            return 621;
        }
        if (i == 16) {
            return 791;
        }
        if (i == 32) {
            return 264;
        }
        if (i == 64) {
            return 163;
        }
        if (i == 128) {
            return 366;
        }
        if (i == 256) {
            return 948;
        }
        if (i == 512) {
            return 532;
        }
        if (i == 1024) {
            return 460;
        }
        if (i == 2048) {
            return 646;
        }
        if (i == 4096) {
            return 161;
        }
        if (i == 8192) {
            return 794;
        }
        if (i == 16384) {
            return 1;
        }
        if (i == 32768) {
            return 2;
        } else {
            return -1;
        }
    }

    /**
     * Inclusive range; if nextRandom() can be negative the Java remainder is negative too and the
     * result drops below min.
     */
    public static int randomRange(int min, int max) {
        return min + (Gfx.nextRandom() % ((max - min) + 1));
    }

    public static int randomPercent() {
        return randomRange(0, 99);
    }

    // Vertical offset of a sliding corner label after elapsed of duration time units: 25 at the start, 0 once finished.
    private static int computeSlide(int from, int to, long elapsed, long duration) {
        // progress is a fixed-point value with 16 fractional bits. The offset is 25 - ((25 ×
        // progress) >> 16): progress 0 gives 25, 0x10000 gives 0, and values above 0x10000 give a
        // negative offset.
        if (elapsed >= duration) {
            return 0;
        }
        if (elapsed < 0L) {
            return 25;
        }
        int progress;
        if (elapsed < 200) {
            int angle = Gfx.divFixed(Gfx.mulFixed((int)elapsed, 102944), 200);
            progress = Gfx.mulFixed(Gfx.sinFixed(angle), 72089);
        } else {
            int t = Gfx.divFixed((int)elapsed - 200, 200);
            int angle = Gfx.mulFixed(t, 617662);
            int amplitude = 6554 - Gfx.mulFixed(6554, t);
            progress = Gfx.mulFixed(Gfx.cosFixed(angle), amplitude) + 0x10000;
        }
        return 25 + ((progress * -25) >> 16);
    }

    /**
     * While paused both timers stay at 0; otherwise they grow by elapsed until reaching 400, the
     * duration passed to computeSlide, and may overshoot it by one step.
     */
    public static void tickTimers(int elapsed) {
        if (Gfx.isPaused()) {
            leftSlideTimer = 0L;
            rightSlideTimer = 0L;
            return;
        }
        if (leftSlideTimer < 400L) {
            // A timer at 390 that receives 30 reaches 420. This is harmless, because computeSlide
            // returns 0 for any elapsed value at or beyond the duration.
            leftSlideTimer += elapsed;
        }
        if (rightSlideTimer < 400L) {
            rightSlideTimer += elapsed;
        }
    }

    public static void drawBase() {
        drawBackground(0);
    }

    /**
     * y shifts both the tile strip and the labels. While paused the labels are not drawn.
     */
    public static void drawBackground(int y) {
        int tileWidth = Gfx.getImageWidth(761, 0);
        for (int x = 0; x < 240; x += tileWidth) {
            Gfx.drawTile(761, 0, x, 320 + y);
        }
        if (!Gfx.isPaused()) {
            drawSelections(y);
        }
    }

    /**
     * The left label is anchored at x 11 and the right one at x 229, and each is at least 25 px
     * wide. For example, a 30 px left icon gives edgeX 37, iconX 24, a bar from 13 that is 22
     * wide, and leftLabelWidth 49.
     */
    private static void drawSelections(int y) {
        int leftId = keyToIconId(selectedSlot);
        int rightId = keyToIconId(selectedIndex);
        if (leftId >= 0) {
            Sprite leftSprite = Gfx.getSprite(leftId);
            int leftPushPx = computeSlide(1, 25, leftSlideTimer, 400L);
            int labelMinPx = 25;
            int leftIconW = Gfx.getSpriteWidth(leftSprite, 0);
            int leftLabelW = Math.max(labelMinPx, leftIconW);
            int finalY = 320 + leftPushPx + y;
            int iconY = finalY - 12;
            int edgeX = leftLabelW + 11 - 4;
            int iconX = (edgeX + 11) >> 1;
            Gfx.leftLabelWidth = leftLabelW + 19;
            Gfx.drawTile(764, 0, edgeX, finalY);
            Gfx.drawTile(762, 0, 11, finalY);
            int barStart = 13;
            int barWidth = edgeX - 11 - 4;
            drawBar(barStart, finalY, barWidth);
            Gfx.drawSprite(leftSprite, 0, iconX, iconY, 3);
        }
        if (rightId >= 0) {
            Sprite rightSprite = Gfx.getSprite(rightId);
            int rightPushPx = computeSlide(1, 25, rightSlideTimer, 400L);
            int labelMinPx = 25;
            int rightIconW = Gfx.getSpriteWidth(rightSprite, 0);
            int rightLabelW = Math.max(labelMinPx, rightIconW);
            int finalY = 320 + rightPushPx + y;
            int iconY = finalY - 12;
            // For a 20 px right icon, the width becomes 25, edgeX is 208 and iconX is 218. The bar
            // starts at 210 and is 17 wide, and rightLabelWidth is 44.
            int edgeX = 229 - rightLabelW + 4;
            int iconX = (edgeX + 229) >> 1;
            Gfx.rightLabelWidth = rightLabelW + 19;
            Gfx.drawTile(764, 0, 229, finalY);
            Gfx.drawTile(762, 0, edgeX, finalY);
            int barStart = edgeX + 2;
            int barWidth = 229 - edgeX - 4;
            drawBar(barStart, finalY, barWidth);
            Gfx.drawSprite(rightSprite, 0, iconX, iconY, 3);
        }
    }

    /**
     * Narrows only the horizontal clip to [x, x + width) so that the single tile 763 is cut to the
     * bar width. The previous clip is restored afterwards.
     */
    private static void drawBar(int x, int y, int width) {
        int cx = Gfx.getClipX();
        int cy = Gfx.getClipY();
        int cw = Gfx.getClipWidth();
        int ch = Gfx.getClipHeight();
        Gfx.setClip(x, cy, width, ch);
        Gfx.drawTile(763, 0, x, y);
        Gfx.setClip(cx, cy, cw, ch);
    }

    /**
     * The next runActions call then scans from the first pair.
     */
    public static void resetActionIndex() {
        actionIndex = 0;
    }

    public static boolean processActions(int mask) {
        return runActions(mask, null, null, 0);
    }

    // actionTable holds (action id, mask) pairs; at most three matching actions run per call.
    public static boolean runActions(int actionCode, int[] params1, int[] params2, int count) {
        int[] table = actionTable;
        int totalEntries = table.length;
        int executedThisFrame = 0;

        // Resumes at actionIndex. Only entries whose mask shares a bit with actionCode count
        // toward the three-per-call limit.
        int idx = actionIndex;
        while ((idx << 1) < totalEntries && executedThisFrame < 3) {
            if ((table[(idx << 1) + 1] & actionCode) != 0) {
                int retryCount = 0;
                // A first failure commits a frame and retries once. A second failure ends the loop
                // with retryCount 2 and commits nothing.
                while (!Gfx.runAction(table[idx << 1], params1, params2, count) && ++retryCount < 2) {
                    Gfx.commitFrame();
                }

                if (retryCount >= 2) {
                    // This is reported as finished without storing idx, so actionIndex keeps its
                    // earlier value.
                    return true;
                }
                executedThisFrame++;
            }
            idx++;
        }

        actionIndex = idx;
        // True once every pair has been scanned. For example, with 5 pairs (length 10), a start at
        // 3 and matches at 3 and 4, idx ends at 5 and 10 == 10. An empty table returns true at
        // once.
        return (idx << 1) == totalEntries;
    }


    /**
     * Restarts from the first pair and loops until runActions returns true, either because the
     * table is done or because an action failed twice.
     */
    public static void runAllActions(int mask) {
        actionIndex = 0;
        while (true) {
            if (runActions(mask, null, null, 0)) {
                return;
            }
        }
    }

    /**
     * Ignores actionIndex and the three-per-call limit. Every matching action is applied in one
     * pass, followed by a single commitFrame.
     */
    public static void applyActions(int mask, int arg) {
        int[] table = actionTable;
        int totalEntries = table.length;
        for (int idx = 0; idx << 1 < totalEntries; idx++) {
            if ((table[(idx << 1) + 1] & mask) == 0) {
                continue;
            }
            int actionId = table[idx << 1];
            // arg of -1 applies the action for every argument 5 down to 0.
            if (arg == -1) {
                byte each = 6;
                while (--each >= 0) {
                    Gfx.applyAction(actionId, each);
                }
                continue;
            }
            Gfx.applyAction(actionId, arg);
        }
        Gfx.commitFrame();
    }

    public static void setupMenu(short[] menu, int title) {
        setupMenuWithSelection(menu, title, -1);
    }

    // Menu layout: [0] item count, [1] title, [2] selected index, [3] scroll top, [4] visible rows, [5..] items.
    public static void setupMenuWithSelection(short[] menu, int title, int visibleRows) {
        // A visibleRows value of zero or less turns off clampMenuScroll, which returns early for
        // such menus.
        Gfx.lastSelection = -1;
        menu[1] = (short)title;
        menu[2] = 0;
        menu[3] = 0;
        menu[4] = (short)visibleRows;
        menu[0] = 0;
    }

    /**
     * Has no bounds check: the array needs 5 slots plus one per item, so drawScene's new short[6]
     * holds exactly one item.
     */
    public static void addMenuItem(short[] menu, int item) {
        short count = menu[0];
        menu[count + 5] = (short)item;
        menu[0] = (short)(count + 1);
    }

    public static boolean containsMenuItem(short[] menu, int item) {
        int end = menu[0] + 5;
        for (int k = 5; k < end; k++) {
            if (item == menu[k]) {
                return true;
            }
        }
        return false;
    }

    public static void copyMenu(short[] target, short[] source) {
        // Copies the header plus source[0] items, so target must be at least that long. Target
        // slots beyond that keep their old contents.
        System.arraycopy(source, 0, target, 0, 5 + source[0]);
    }

    /**
     * Moves only as far as needed to keep the selection visible. With 4 visible rows, top 0 and
     * selection 5, top becomes 2 to show rows 2 to 5; a selection of 1 with top 2 brings top to 1.
     */
    public static void clampMenuScroll(short[] menu) {
        int visible = menu[4];
        if (visible <= 0) {
            return;
        }
        int selected = menu[2];
        int top = menu[3];
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visible) {
            top = Math.max(0, selected - visible + 1);
        }
        menu[3] = (short) top;
    }

    /**
     * Does not wrap, because left requires index > 0 and right requires index < count - 1. If both
     * keys are down, right wins: from index 2 of 5, left writes 1 and then right writes 3. Plays a
     * cue on change.
     */
    public static boolean navigateMenuX(short[] menu) {
        short itemCount = menu[0];
        short currentIndex = menu[2];

        if (Gfx.isKeyDown(32) && currentIndex > 0) {
            Gfx.lastSelection = menu[2];
            short newIndex = (short)((currentIndex + itemCount - 1) % itemCount);
            menu[2] = newIndex;
        }

        if (Gfx.isKeyDown(64) && currentIndex < itemCount - 1) {
            Gfx.lastSelection = menu[2];
            short newIndex = (short)((currentIndex + 1) % itemCount);
            menu[2] = newIndex;
        }

        if (menu[2] != currentIndex) {
            Gfx.playCue(1, itemCount);
            clampMenuScroll(menu);
            return true;
        }
        return false;
    }

    /**
     * Wraps around: pressing up at index 0 of 4 gives (0 + 3) % 4 = 3. An empty menu ignores the
     * keys, which avoids a modulo by zero. Input is reset on change, but no cue is played.
     */
    public static boolean navigateMenuY(short[] menu) {
        short itemCount = menu[0];
        short currentIndex = menu[2];

        if (Gfx.isKeyDown(8) && itemCount > 0) {
            Gfx.lastSelection = menu[2];
            short newIndex = (short)((currentIndex + itemCount - 1) % itemCount);
            menu[2] = newIndex;
        }

        if (Gfx.isKeyDown(16) && itemCount > 0) {
            Gfx.lastSelection = menu[2];
            short newIndex = (short)((currentIndex + 1) % itemCount);
            menu[2] = newIndex;
        }

        if (menu[2] != currentIndex) {
            clampMenuScroll(menu);
            Gfx.resetInput();
            return true;
        }
        return false;
    }

    public static void selectMenuItem(short[] menu, int item) {
        // Scans only the menu's items; an absent item leaves the selection unchanged.
        for (int i = 5; i < 5 + menu[0]; i++) {
            if (menu[i] == item) {
                menu[2] = (short) (i - 5);
                return;
            }
        }
    }

    /**
     * Stage 0 reads from position 88 a group count, then for each group an entry count followed by
     * (byte, tableIds entry) pairs, then a pair count followed by (tableIds entry, int mask)
     * pairs. Those pairs become actionTable, and itemTables holds the output of decodeTable.
     */
    private static void loadStage(int stage) {
        if (stage == 0) {
            Gfx.seekTo(88);
            int groupCount = Gfx.readByte();
            short[][] groups = new short[groupCount][];
            for (int g = 0; g < groupCount; g++) {
                int entryCount = Gfx.readByte();
                short[] entries = new short[entryCount << 1];
                int k = 0;
                for (int e = 0; e < entryCount; e++) {
                    entries[k] = (short) Gfx.readByte();
                    entries[k + 1] = Gfx.tableIds[Gfx.readIndex()];
                    k += 2;
                }
                groups[g] = entries;
            }
            int pairCount = Gfx.readByte();
            int[] pairs = new int[pairCount << 1];
            int p = 0;
            for (int i = 0; i < pairCount; i++) {
                pairs[p] = Gfx.tableIds[Gfx.readIndex()];
                pairs[p + 1] = Gfx.readInt();
                p += 2;
            }
            actionTable = pairs;
            itemTables = groups;
            itemTables = Gfx.decodeTable(groups);
        } else {
            if (stage == 1) {
                townData = new TownState();
            } else if (stage == 2) {
                world = new World();
                pendingChoice = 0;
                setFocusId(-1);
                activeId = -1;
            }
        }
    }

    public static void setPendingChoice(int choice) {
        pendingChoice = choice;
    }

    public static int getPendingChoice() {
        return pendingChoice;
    }


    /**
     * previousFocus takes the focus being replaced. When there was none (-1), it takes the
     * incoming id instead: focus 3 set to 7 gives previous 3, while -1 set to 7 gives previous 7.
     * Going from -1 to -1 leaves it unchanged.
     */
    public static void setFocusId(int id) {
        if (focusId != -1) {
            previousFocus = focusId;
        } else if (focusId == -1 && id != -1) {
            previousFocus = id;
        }
        focusId = id;
    }

    public static int getFocusId() {
        return focusId;
    }

    /**
     * The base size always comes from BattleController.getPlayer(). A null state leaves the old
     * target size in place and sets activeId to -1. pendingChoice is reset to -1 in every case.
     */
    public static void loadStateFrom(PlayerState state) {
        Size base = BattleController.getPlayer();
        baseWidth = base.getWidth();
        baseHeight = base.getHeight();
        if (state != null) {
            targetWidth = state.getWidth();
            targetHeight = state.getHeight();
            activeId = state.getId();
        } else {
            activeId = -1;
        }
        pendingChoice = -1;
    }

    public static int getBaseWidth() {
        return baseWidth;
    }

    public static int getBaseHeight() {
        return baseHeight;
    }

    public static int getTargetWidth() {
        return targetWidth;
    }

    public static int getTargetHeight() {
        return targetHeight;
    }

    public static int getActiveId() {
        return activeId;
    }

    public static short[] getItemTable(int index) {
        return itemTables[index];
    }

    public static int getStatusIcon(int index) {
        // Only the low four bits of index are used, so an index of 17 reads slot 1, which holds
        // 688.
        return iconIds[index & 0xf];
    }

    /**
     * Scales coordinates from 0 to 65535 onto the 240 by 320 screen using integer division. For
     * example, nx 32768 gives 120 and ny 65535 gives 320.
     */
    public static void dispatchPointerPress(int nx, int ny) {
        Gfx.onPress(nx * 240 / 65535, ny * 320 / 65535);
    }

    public static void dispatchPointerDrag(int nx, int ny) {
        Gfx.onDrag(nx * 240 / 65535, ny * 320 / 65535);
    }

    public static void dispatchPointerRelease(int nx, int ny) {
        Gfx.onRelease(nx * 240 / 65535, ny * 320 / 65535);
    }
}
