/*
 * Shows a seek bar painted with a gradient through eight fixed colors and maps its position to an
 * interpolated opaque color. On bind, the preference's color is converted to the nearest position.
 * On a positive close, the position is converted back and stored if the change listener accepts
 * it.
 */
package com.tortavo.molconstr.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceDialogFragmentCompat;

public class ColorPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

  /**
   * Gradient stops in order, so position 0 is white and the maximum is black.
   */
  private final int[] colors = {
      Color.WHITE, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA,
      Color.BLACK
  };
  private SeekBar seekbar;

  static ColorPreferenceDialogFragmentCompat newInstance(final String key) {
    final ColorPreferenceDialogFragmentCompat fragment = new ColorPreferenceDialogFragmentCompat();
    final Bundle b = new Bundle(1);
    b.putString(ARG_KEY, key);
    fragment.setArguments(b);
    return fragment;
  }

  @Override
  protected View onCreateDialogView(final Context context) {
    // Uses the seek bar's default maximum, which sets the step resolution for both conversions.
    seekbar = new SeekBar(getContext());
    seekbar.setProgressDrawable(
        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
    return seekbar;
  }

  @Override
  protected void onBindDialogView(@NonNull final View view) {
    super.onBindDialogView(view);
    final ColorPreference pref = (ColorPreference) getPreference();
    seekbar.setProgress(getProgressFromColor(pref.getColor()));
  }

  @Override
  public void onDialogClosed(final boolean positiveResult) {
    if (positiveResult) {
      @ColorInt
      final int color = getColorFromProgress(seekbar.getProgress());
      final ColorPreference pref = (ColorPreference) getPreference();
      if (pref.callChangeListener(color)) {
        pref.setColor(color);
      }
    }
  }

  // Linearly interpolates between the two neighbouring gradient colors.
  @ColorInt
  private int getColorFromProgress(final int progress) {
    final int segments = colors.length - 1;
    final int max = seekbar.getMax();
    // Without this, p would equal segments and colors[p + 1] would run past the array.
    if (progress == max) return colors[segments];
    // With 7 segments and max 100, progress 50 gives p = 3 and t = 0.5, halfway from green to
    // cyan: r 0, g 255, b 127.
    final int p = segments * progress / max;
    final int c1 = colors[p];
    final int c2 = colors[p + 1];
    final float t = (float) progress * segments / max - p;
    final float s = 1.0f - t;
    final int a = 0xff;
    final int r = (int) (s * (c1 >> 16 & 0xff) + t * (c2 >> 16 & 0xff));
    final int g = (int) (s * (c1 >> 8 & 0xff) + t * (c2 >> 8 & 0xff));
    final int b = (int) (s * (c1 & 0xff) + t * (c2 & 0xff));
    return 0
        | (a & 0xff) << 24
        | (r & 0xff) << 16
        | (g & 0xff) << 8
        | (b & 0xff);
  }

  private int getProgressFromColor(@ColorInt final int color) {
    int res = 0;
    int closestDiff = Integer.MAX_VALUE;
    // Tries every position from 0 to max inclusive; the strict less-than keeps the first of
    // equally close positions.
    for (int i = 0; i <= seekbar.getMax(); ++i) {
      // Distance is measured between packed int values, not channel by channel.
      final int diff = Math.abs(getColorFromProgress(i) - color);
      if (diff < closestDiff) {
        closestDiff = diff;
        res = i;
      }
    }
    return res;
  }
}
