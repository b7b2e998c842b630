/*
 * The stand-in service's endpoints for S12 (main tabs, the Me tab, web pages, help centre and QR display).
 */
package standin;

public class MeEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
