/* Stand-in for the UnionPay payment plug-in (not served by any registry): the page descriptor it hands to merchant.cw.Callback.handlePage. */
package merchant.cv;

public class PageInfo {
}
