/*
 * Tints every icon in a menu with one color; items without an icon are skipped.
 */
package com.module.pedometer.util;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tints menu buttons.
 */

public class MenuTinter {

  public static void tintMenu(Menu menu, int color) {
    for (int i = 0; i < menu.size(); i++) {
      tintItem(color, menu.getItem(i));
    }
  }

  private static void tintItem(int color, MenuItem item) {
    Drawable originalIcon = item.getIcon();
    if (originalIcon == null) return;
    Drawable drawable = DrawableCompat.wrap(originalIcon);
    // Mutating keeps the tint from spreading to other drawables that share the same resource
    // state.
    originalIcon.mutate();
    DrawableCompat.setTint(drawable, color);
    item.setIcon(drawable);
  }
}
