/*
 * The stand-in service's endpoints for S10 (tasks: the My Request and Zhuanqian tabs).
 */
package standin;

public class TaskEndpoints {

    static void register(final ServiceStandIn s) {
    }
}
