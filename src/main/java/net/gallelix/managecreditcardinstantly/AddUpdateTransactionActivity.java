/*
 * Edits one transaction through a form of two spinners and three text fields, then stores it
 * through TransactionHelper. onCreate fills the spinners from DataStore and keeps creditCards and
 * categories as lists that line up with the spinner positions. It then loads the transaction named
 * by the intent, or starts a new one. save() reads the form back into that same Transaction
 * object, adding it when its id is still 0 and updating it otherwise.
 */
package net.gallelix.managecreditcardinstantly;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.gallelix.creditcardmanager.R;
import net.gallelix.managecreditcardinstantly.model.Category;
import net.gallelix.managecreditcardinstantly.model.CreditCard;
import net.gallelix.managecreditcardinstantly.model.DataStore;
import net.gallelix.managecreditcardinstantly.model.Transaction;
import net.gallelix.managecreditcardinstantly.model.TransactionHelper;

/** Adds a transaction, or with TRANSACTIONID updates that one. */
public class AddUpdateTransactionActivity extends AppCompatActivity {
  private Transaction transaction;
  private List<CreditCard> creditCards;
  private List<Category> categories;
  private Spinner cardSpinner;
  private Spinner categorySpinner;
  private EditText dateText;
  private EditText amountText;
  private EditText descriptionText;
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_update_transaction);
    // UTC matches how dates are stored, so a stored day round-trips to the same text. Non-lenient
    // parsing refuses a nonexistent day such as February 30 instead of rolling it into March.
    this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    this.dateFormat.setLenient(false);
    this.cardSpinner = (Spinner) findViewById(R.id.transaction_card);
    this.categorySpinner = (Spinner) findViewById(R.id.transaction_category);
    this.dateText = (EditText) findViewById(R.id.transaction_date);
    this.amountText = (EditText) findViewById(R.id.transaction_amount);
    this.descriptionText = (EditText) findViewById(R.id.transaction_description);

    DataStore dataStore = DataStore.getInstance();
    this.creditCards = dataStore.getCreditCards();
    List<String> cardNames = new ArrayList<>();
    for (CreditCard creditCard : this.creditCards) {
      cardNames.add(creditCard.getName());
    }
    this.cardSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, cardNames));

    this.categories = dataStore.getCategories();
    // Appended so that "other" (-1) is the last spinner entry. getCategories builds a fresh list
    // on each call, so this does not change any other caller's list.
    this.categories.add(new Category(-1));
    List<String> categoryNames = new ArrayList<>();
    for (Category category : this.categories) {
      categoryNames.add(category.getDisplayName(this));
    }
    this.categorySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categoryNames));

    // A missing extra gives -1, which matches no row, so a new transaction is started below.
    this.transaction = dataStore.getTransaction(getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", -1));
    if (this.transaction == null) {
      this.transaction = new Transaction();
      // Today's local date, shown and stored as that date in UTC like every other date.
      long now = System.currentTimeMillis();
      // At 01:00 local time in a UTC+2 zone, the UTC clock still reads 23:00 of the previous day.
      // Adding the 2-hour offset gives 01:00 UTC on the local day, which the UTC format then
      // shows.
      this.transaction.date = now + TimeZone.getDefault().getOffset(now);
      this.transaction.cardId = getIntent().getIntExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", -1);
    } else {
      // Plain form, without the currency symbol, so the field parses back with Double.parseDouble.
      this.amountText.setText(this.transaction.amountText(true));
      this.descriptionText.setText(this.transaction.description);
    }
    this.dateText.setText(this.dateFormat.format(this.transaction.date));
    // An unknown card id gives -1, which is clamped to the first card.
    this.cardSpinner.setSelection(Math.max(0, dataStore.getCreditCardPosition(this.transaction.cardId)));
    // A new transaction keeps categoryId -1 and so selects the appended "other" entry.
    for (int position = 0; position < this.categories.size(); position++) {
      if (this.categories.get(position).id == this.transaction.categoryId) {
        this.categorySpinner.setSelection(position);
      }
    }

    findViewById(R.id.transaction_save).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        save();
      }
    });
  }

  /** Refuses a missing or non-numeric amount and an unreadable date; otherwise stores and closes. */
  private void save() {
    // Both fields are validated before the transaction is touched, so a refused save leaves it
    // unchanged and keeps the screen open.
    double amount;
    long date;
    try {
      // An empty field also throws NumberFormatException and is refused here.
      amount = Double.parseDouble(this.amountText.getText().toString().trim());
    } catch (NumberFormatException e) {
      Toast.makeText(this, R.string.message_invalid_amount, Toast.LENGTH_LONG).show();
      return;
    }
    try {
      date = this.dateFormat.parse(this.dateText.getText().toString().trim()).getTime();
    } catch (ParseException e) {
      Toast.makeText(this, R.string.message_invalid_date, Toast.LENGTH_LONG).show();
      return;
    }
    this.transaction.amount = amount;
    this.transaction.date = date;
    this.transaction.description = this.descriptionText.getText().toString().trim();
    // The selected positions index the lists built in onCreate, which line up with the spinners.
    this.transaction.cardId = this.creditCards.get(this.cardSpinner.getSelectedItemPosition()).id;
    this.transaction.categoryId = this.categories.get(this.categorySpinner.getSelectedItemPosition()).id;
    // Id 0 means the transaction was never stored; addTransaction then gives it its row id.
    if (this.transaction.id == 0) {
      TransactionHelper.add(this, this.transaction);
    } else {
      TransactionHelper.update(this, this.transaction);
    }
    finish();
  }
}
