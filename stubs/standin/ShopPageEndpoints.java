/*
 * The stand-in service's endpoints for S09 (the shop page, My Business tab).
 */
package standin;

public class ShopPageEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
