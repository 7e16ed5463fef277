/*
 * Shows one transaction read-only: its category icon, formatted date, description or category
 * name, signed amount with currency symbol, and the name of its card.
 */
package net.gallelix.managecreditcardinstantly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;

public class ViewTransactionActivity extends AppCompatActivity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DataStore dataStore = DataStore.getInstance();
    Transaction transaction = dataStore.getTransaction(getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", -1));
    // An unknown or missing TRANSACTIONID makes getTransaction return null, so the screen closes
    // before setting a layout.
    if (transaction == null) {
      finish();
      return;
    }
    setContentView(R.layout.activity_view_transaction);
    ((ImageView) findViewById(R.id.view_category_icon)).setImageDrawable(transaction.categoryIcon(this));
    ((TextView) findViewById(R.id.view_transaction_date)).setText(transaction.dateText());
    ((TextView) findViewById(R.id.view_transaction_description)).setText(transaction.description(this));
    ((TextView) findViewById(R.id.view_transaction_amount)).setText(transaction.amountText(false));
    int position = dataStore.getCreditCardPosition(transaction.cardId);
    // When the card no longer exists, the card field keeps whatever the layout gives it instead of
    // failing.
    if (position != -1) {
      ((TextView) findViewById(R.id.view_transaction_card)).setText(dataStore.getCreditCard(position).getName());
    }
  }
}
