/*
 * Declares no fields or methods, so instances carry no state.
 */
package merchant.event;

public class Sentinel {
}
