/*
 * Opens the shared DataStore when the process starts, so every screen's getInstance() call finds
 * it ready.
 */
package net.gallelix.managecreditcardinstantly;

import android.app.Application;

import net.gallelix.managecreditcardinstantly.model.DataStore;

/** Opens the data store before any screen asks for it. */
public class CreditCardApplication extends Application {
  public void onCreate() {
    super.onCreate();
    DataStore.open(this);
  }
}
