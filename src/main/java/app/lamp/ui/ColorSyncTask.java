/*
 * Runnable that copies the fragment's brightness and colour into both seek bars.
 */
package app.lamp.ui;

final class ColorSyncTask implements Runnable {
  final ColorSeekListener outer;

  ColorSyncTask(ColorSeekListener outer) {
    this.outer = outer;
  }

  @Override public void run() {
    outer.outer.syncSeekBars();
  }
}
