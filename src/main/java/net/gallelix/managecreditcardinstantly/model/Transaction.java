/*
 * A transaction row as a plain mutable object, with helpers that format it for display. Id 0 marks
 * one that is not yet stored.
 */
package net.gallelix.managecreditcardinstantly.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.Locale;

import net.gallelix.managecreditcardinstantly.utils.DateUtils;

public class Transaction {
  public int id;
  public int cardId;
  /** -1 is "other", no category. */
  public int categoryId = -1;
  /** UTC milliseconds. */
  public long date;
  /** Negative for a credit. */
  public double amount;
  public String description = "";
  public boolean checked;
  public String photo;

  /** The amount with two decimals, after the currency symbol unless plain. */
  public String amountText(boolean plain) {
    // Locale.US keeps a dot as the decimal separator so the plain form parses back. The sign is
    // added last, so -3.5 becomes "-3.50" plain or "-$3.50" with the default symbol.
    String text = String.format(Locale.US, "%.2f", Math.abs(this.amount));
    if (!plain) {
      text = DataStore.getInstance().getCurrencySymbol() + text;
    }
    return this.amount < 0 ? "-" + text : text;
  }

  public String dateText() {
    // Shown with the UTC "MMM d, yyyy" format, so a stored date keeps its day.
    return DateUtils.formatCycleLabel(DateUtils.toCalendar(this.date));
  }

  /** The description, or the category's name when it is empty. */
  public String description(Context context) {
    if (this.description == null || this.description.isEmpty()) {
      return new Category(this.categoryId).getDisplayName(context);
    }
    return this.description;
  }

  public Drawable categoryIcon(Context context) {
    return new Category(this.categoryId).getIcon(context);
  }
}
