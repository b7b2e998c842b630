/*
 * Declares no members; its class loader locates the bundled drawable data.
 */
package merchant.cx;

public final class Drawables {
}
