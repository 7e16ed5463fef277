/*
 * Robolectric tests that drive the transaction list screen from start to finish. Each test starts
 * from addData's seeded cards and transactions and opens the screen through start, with or without
 * a card id. It reads the result back through rows, which lays out the RecyclerView and flattens
 * every shown row into its visible texts. Menu clicks, dialogs, spinner choices, row taps, drawer
 * items and broadcasts go through Robolectric, and each step idles the main looper so queued work
 * has run before the store, rows, toasts or started intents are checked. The last test queries
 * DataStore.getTransactions directly.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Spinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {
  private CreditCard visa;
  private CreditCard amex;
  private ActivityController<TransactionActivity> controller;
  private TransactionActivity activity;

  /**
   * Builds one transaction, saves it through DataStore and returns it so tests can use it
   * afterwards; it is static so TransactionScreensTest seeds data the same way.
   */
  static Transaction add(CreditCard card, String date, double amount, int categoryId, String description) {
    Transaction t = new Transaction();
    t.cardId = card.id;
    // The ISO date becomes epoch milliseconds at midnight UTC, so "2026-03-10" is stored as the
    // first instant of 10 March in UTC whatever the default zone is; a string not in yyyy-MM-dd
    // form makes LocalDate.parse throw.
    t.date = LocalDate.parse(date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    t.amount = amount;
    t.categoryId = categoryId;
    t.description = description;
    DataStore.getInstance().addTransaction(t);
    return t;
  }

  @Before
  public void addData() {
    // The second argument acts as the statement day: with "15" the card's sections end on the
    // 15th, as the expected headers such as "Apr 15, 2026" show.
    this.visa = DataStore.getInstance().addCreditCard("Visa", "15");
    this.amex = DataStore.getInstance().addCreditCard("Amex", "31");
    // Visa gets three March purchases totalling 35, which its statement day splits into 15 (10 +
    // 5, up to Mar 15) and 20 (Shoes, in the period ending Apr 15); Amex gets one April purchase
    // of 7, and categories 1 to 4 are each used once.
    add(this.visa, "2026-03-10", 10, 1, "Lunch");
    add(this.visa, "2026-03-15", 5, 2, "Milk");
    add(this.visa, "2026-03-20", 20, 3, "Shoes");
    add(this.amex, "2026-04-02", 7, 4, "Taxi");
  }

  private void start(CreditCard card) {
    // Without a card id the screen lists the transactions of all cards.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionActivity.class);
    if (card != null) {
      intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", card.id);
    }
    // setup takes the activity through create, start, resume and making it visible; the idle that
    // follows runs what the screen posted while starting, so rows and menus are ready.
    this.controller = Robolectric.buildActivity(TransactionActivity.class, intent).setup();
    this.activity = this.controller.get();
    idle();
  }

  private static void idle() {
    // Runs the tasks queued on the main looper; without it, posted list updates and toasts would
    // not have happened when assertions run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The shown rows, each as its visible texts joined by "|". */
  private List<String> rows() {
    return rows(this.activity);
  }

  /**
   * Static so TransactionScreensTest can read another list screen's rows; it idles first so
   * pending adapter changes are applied.
   */
  static List<String> rows(Activity activity) {
    idle();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.transaction_recycler_view);
    // Nothing draws in these tests, so the list is measured and laid out by hand at 480 by 4000
    // pixels; before this the RecyclerView has no children, and only rows that fit in those 4000
    // pixels are read.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 4000);
    List<String> rows = new ArrayList<>();
    // Children are only the rows the adapter shows, so transactions in a collapsed section never
    // appear; a header reads "Mar 2026|$35.00", a transaction row "Taxi|Apr 2, 2026|$7.00".
    for (int i = 0; i < list.getChildCount(); i++) {
      List<String> texts = new ArrayList<>();
      collect(list.getChildAt(i), texts);
      rows.add(String.join("|", texts));
    }
    return rows;
  }

  /**
   * Walks the row depth first in layout order; GONE or INVISIBLE views are skipped with their
   * children, and so are compound buttons, which are TextViews too and would otherwise add their
   * text.
   */
  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE || view instanceof CompoundButton) {
      return;
    }
    if (view instanceof TextView) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collect(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  private Menu menu() {
    return ((Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void click(int menuItemId) {
    // Sends the item through the activity's options-item handling as a tap would, then lets queued
    // work run.
    shadowOf(this.activity).clickMenuItem(menuItemId);
    idle();
  }

  private static AlertDialog dialog() {
    // Returns the most recently shown dialog, so it must be called right after the click that
    // opens the dialog being checked.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private Intent started() {
    // Takes the next started intent off Robolectric's queue, so repeated calls return successive
    // starts and null once none is left.
    return shadowOf(this.activity).getNextStartedActivity();
  }

  private static int extra(Intent intent, String name) {
    // A missing extra reads as -1, so an id check fails rather than matching by chance.
    return intent.getIntExtra("net.gallelix.managecreditcardinstantly." + name, -1);
  }

  private void select(int spinnerPosition) {
    ((Spinner) this.activity.findViewById(R.id.app_bar_spinner)).setSelection(spinnerPosition);
    // The idle lets the screen react to the new selection before rows are read.
    idle();
  }

  private View row(int index) {
    // Lays the list out first, since children exist only after rows has measured it; index counts
    // shown rows from the top, so 1 is the first transaction under the expanded newest section.
    rows();
    return ((RecyclerView) this.activity.findViewById(R.id.transaction_recycler_view)).getChildAt(index);
  }

  @Test
  public void allTransactionsShowMonthSectionsWithSumsPerGroup() {
    start(null);
    // Across all cards only the newest month starts expanded; March stays collapsed with 10 + 5 +
    // 20 = 35, a per-group sum, since April's 7 is not added to it.
    assertEquals(Arrays.asList("Apr 2026|$7.00", "Taxi|Apr 2, 2026|$7.00", "Mar 2026|$35.00"), rows());
  }

  @Test
  public void cardShowsItsNewestStatementExpandedWithAccumulativeSums() {
    start(this.visa);
    // Visa's newest statement closes Apr 15 and holds only Shoes (20); its header shows 35 because
    // the accumulative sum adds the earlier Mar 15 statement's 10 + 5.
    assertEquals(Arrays.asList("Apr 15, 2026|$35.00", "Shoes|Mar 20, 2026|$20.00", "Mar 15, 2026|$15.00"), rows());
    // A statement day of 31 closes on the 30th in April.
    select(2);
    // Spinner position 2 selects Amex; its only transaction, on Apr 2, falls in the statement
    // closing Apr 30.
    assertEquals(Arrays.asList("Apr 30, 2026|$7.00", "Taxi|Apr 2, 2026|$7.00"), rows());
  }

  @Test
  public void statementPeriodsRollOverShortMonthsAndYears() {
    // Citi's day 31 is clamped in short months and periods cross the year: Jan 1, 2027 falls in
    // the period closing Jan 31, 2027, and months without transactions get no header.
    CreditCard citi = DataStore.getInstance().addCreditCard("Citi", "31");
    add(citi, "2026-01-31", 10, 1, "A");
    add(citi, "2026-02-28", 20, 1, "B");
    add(citi, "2026-12-31", 30, 1, "C");
    add(citi, "2027-01-01", 40, 1, "D");
    start(citi);
    // Accumulative header sums build from oldest to newest: 10, 10 + 20 = 30, 30 + 30 = 60, 60 +
    // 40 = 100.
    assertEquals(Arrays.asList("Jan 31, 2027|$100.00", "D|Jan 1, 2027|$40.00", "Dec 31, 2026|$60.00", "Feb 28, 2026|$30.00", "Jan 31, 2026|$10.00"), rows());
  }

  @Test
  public void toggleGroupingIsSavedAndReadBack() {
    start(this.visa);
    click(R.id.action_toggle_group_mode);
    assertEquals("Transactions grouped by month", ShadowToast.getTextOfLatestToast());
    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(this.activity).getInt("GroupMode", 0));
    // This second start builds a new activity, which can only learn group mode 1 from the saved
    // preference.
    start(this.visa);
    // In month grouping Milk is its own row, and rows in the expanded section run newest first.
    assertEquals(Arrays.asList("Mar 2026|$35.00", "Shoes|Mar 20, 2026|$20.00", "Milk|Mar 15, 2026|$5.00", "Lunch|Mar 10, 2026|$10.00"), rows());
  }

  @Test
  public void sumActionsSwitchAndProFeaturesStayHidden() {
    start(this.visa);
    // Only the action for the mode not in use is visible; the screen starts with accumulative
    // sums.
    assertTrue(menu().findItem(R.id.action_show_sum_group).isVisible());
    assertFalse(menu().findItem(R.id.action_show_sum_accumulative).isVisible());
    click(R.id.action_show_sum_group);
    // With group sums the Apr 15 header shows only its own 20.
    assertEquals("Apr 15, 2026|$20.00", rows().get(0));
    assertFalse(menu().findItem(R.id.action_show_sum_group).isVisible());
    assertTrue(menu().findItem(R.id.action_show_sum_accumulative).isVisible());
    click(R.id.action_show_sum_accumulative);
    assertEquals("Apr 15, 2026|$35.00", rows().get(0));
    // Reconcile and search stay hidden whichever sum mode is on.
    assertFalse(menu().findItem(R.id.action_reconcile_mode).isVisible());
    assertFalse(menu().findItem(R.id.action_search).isVisible());
  }

  @Test
  public void hiddenCreditsLeaveRowsAndSums() {
    // A negative amount is a credit: it shows as -$5.00 and lowers the Apr 15 accumulative sum
    // from 35 to 30.
    add(this.visa, "2026-03-25", -5, 3, "Refund");
    start(this.visa);
    assertEquals(Arrays.asList("Apr 15, 2026|$30.00", "Refund|Mar 25, 2026|-$5.00", "Shoes|Mar 20, 2026|$20.00", "Mar 15, 2026|$15.00"), rows());
    // Hiding credits removes the row and its amount from the sums, giving 35 again; showing them
    // brings back the fourth row.
    click(R.id.action_hide_credit_transactions);
    assertEquals(Arrays.asList("Apr 15, 2026|$35.00", "Shoes|Mar 20, 2026|$20.00", "Mar 15, 2026|$15.00"), rows());
    click(R.id.action_show_credit_transactions);
    assertEquals(4, rows().size());
  }

  @Test
  public void categoryFilterShowsOnlyItsTransactions() {
    start(this.visa);
    click(R.id.action_filter);
    assertEquals(6, dialog().getListView().getCount());
    // Position 2 selects category 2, so only Milk remains and Mar 15, the newest section with
    // anything left, is expanded with a sum of 5.
    dialog().getListView().performItemClick(null, 2, 2);
    assertEquals(Arrays.asList("Mar 15, 2026|$5.00", "Milk|Mar 15, 2026|$5.00"), rows());
    click(R.id.action_filter);
    // Position 5 picks a category with no Visa transaction, so the empty view shows the
    // category-specific message.
    dialog().getListView().performItemClick(null, 5, 5);
    TextView empty = (TextView) this.activity.findViewById(R.id.empty_view);
    assertEquals(View.VISIBLE, empty.getVisibility());
    assertEquals(this.activity.getString(R.string.message_no_transaction_for_category), empty.getText().toString());
    click(R.id.action_filter);
    // Position 0 clears the filter: the empty view's text returns to the general message, and
    // three rows come back: the Apr 15 header, Shoes and the collapsed Mar 15 header.
    dialog().getListView().performItemClick(null, 0, 0);
    assertEquals(this.activity.getString(R.string.message_no_transaction_available), empty.getText().toString());
    assertEquals(3, rows().size());
  }

  @Test
  public void deleteAllTransactionsOfTheCardAfterConfirming() {
    start(this.visa);
    click(R.id.action_delete_transactions);
    // Cancelling leaves all three Visa transactions; category 0 in getTransactions means no
    // category filter, as the last test shows.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals(3, DataStore.getInstance().getTransactions(this.visa, 0).size());
    click(R.id.action_delete_transactions);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Confirming deletes only the selected card's transactions; the idle lets queued work from the
    // click run before the store and rows are checked.
    idle();
    assertEquals(0, DataStore.getInstance().getTransactions(this.visa, 0).size());
    assertEquals(1, DataStore.getInstance().getTransactions(this.amex, 0).size());
    assertEquals(0, rows().size());
    assertEquals("All transactions deleted.", ShadowToast.getTextOfLatestToast());
    // The last broadcast sent carries the Visa card's id.
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals(this.visa.id, extra(broadcasts.get(broadcasts.size() - 1), "CREDITCARDID"));
  }

  @Test
  public void viewCreditCardOpensTheSelectedCard() {
    start(this.visa);
    click(R.id.action_view_credit_card);
    Intent intent = started();
    assertEquals(ViewCreditCardActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(this.visa.id, extra(intent, "CREDITCARDID"));
  }

  @Test
  public void fabAddsToTheSelectedCardAndHidesWithoutCards() {
    start(this.visa);
    View fab = this.activity.findViewById(R.id.fab);
    // With a card selected, the add screen is opened for that card.
    fab.performClick();
    Intent intent = started();
    assertEquals(AddUpdateTransactionActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(this.visa.id, extra(intent, "CREDITCARDID"));
    // Position 0 is the all-cards entry, and with it the add intent carries no card id.
    select(0);
    fab.performClick();
    assertFalse(started().hasExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID"));

    // Deleting every credit_card row through SQLite leaves no cards, though transactions stay; the
    // restarted screen then hides the add button and shows the empty view.
    DataStore.getInstance().getWritableDatabase().delete("credit_card", null, null);
    start(null);
    assertEquals(View.GONE, this.activity.findViewById(R.id.fab).getVisibility());
    assertEquals(View.VISIBLE, this.activity.findViewById(R.id.empty_view).getVisibility());
  }

  @Test
  public void tappingARowViewsItsTransaction() {
    start(this.visa);
    // Row 1 is Shoes, the only transaction in the expanded Apr 15 section; category 3 holds
    // nothing else, so the lookup finds its id.
    row(1).performClick();
    Intent intent = started();
    assertEquals(ViewTransactionActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(DataStore.getInstance().getTransactions(this.visa, 3).get(0).id, extra(intent, "TRANSACTIONID"));
  }

  @Test
  public void longPressMakesACopyOfTheRow() {
    start(this.visa);
    // The long press on the Shoes row comes before the context item is delivered, and the copy
    // applies to that row.
    row(1).performLongClick();
    this.activity.onContextItemSelected(new RoboMenuItem(R.id.action_make_a_copy));
    List<Transaction> shoes = DataStore.getInstance().getTransactions(this.visa, 3);
    // The copy is stored at once, so category 3 now holds two transactions, and the screen started
    // afterwards gets the copy's id, the second in the list.
    assertEquals(2, shoes.size());
    assertEquals(shoes.get(1).id, extra(started(), "TRANSACTIONID"));
  }

  @Test
  public void longPressDeletesTheRowAfterConfirming() {
    start(this.visa);
    row(1).performLongClick();
    this.activity.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
    // After confirming, the Apr 15 statement is empty and no longer shown; Mar 15 becomes the
    // newest and expands with 5 + 10 = 15.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(DataStore.getInstance().getTransactions(this.visa, 3).isEmpty());
    assertEquals(Arrays.asList("Mar 15, 2026|$15.00", "Milk|Mar 15, 2026|$5.00", "Lunch|Mar 10, 2026|$10.00"), rows());
  }

  private void navigate(int itemId) {
    // The handler is called with the drawer's own menu item; 200 ms of looper time let the action,
    // which runs once the drawer closes, happen before the next check.
    this.activity.onNavigationItemSelected(((NavigationView) this.activity.findViewById(R.id.nav_view)).getMenu().findItem(itemId));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
  }

  @Test
  public void drawerItemsRunOnceTheDrawerCloses() {
    start(this.visa);
    navigate(R.id.nav_credit_card);
    assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    navigate(R.id.nav_settings);
    assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());
    navigate(R.id.nav_feedback);
    // Feedback starts a SENDTO intent rather than a screen.
    assertEquals(Intent.ACTION_SENDTO, started().getAction());
    navigate(R.id.nav_info);
    assertEquals(this.activity.getString(R.string.message_important_concepts),
        ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    navigate(R.id.nav_about);
    // About shows a dialog fragment under the tag "about".
    assertTrue(this.activity.getSupportFragmentManager().findFragmentByTag("about") instanceof AboutDialogFragment);
  }

  private void sendWhileAway(String action) {
    // Pausing first makes the broadcast arrive while the screen is in the background; the idle
    // delivers it, and the checks after resume show the refreshed screen.
    this.controller.pause();
    this.activity.sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast." + action));
    idle();
    this.controller.resume();
  }

  @Test
  public void updatesSentWhileAwayRefreshOnResume() {
    start(null);
    // Gift is dated May, so after the reload May 2026 is the newest month on top.
    add(this.amex, "2026-05-01", 9, 1, "Gift");
    sendWhileAway("DATAUPDATED");
    assertEquals("May 2026|$9.00", rows().get(0));
    add(this.amex, "2026-06-01", 1, 1, "Tip");
    // A category update also reloads transactions, bringing in June's Tip.
    sendWhileAway("CATEGORYDATAUPDATED");
    assertEquals("Jun 2026|$1.00", rows().get(0));
    // commit writes synchronously, so the new symbol is stored before the broadcast is sent.
    PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putString("CurrencySymbol", "€").commit();
    sendWhileAway("CURRENCYSYMBOLUPDATED");
    assertEquals("Jun 2026|€1.00", rows().get(0));
    DataStore.getInstance().addCreditCard("Citi", "1");
    sendWhileAway("COREDATAUPDATED");
    // Four spinner entries: all cards plus Visa, Amex and the new Citi.
    assertEquals(4, ((Spinner) this.activity.findViewById(R.id.app_bar_spinner)).getCount());
  }

  @Test
  public void recreationKeepsTheExpandedSection() {
    start(this.visa);
    // Row 2 is the collapsed Mar 15 header; expanding it collapses Apr 15, since only one section
    // is open at a time.
    row(2).performClick();
    List<String> expanded = Arrays.asList("Apr 15, 2026|$35.00", "Mar 15, 2026|$15.00", "Milk|Mar 15, 2026|$5.00", "Lunch|Mar 10, 2026|$10.00");
    assertEquals(expanded, rows());
    // recreate destroys and rebuilds the activity; the expanded section must survive that.
    this.activity = this.controller.recreate().get();
    assertEquals(expanded, rows());
  }

  @Test
  public void backClosesAnOpenDrawerFirst() {
    start(this.visa);
    DrawerLayout drawer = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
    // Opened without animation, so the drawer is open at once.
    drawer.openDrawer(Gravity.START, false);
    this.activity.onBackPressed();
    // Closing is animated and nothing draws, so 50 steps of 20 ms advance the clock while
    // computeScroll moves the drawer until it settles.
    for (int frame = 0; frame < 50; frame++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      drawer.computeScroll();
    }
    assertFalse(drawer.isDrawerOpen(Gravity.START));
    // The first back press only closed the drawer; the second, with it closed, finishes the
    // activity.
    assertFalse(this.activity.isFinishing());
    this.activity.onBackPressed();
    assertTrue(this.activity.isFinishing());
  }

  private static List<String> descriptions(List<Transaction> transactions) {
    List<String> descriptions = new ArrayList<>();
    for (Transaction t : transactions) {
      descriptions.add(t.description);
    }
    return descriptions;
  }

  @Test
  public void getTransactionsFiltersByCardAndCategoryInDateOrder() {
    // Fee uses category -1 and the earliest date of all.
    add(this.amex, "2026-01-01", 3, -1, "Fee");
    DataStore store = DataStore.getInstance();
    // A null card and category 0 return every transaction, oldest first.
    assertEquals(Arrays.asList("Fee", "Lunch", "Milk", "Shoes", "Taxi"), descriptions(store.getTransactions(null, 0)));
    assertEquals(Arrays.asList("Lunch", "Milk", "Shoes"), descriptions(store.getTransactions(this.visa, 0)));
    assertEquals(Arrays.asList("Taxi"), descriptions(store.getTransactions(null, 4)));
    // -1 acts as an ordinary category id, unlike 0, which turns the category filter off.
    assertEquals(Arrays.asList("Fee"), descriptions(store.getTransactions(this.amex, -1)));
  }
}
