/*
 * Empty marker interface with no methods; JsonStore implements it.
 */
package merchant.cashier;

public interface Flagged {
}
