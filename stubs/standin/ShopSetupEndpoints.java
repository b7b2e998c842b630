/*
 * The stand-in service's endpoints for S08 (shop set-up wizard and shop info).
 */
package standin;

public class ShopSetupEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
