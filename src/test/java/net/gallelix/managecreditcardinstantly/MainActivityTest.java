/*
 * Runs Robolectric tests across the app's screens: adding cards through the main menu dialog,
 * refusing bad input, the feedback mail intent, the card view, the currency setting and the about
 * dialog. Each test drives real activities through their lifecycle. Helpers fill and submit the
 * add-card dialog and build intents that carry a card id.
 */
package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Opens the add dialog from the menu, fills both fields, presses save and idles the main looper
   * so posted work finishes before the assertions.
   */
  private static void addCard(MainActivity activity, String name, String cycleDay) {
    shadowOf(activity).clickMenuItem(R.id.action_add_credit_card);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.credit_card_name)).setText(name);
    ((EditText) dialog.findViewById(R.id.credit_card_cycle_day)).setText(cycleDay);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Intent withCard(Class<?> screen, int id) {
    return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", id);
  }

  @Test
  public void addedCardsAreListedAndReachTheTransactionsScreen() {
    // Created and paused before any card exists, then resumed after the adds. The assertion below
    // therefore checks the spinner count of an already-running screen.
    ActivityController<TransactionActivity> transactions = Robolectric.buildActivity(TransactionActivity.class).setup().pause();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    addCard(activity, "Visa", "15");
    addCard(activity, "Amex", "31");
    ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Cards are listed in insertion order, so the second card added sits at position 1.
    assertEquals("Amex", list.getAdapter().getItem(1));
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    // Each valid add sends one broadcast, so index 1 is the second card's.
    assertEquals("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED", broadcasts.get(1).getAction());
    transactions.resume();
    assertEquals(3, ((Spinner) transactions.get().findViewById(R.id.app_bar_spinner)).getCount());

    // Clicking row 1 must start TransactionActivity with the id of the card at that position.
    list.performItemClick(null, 1, 1);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(TransactionActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(DataStore.getInstance().getCreditCard(1).id, intent.getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1));
  }

  @Test
  public void emptyNameOrDayOutsideTheMonthIsRefused() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Three refusals: an empty name, a day above 31, and an empty day that stays 0 after the
    // failed parse.
    addCard(activity, "", "15");
    addCard(activity, "Visa", "32");
    addCard(activity, "Visa", "");
    // None of them reached the store, and the last one showed the refusal toast.
    assertEquals(0, DataStore.getInstance().getCreditCardCount());
    assertEquals(activity.getString(R.string.message_invalid_credit_card), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void feedbackStartsAMailWhoseSubjectNamesTheApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    MainActivity.sendFeedback(activity);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, intent.getAction());
    assertEquals("mailto:", intent.getDataString());
    // The subject comes from a string resource, so only the app's name is checked.
    assertTrue(intent.getStringExtra(Intent.EXTRA_SUBJECT).contains("Credit Card Manager"));
  }

  @Test
  public void cardViewShowsNameAndStatementDay() {
    CreditCard card = DataStore.getInstance().addCreditCard("Visa", "15");
    ViewCreditCardActivity activity = Robolectric.buildActivity(ViewCreditCardActivity.class, withCard(ViewCreditCardActivity.class, card.id)).setup().get();
    assertEquals("Visa", ((TextView) activity.findViewById(R.id.credit_card_name)).getText().toString());
    // Checks the label format applied to a cycleDay of "15".
    assertEquals("Statement day: 15", ((TextView) activity.findViewById(R.id.credit_card_cycle_day)).getText().toString());
    // An id with no card makes the screen finish during creation.
    assertTrue(Robolectric.buildActivity(ViewCreditCardActivity.class, withCard(ViewCreditCardActivity.class, 99)).setup().get().isFinishing());
  }

  @Test
  public void currencySymbolChangeReachesAmountsAndIsBroadcast() {
    SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    EditTextPreference preference = (EditTextPreference) fragment.findPreference("CurrencySymbol");
    // The listener is called directly; it must accept the change and send the broadcast.
    assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "€"));
    // setText stores the value, which getCurrencySymbol then reads for amountText.
    preference.setText("€");
    List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    assertEquals("net.gallelix.managecreditcardinstantly.custombroadcast.CURRENCYSYMBOLUPDATED", broadcasts.get(0).getAction());
    Transaction transaction = new Transaction();
    transaction.amount = -3.5;
    // -3.5 formats as 3.50, then gets the symbol, then the sign in front.
    assertEquals("-€3.50", transaction.amountText(false));
  }

  @Test
  public void aboutShowsTheAppNameAndVersion() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    new AboutDialogFragment().show(activity.getSupportFragmentManager(), "about");
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The message is built from the package's versionName, and the title from app_name.
    assertEquals("Version 1.0", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals("Credit Card Manager", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
  }
}
