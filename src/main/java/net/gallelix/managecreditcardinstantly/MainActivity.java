/*
 * Shows the stored credit card names in a ListView and adds cards through a dialog. Tapping a row
 * opens TransactionActivity for that card. The menu's add action shows a name and statement-day
 * dialog, and its save button passes the trimmed texts to addCreditCard. addCreditCard validates
 * them, stores the card, broadcasts COREDATAUPDATED and reloads the list. sendFeedback is a static
 * helper that any activity can call.
 */
package net.gallelix.managecreditcardinstantly;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;

/** The launcher: lists the credit cards and adds them. */
public class MainActivity extends AppCompatActivity {
  private ArrayAdapter<String> creditCardAdapter;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ListView listView = new ListView(this);
    this.creditCardAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    listView.setAdapter(this.creditCardAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(MainActivity.this, TransactionActivity.class);
        // The row position matches getCreditCards() order because both list cards by id, and the
        // adapter is reloaded after every add.
        intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", DataStore.getInstance().getCreditCard(position).id);
        MainActivity.this.startActivity(intent);
      }
    });
    setContentView(listView);
    loadCreditCards();
  }

  private void loadCreditCards() {
    // Cleared first so a reload after adding does not duplicate rows.
    this.creditCardAdapter.clear();
    for (CreditCard creditCard : DataStore.getInstance().getCreditCards()) {
      this.creditCardAdapter.add(creditCard.getName());
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // The item is built in code with an id from resources and is always shown in the app bar.
    menu.add(0, R.id.action_add_credit_card, 0, R.string.action_add_credit_card).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != R.id.action_add_credit_card) {
      return super.onOptionsItemSelected(item);
    }
    // No parent is given because the dialog hosts the view. The view is final so the save listener
    // can read its fields.
    final View view = getLayoutInflater().inflate(R.layout.dialog_credit_card, null);
    new AlertDialog.Builder(this).setTitle(R.string.action_add_credit_card).setView(view)
      .setPositiveButton(R.string.action_save, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          addCreditCard(((EditText) view.findViewById(R.id.credit_card_name)).getText().toString().trim(),
            ((EditText) view.findViewById(R.id.credit_card_cycle_day)).getText().toString().trim());
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
    return true;
  }

  /** Refuses an empty name or a statement day outside 1 to 31. */
  private void addCreditCard(String name, String cycleDay) {
    // Non-numeric or empty input keeps 0, so "" and "abc" are refused below, and so is "32" by the
    // upper bound.
    int day = 0;
    try {
      day = Integer.parseInt(cycleDay);
    } catch (NumberFormatException e) {
      // Left at 0, which is refused below.
    }
    if (name.isEmpty() || day < 1 || day > 31) {
      Toast.makeText(this, R.string.message_invalid_credit_card, Toast.LENGTH_LONG).show();
      return;
    }
    // The day is stored re-formatted from the parsed int, so an input of "07" is saved as "7".
    DataStore.getInstance().addCreditCard(name, String.valueOf(day));
    // Sent after the row is stored, so receivers that reload will see the new card.
    sendBroadcast(new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.COREDATAUPDATED"));
    loadCreditCards();
  }

  public static void sendFeedback(Activity activity) {
    // The mailto: scheme with no address limits the choices to mail apps and leaves the recipient
    // to the user.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject));
    activity.startActivity(intent);
  }
}
