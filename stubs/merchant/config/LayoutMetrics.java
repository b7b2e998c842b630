/* Stand-in for the UnionPay payment plug-in (not served by any registry): list sizes, in pixels and text points. */
package merchant.config;

public class LayoutMetrics {
    public static int spacing = 10;
    public static int margin = 10;
    public static int padding = 12;
    public static int textSize = 16;
}
