package net.gallelix.managecreditcardinstantly;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.gallelix.managecreditcardinstantly.model.DataStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherListsTheCards() {
    DataStore.getInstance().addCreditCard("Visa", "15");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(1, DataStore.getInstance().getCreditCardCount());
  }
}
