/* Stand-in for the UnionPay payment plug-in (not served by any registry): the icon size, in pixels. */
package merchant.style;

public class LayoutMetrics {
    public static int iconSize = 24;
}
