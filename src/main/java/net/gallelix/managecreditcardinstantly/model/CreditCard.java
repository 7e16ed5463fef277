/*
 * A card as read from the credit_card table; only the name sits behind a getter, while the other
 * fields are public.
 */
package net.gallelix.managecreditcardinstantly.model;

public class CreditCard {
  public int id;
  private String name;
  /** The statement day of the month, 1 to 31. */
  public String cycleDay;

  public CreditCard(int id, String name, String cycleDay) {
    this.id = id;
    this.name = name;
    this.cycleDay = cycleDay;
  }

  public String getName() {
    return this.name;
  }
}
