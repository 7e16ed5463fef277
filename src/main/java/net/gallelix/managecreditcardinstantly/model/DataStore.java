/*
 * Keeps a single SQLiteOpenHelper over two tables, credit_card and transactions; open() creates it
 * and getInstance() returns it. Reads build fresh objects from full-row queries whose column
 * indices follow the CREATE TABLE order, so adding or reordering columns means updating
 * getCreditCards and query together. Writes go through ContentValues built by values(). Every card
 * lookup re-reads the whole ordered card list, so positions always reflect the current table.
 */
package net.gallelix.managecreditcardinstantly.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import net.gallelix.creditcardmanager.R;

/** The app's credit cards and transactions, in SQLite. Opened once by the Application. */
public class DataStore extends SQLiteOpenHelper {
  /**
   * Null until open() runs; each call to open() replaces it.
   */
  private static DataStore instance;
  private final Context context;

  private DataStore(Context context) {
    super(context, "creditcards.db", null, 1);
    this.context = context;
  }

  public static void open(Context context) {
    // Keeps the application context so the helper can outlive any activity.
    instance = new DataStore(context.getApplicationContext());
  }

  public static DataStore getInstance() {
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // The cursor reads by index rely on this column order.
    db.execSQL("CREATE TABLE credit_card (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, cycle_day TEXT NOT NULL)");
    db.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, card_id INTEGER NOT NULL, category_id INTEGER NOT NULL,"
        + " date INTEGER NOT NULL, amount REAL NOT NULL, description TEXT, checked INTEGER NOT NULL, photo TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /** The symbol that amounts show, set in the settings. */
  public String getCurrencySymbol() {
    // Falls back to "$" until the user sets a symbol.
    return PreferenceManager.getDefaultSharedPreferences(this.context).getString("CurrencySymbol", "$");
  }

  public List<Category> getCategories() {
    List<Category> categories = new ArrayList<>();
    int count = this.context.getResources().getStringArray(R.array.category_names).length;
    // Ids run from 1 to the number of names, e.g. five names give ids 1 to 5. The -1 "other"
    // category is not included.
    for (int id = 1; id <= count; id++) {
      categories.add(new Category(id));
    }
    return categories;
  }

  public CreditCard addCreditCard(String name, String cycleDay) {
    ContentValues values = new ContentValues();
    values.put("name", name);
    values.put("cycle_day", cycleDay);
    // The insert's row id becomes the card id; the returned card is not re-read from the table.
    return new CreditCard((int) getWritableDatabase().insert("credit_card", null, values), name, cycleDay);
  }

  public List<CreditCard> getCreditCards() {
    List<CreditCard> cards = new ArrayList<>();
    // Ordered by id, so positions follow insertion order. The cursor closes when the block ends.
    try (Cursor cursor = getReadableDatabase().query("credit_card", null, null, null, null, null, "id")) {
      while (cursor.moveToNext()) {
        cards.add(new CreditCard(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
      }
    }
    return cards;
  }

  public int getCreditCardCount() {
    return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "credit_card");
  }

  public CreditCard getCreditCard(int position) {
    // Re-queries every card; a position outside the list throws IndexOutOfBoundsException.
    return getCreditCards().get(position);
  }

  /** The card's position in getCreditCards(), or -1 when the id is unknown. */
  public int getCreditCardPosition(int id) {
    List<CreditCard> cards = getCreditCards();
    for (int position = 0; position < cards.size(); position++) {
      if (cards.get(position).id == id) {
        return position;
      }
    }
    return -1;
  }

  /**
   * The transactions by ascending date: card null means every card; categoryId 0 means every
   * category, -1 "other".
   */
  public List<Transaction> getTransactions(CreditCard card, int categoryId) {
    // A true base condition lets each filter be appended with AND. For example, card id 4 with
    // categoryId 0 gives "1 = 1 AND card_id = ?" with args ["4"].
    String where = "1 = 1";
    List<String> args = new ArrayList<>();
    if (card != null) {
      where += " AND card_id = ?";
      args.add(String.valueOf(card.id));
    }
    if (categoryId != 0) {
      where += " AND category_id = ?";
      args.add(String.valueOf(categoryId));
    }
    // Arguments are added in placeholder order, which keeps each one matched to its ?.
    return query(where, args.toArray(new String[0]));
  }

  /** The transaction with this id, or null. */
  public Transaction getTransaction(int id) {
    // AUTOINCREMENT ids start at 1, so the -1 used for a missing extra finds nothing and null is
    // returned.
    List<Transaction> found = query("id = ?", new String[] { String.valueOf(id) });
    return found.isEmpty() ? null : found.get(0);
  }

  private List<Transaction> query(String where, String[] args) {
    List<Transaction> transactions = new ArrayList<>();
    // Sorted by date, then id, so transactions on the same date keep their insertion order.
    try (Cursor cursor = getReadableDatabase().query("transactions", null, where, args, null, null, "date, id")) {
      while (cursor.moveToNext()) {
        Transaction t = new Transaction();
        t.id = cursor.getInt(0);
        t.cardId = cursor.getInt(1);
        t.categoryId = cursor.getInt(2);
        t.date = cursor.getLong(3);
        t.amount = cursor.getDouble(4);
        t.description = cursor.getString(5);
        t.checked = cursor.getInt(6) != 0;
        t.photo = cursor.getString(7);
        transactions.add(t);
      }
    }
    return transactions;
  }

  /**
   * The id is left out, so insert assigns one and update never changes it. checked is stored as 1
   * or 0.
   */
  private ContentValues values(Transaction t) {
    ContentValues values = new ContentValues();
    values.put("card_id", t.cardId);
    values.put("category_id", t.categoryId);
    values.put("date", t.date);
    values.put("amount", t.amount);
    values.put("description", t.description);
    values.put("checked", t.checked ? 1 : 0);
    values.put("photo", t.photo);
    return values;
  }

  /** Stores a new transaction and sets its id. */
  public void addTransaction(Transaction t) {
    // Callers such as copyTransaction read this id right after the call.
    t.id = (int) getWritableDatabase().insert("transactions", null, values(t));
  }

  public void updateTransaction(Transaction t) {
    getWritableDatabase().update("transactions", values(t), "id = ?", new String[] { String.valueOf(t.id) });
  }

  public boolean deleteTransaction(int id) {
    // True only when a row with that id existed and was removed.
    return getWritableDatabase().delete("transactions", "id = ?", new String[] { String.valueOf(id) }) > 0;
  }

  public void deleteAllTransactions(int cardId) {
    // Removes every transaction of the card; the card row itself is kept.
    getWritableDatabase().delete("transactions", "card_id = ?", new String[] { String.valueOf(cardId) });
  }
}
