/*
 * Robolectric tests for the screens that add, update, copy and view a single transaction. addData
 * seeds two cards and one Visa lunch through TransactionActivityTest.add. start opens a screen
 * with one int extra, and save fills the date, amount and description, picks a category spinner
 * position and presses save. Results are checked in the DataStore, broadcasts and toasts, and for
 * the add test in the list screen's rows, read through TransactionActivityTest.rows.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;
import net.gallelix.managecreditcardinstantly.model.TransactionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionScreensTest {
  private CreditCard visa;
  private Transaction lunch;

  @Before
  public void addData() {
    // With Amex added first, a Visa selection in the card spinner cannot come from the spinner's
    // default first entry.
    DataStore.getInstance().addCreditCard("Amex", "31");
    this.visa = DataStore.getInstance().addCreditCard("Visa", "15");
    this.lunch = TransactionActivityTest.add(this.visa, "2026-03-10", 10, 1, "Lunch");
  }

  private static <T extends Activity> T start(Class<T> screen, String extra, int id) {
    // The extra name is appended to the package prefix, so "CREDITCARDID" opens an empty form for
    // a card and "TRANSACTIONID" opens an existing transaction.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("net.gallelix.managecreditcardinstantly." + extra, id);
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static void fill(Activity screen, int field, String text) {
    ((TextView) screen.findViewById(field)).setText(text);
  }

  /**
   * Category is a spinner position, not an id: position 0 saves category 1 and position 4 saves
   * category -1, as the first test checks.
   */
  private static void save(Activity screen, String date, String amount, String description, int category) {
    fill(screen, R.id.transaction_date, date);
    fill(screen, R.id.transaction_amount, amount);
    fill(screen, R.id.transaction_description, description);
    ((Spinner) screen.findViewById(R.id.transaction_category)).setSelection(category);
    screen.findViewById(R.id.transaction_save).performClick();
  }

  @Test
  public void addedTransactionsReachTheStoreAndTheList() {
    Intent withCard = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class).putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", this.visa.id);
    // The list screen is paused before the adds, so it shows them only after resume.
    ActivityController<TransactionActivity> list = Robolectric.buildActivity(TransactionActivity.class, withCard).setup().pause();
    AddUpdateTransactionActivity screen = start(AddUpdateTransactionActivity.class, "CREDITCARDID", this.visa.id);
    save(screen, "2026-03-11", "12.5", "Dinner", 0);
    assertTrue(screen.isFinishing());
    // An empty description and a negative amount are both accepted.
    save(start(AddUpdateTransactionActivity.class, "CREDITCARDID", this.visa.id), "2026-03-12", "-4", "", 4);

    // Stored in date order: Lunch, Dinner, then the -4 credit.
    List<Transaction> stored = DataStore.getInstance().getTransactions(this.visa, 0);
    assertEquals(3, stored.size());
    assertEquals(12.5, stored.get(1).amount, 0);
    assertEquals(1, stored.get(1).categoryId);
    assertEquals(-1, stored.get(2).categoryId);
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // The first broadcast sent carries the Visa card id.
    assertEquals(this.visa.id, broadcasts.get(0).getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1));

    list.resume();
    // The single Mar 15 statement sums 10 + 12.5 - 4 = 18.50, and the row with the blank
    // description reads Other.
    assertEquals(Arrays.asList("Mar 15, 2026|$18.50", "Other|Mar 12, 2026|-$4.00", "Dinner|Mar 11, 2026|$12.50", "Lunch|Mar 10, 2026|$10.00"),
        TransactionActivityTest.rows(list.get()));
  }

  @Test
  public void newTransactionDefaultsToTodaysLocalDate() {
    TimeZone zone = TimeZone.getDefault();
    // A zone whose date differs from UTC's at this hour.
    int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // Etc/GMT+12 is twelve hours behind UTC and Pacific/Kiritimati fourteen ahead, so the local
    // date differs from UTC's either way: at 05:00 UTC it is 17:00 the day before in the first; at
    // 14:00 UTC it is 04:00 the next day in the second.
    TimeZone.setDefault(TimeZone.getTimeZone(utcHour < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati"));
    try {
      AddUpdateTransactionActivity screen = start(AddUpdateTransactionActivity.class, "CREDITCARDID", this.visa.id);
      // The expected date is formatted in the changed default zone, so a form that used UTC's date
      // would fail here.
      assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), ((TextView) screen.findViewById(R.id.transaction_date)).getText().toString());
    } finally {
      // The default zone is shared by the whole JVM, so it is restored even when the assertion
      // fails.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void missingOrNonNumericAmountAndUnreadableDateAreRefused() {
    AddUpdateTransactionActivity screen = start(AddUpdateTransactionActivity.class, "CREDITCARDID", this.visa.id);
    // An empty amount gives the invalid-amount toast; "abc" is refused as well, which the store
    // count below shows.
    save(screen, "2026-03-11", "", "Dinner", 0);
    assertEquals(screen.getString(R.string.message_invalid_amount), ShadowToast.getTextOfLatestToast());
    save(screen, "2026-03-11", "abc", "Dinner", 0);
    // February 30 does not exist, so the date is rejected although the amount is valid.
    save(screen, "2026-02-30", "3", "Dinner", 0);
    assertEquals(screen.getString(R.string.message_invalid_date), ShadowToast.getTextOfLatestToast());
    assertEquals(1, DataStore.getInstance().getTransactions(null, 0).size());
  }

  @Test
  public void transactionIdOpensItForUpdate() {
    AddUpdateTransactionActivity screen = start(AddUpdateTransactionActivity.class, "TRANSACTIONID", this.lunch.id);
    // The amount is shown with two decimals and the date as yyyy-MM-dd.
    assertEquals("10.00", ((TextView) screen.findViewById(R.id.transaction_amount)).getText().toString());
    assertEquals("2026-03-10", ((TextView) screen.findViewById(R.id.transaction_date)).getText().toString());
    assertEquals("Visa", ((Spinner) screen.findViewById(R.id.transaction_card)).getSelectedItem());
    fill(screen, R.id.transaction_amount, "11");
    screen.findViewById(R.id.transaction_save).performClick();
    // Saving changes the same record instead of adding another.
    assertEquals(11, DataStore.getInstance().getTransaction(this.lunch.id).amount, 0);
    assertEquals(1, DataStore.getInstance().getTransactions(null, 0).size());
  }

  @Test
  public void copyOpensTheCopyForEditing() {
    Activity list = Robolectric.buildActivity(TransactionActivity.class).setup().get();
    // copyTransaction starts an intent from the list screen, and that intent is fed to a new form.
    TransactionHelper.copyTransaction(list, this.lunch);
    Intent intent = shadowOf(list).getNextStartedActivity();
    AddUpdateTransactionActivity screen = Robolectric.buildActivity(AddUpdateTransactionActivity.class, intent).setup().get();
    fill(screen, R.id.transaction_description, "Lunch again");
    screen.findViewById(R.id.transaction_save).performClick();
    List<Transaction> stored = DataStore.getInstance().getTransactions(this.visa, 0);
    // The original keeps its description; the edited copy is the second stored entry and keeps the
    // copied amount of 10.
    assertEquals("Lunch", stored.get(0).description);
    assertEquals("Lunch again", stored.get(1).description);
    assertEquals(10, stored.get(1).amount, 0);
  }

  @Test
  public void viewShowsTheTransaction() {
    ViewTransactionActivity screen = start(ViewTransactionActivity.class, "TRANSACTIONID", this.lunch.id);
    assertEquals("tCategoryIcon", screen.findViewById(R.id.view_category_icon).getTransitionName());
    String[] expected = { "Mar 10, 2026", "Lunch", "$10.00", "Visa" };
    int[] fields = { R.id.view_transaction_date, R.id.view_transaction_description, R.id.view_transaction_amount, R.id.view_transaction_card };
    for (int i = 0; i < fields.length; i++) {
      assertEquals(expected[i], ((TextView) screen.findViewById(fields[i])).getText().toString());
    }
    // For id 99 the view screen finishes at once instead of showing fields.
    assertTrue(start(ViewTransactionActivity.class, "TRANSACTIONID", 99).isFinishing());
  }
}
