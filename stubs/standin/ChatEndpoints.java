/*
 * The stand-in service's endpoints for S11 (chat, members and customer profiles).
 */
package standin;

public class ChatEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
