/*
 * The stand-in service's endpoints for S13 (public messages, pre-messages and favourites).
 */
package standin;

public class MessageEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
