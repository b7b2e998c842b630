/*
 * The stand-in service's endpoints for S05 (maps, location, city and address pickers).
 */
package standin;

public class LocationEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
