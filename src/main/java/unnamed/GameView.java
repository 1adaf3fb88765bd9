/*
 * Passes host callbacks on to Gfx and Game. Constructing the view stores the host and, only if it
 * is not already present, loads the header sprite. Ticks call Gfx.onFirstFrame once and
 * Gfx.onFrame afterwards, and input events are forwarded unchanged. Ticks do nothing until
 * onSurface has supplied a surface.
 */
package unnamed;

public final class GameView implements GameListener {

  private boolean initialized = false;

  public GameView(GameHost host) {
      Gfx.host = host;
      if (Game.headerImage == null) {
          Gfx.setData(Gfx.loadBytes("hdr"));
          Game.headerImage = Gfx.createSprite(Gfx.readHeader(), 4, null);
      }
  }

  public final void onTick() {
      if (Gfx.currentSurface == null) return;
      if (!initialized) {
          initialized = true;
          // initialized is already true at this point, so if setup throws, the exception is
          // printed and later ticks still go to onFrame.
          try {
              Gfx.onFirstFrame();
          } catch (Exception e) {
              e.printStackTrace();
          }
      } else {
          Gfx.onFrame();
      }
  }

  public final void onSurface(Surface surface) {
      // A surface wider than 240 turns on scaling and sets the screen size to its own size. A
      // different surface object replaces the current one and clears the callback.
      if (surface.getWidth() > 240) {
          Gfx.scaled = true;
          Gfx.pendingRedraw = false;
          Gfx.screenWidth = surface.getWidth();
          Gfx.screenHeight = surface.getHeight();
      } else {
          Gfx.scaled = false;
      }
      surface.clip(-4, -4, 2, 2);
      if (Gfx.pendingRedraw && !Game.drawn) {
          Game.drawOverlay();
      }
      if (Gfx.currentSurface != surface) {
          Gfx.currentSurface = surface;
          Gfx.setCallback(null);
      }
  }

  public final void onResume() {
      Gfx.frameCount = 0;
      Gfx.pendingRedraw = true;
      ResourceLoader.release();
      ResourceLoader.flush();
      Game.resetScene();
  }

  public final void onStart() {
      Gfx.handleStart();
  }

  public final void onKeyPress(int k) {
      Gfx.keyPressed(k);
  }

  public final void onKeyRelease(int k) {
      Gfx.keyReleased(k);
  }

  public final void onPointerPress(int x, int y) {
      Gfx.pointerPressed(x, y);
  }

  public final void onPointerDrag(int x, int y) {
      Gfx.pointerDragged(x, y);
  }

  public final void onPointerRelease(int x, int y) {
      Gfx.pointerReleased(x, y);
  }
}
