/*
 * Sets window layout parameters so content extends into the display cutout along the screen's
 * short edges.
 */
package compat;

import android.view.WindowManager;

public abstract class DisplayCutoutCompat {
  public static void setShortEdgesCutoutMode(WindowManager.LayoutParams attributes) {
    attributes.layoutInDisplayCutoutMode =
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
  }
}
