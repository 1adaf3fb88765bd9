/*
 * Callbacks through which a host delivers lifecycle events, ticks, surface changes, and key and
 * pointer input.
 */
package unnamed;

public interface GameListener {
  void onStart();
  void onResume();
  void onTick();
  void onSurface(Surface surface);
  void onKeyPress(int k);
  void onKeyRelease(int k);
  void onPointerPress(int x, int y);
  void onPointerDrag(int x, int y);
  void onPointerRelease(int x, int y);
}
