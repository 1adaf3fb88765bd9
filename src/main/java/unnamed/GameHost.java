/*
 * Runs the game as a MIDlet: a full-screen canvas forwards paints, keys and pointer events to one
 * GameView, and a tick thread calls its onTick about every 50 ms. The first startApp builds the
 * view and shows the canvas; later calls resume it. Each startApp starts a new tick thread, and
 * pauseApp or destroyApp end it by clearing the thread field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: a MIDlet whose full-screen canvas hands the phone's events to a GameView and whose
 * thread ticks it about every 50 ms while the MIDlet runs.
 */
public final class GameHost extends MIDlet implements Runnable {
    GameView view;
    Thread thread;

    private final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            if (Gfx.buffer != null) {
                // When scaled, the 240x320 buffer is centred; on a 320x480 screen it lands at x
                // 40, y 80.
                int x = Gfx.scaled ? (getWidth() - 240) >> 1 : 0;
                int y = Gfx.scaled ? (getHeight() - 320) >> 1 : 0;
                g.drawImage(Gfx.buffer, x, y, Graphics.TOP | Graphics.LEFT);
            }
            // Each paint wraps the current Graphics in a new Surface, drawn after the buffer so
            // the view draws over it.
            view.onSurface(new Surface(g, getWidth(), getHeight()));
        }

        protected void keyPressed(int k) {
            view.onKeyPress(k);
        }

        protected void keyReleased(int k) {
            view.onKeyRelease(k);
        }

        protected void pointerPressed(int x, int y) {
            view.onPointerPress(x, y);
        }

        protected void pointerDragged(int x, int y) {
            view.onPointerDrag(x, y);
        }

        protected void pointerReleased(int x, int y) {
            view.onPointerRelease(x, y);
        }
    };

    protected void startApp() {
        // view is only null on the first start; after a pause the same view gets onResume instead
        // of being rebuilt.
        if (view == null) {
            view = new GameView(this);
            view.onStart();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            view.onResume();
        }
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseApp() {
        thread = null;
    }

    protected void destroyApp(boolean unconditional) {
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        // The loop ends once thread no longer names this thread, after the current sleep. That
        // happens when pauseApp or destroyApp clears it, or when a later startApp replaces it.
        while (thread == me) {
            view.onTick();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Asks for a paint; with now, waits until it is done.
     */
    void repaint(boolean now) {
        canvas.repaint();
        if (now) {
            // serviceRepaints blocks until the pending paint has run, so a caller sees the frame
            // drawn on return.
            canvas.serviceRepaints();
        }
    }
}
