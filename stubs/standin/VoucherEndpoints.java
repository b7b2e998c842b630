/*
 * The stand-in service's endpoints for S17 (vouchers, coupons and tickets).
 */
package standin;

public class VoucherEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
