/*
 * Shows one card's name and statement day, looked up by the CREDITCARDID extra.
 */
package net.gallelix.managecreditcardinstantly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;

public class ViewCreditCardActivity extends AppCompatActivity {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DataStore dataStore = DataStore.getInstance();
    int position = dataStore.getCreditCardPosition(getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1));
    // A missing extra or a deleted card gives -1, and the screen closes before any layout is set.
    if (position == -1) {
      finish();
      return;
    }
    CreditCard creditCard = dataStore.getCreditCard(position);
    setContentView(R.layout.activity_view_credit_card);
    ((TextView) findViewById(R.id.credit_card_name)).setText(creditCard.getName());
    ((TextView) findViewById(R.id.credit_card_cycle_day)).setText(getString(R.string.label_statement_day_value, creditCard.cycleDay));
  }
}
