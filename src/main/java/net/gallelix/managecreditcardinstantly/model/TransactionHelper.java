/*
 * Wraps DataStore's transaction writes so that each add, update or delete is followed by a
 * DATAUPDATED broadcast naming the affected card. Listening screens can then refresh that card's
 * data.
 */
package net.gallelix.managecreditcardinstantly.model;

import android.content.Context;
import android.content.Intent;

import net.gallelix.managecreditcardinstantly.AddUpdateTransactionActivity;

/** Stores transactions and tells the screens, with a DATAUPDATED broadcast carrying the card id. */
public class TransactionHelper {
  public static void add(Context context, Transaction transaction) {
    DataStore.getInstance().addTransaction(transaction);
    broadcastUpdate(context, transaction);
  }

  public static void update(Context context, Transaction transaction) {
    DataStore.getInstance().updateTransaction(transaction);
    broadcastUpdate(context, transaction);
  }

  public static boolean deleteTransaction(Context context, Transaction transaction) {
    boolean deleted = DataStore.getInstance().deleteTransaction(transaction.id);
    // The broadcast is sent even when no row was deleted.
    broadcastUpdate(context, transaction);
    return deleted;
  }

  /** Stores an unchecked copy and opens it for editing. */
  public static void copyTransaction(Context context, Transaction transaction) {
    // A new object keeps id 0 for add and leaves checked false.
    Transaction copy = new Transaction();
    copy.cardId = transaction.cardId;
    copy.categoryId = transaction.categoryId;
    copy.date = transaction.date;
    copy.amount = transaction.amount;
    copy.description = transaction.description;
    copy.photo = transaction.photo;
    // add stores the copy and sets copy.id. The editor intent then carries that id, so the editor
    // opens in update mode.
    add(context, copy);

    Intent intent = new Intent(context, AddUpdateTransactionActivity.class);
    intent.putExtra("net.gallelix.managecreditcardinstantly.TRANSACTIONID", copy.id);
    context.startActivity(intent);
  }

  private static void broadcastUpdate(Context context, Transaction transaction) {
    Intent intent = new Intent("net.gallelix.managecreditcardinstantly.custombroadcast.DATAUPDATED");
    // Only the card id travels with the broadcast, not the transaction.
    intent.putExtra("net.gallelix.managecreditcardinstantly.CREDITCARDID", transaction.cardId);
    context.sendBroadcast(intent);
  }
}
