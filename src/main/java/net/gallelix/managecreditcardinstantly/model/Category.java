/*
 * Maps a category id to its name and icon in the app's resource arrays. Only the ids are stored
 * with transactions.
 */
package net.gallelix.managecreditcardinstantly.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import net.gallelix.creditcardmanager.R;

/**
 * A category from the fixed list in resources: id is the position in R.array.category_names plus
 * one, and -1 is "other" (no category).
 */
public class Category {
  public final int id;

  public Category(int id) {
    this.id = id;
  }

  public String getDisplayName(Context context) {
    if (this.id == -1) {
      return context.getString(R.string.category_other);
    }
    return context.getResources().getStringArray(R.array.category_names)[this.id - 1];
  }

  /** The icon at the same position in R.array.category_icons, whose last entry is "other"'s. */
  public Drawable getIcon(Context context) {
    TypedArray icons = context.getResources().obtainTypedArray(R.array.category_icons);
    // For id 3 this reads index 2; for -1 it reads the array's last index.
    Drawable icon = icons.getDrawable(this.id == -1 ? icons.length() - 1 : this.id - 1);
    // Recycled after the drawable is taken, so the TypedArray can be reused.
    icons.recycle();
    return icon;
  }
}
