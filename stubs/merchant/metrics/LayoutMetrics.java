/* Stand-in for the UnionPay payment plug-in (not served by any registry): text points and icon size of the pay pages. */
package merchant.metrics;

public class LayoutMetrics {
    public static int largeTextSize = 18;
    public static int normalTextSize = 16;
    public static int iconSize = 24;
}
