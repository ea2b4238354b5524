/*
 * Stores one ARGB color as a preference, persisting it as a hex string and showing it as a swatch
 * in the row's widget layout. The dialog fragment reads the color with getColor and writes a
 * chosen one back through setColor, which saves it and refreshes the row.
 */
package com.tortavo.molconstr.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.tortavo.molconstr.R;

class ColorPreference extends DialogPreference {

  private int color;

  public ColorPreference(final Context context, final AttributeSet attrs) {
    this(context, attrs, R.attr.dialogPreferenceStyle);
  }

  private ColorPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setWidgetLayoutResource(R.layout.color_pref_widget);
  }

  @ColorInt
  public int getColor() {
    return color;
  }

  public void setColor(@ColorInt final int color) {
    this.color = color;
    // Hex without a sign, so opaque red is saved as "ffff0000".
    persistString(Integer.toHexString(color));
    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(final TypedArray a, final int index) {
    final String defaultColor = a.getString(index);
    // Parsed as a long because values like "ffff0000" exceed the int range; the cast keeps the low
    // 32 bits as a negative ARGB int.
    return defaultColor == null ? null : (int) Long.parseLong(defaultColor, 16);
  }

  @Override
  protected void onSetInitialValue(final boolean restoreValue, final Object defaultValueObj) {
    // On restore, the current field is the fallback when nothing is saved.
    setColor(restoreValue
        ? (int) Long.parseLong(getPersistedString(Integer.toHexString(color)), 16)
        : (Integer) defaultValueObj);
  }

  @Override
  public void onBindViewHolder(final PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    holder.findViewById(R.id.color_pref_view).setBackgroundColor(color);
  }
}
