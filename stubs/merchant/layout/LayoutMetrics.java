/* Stand-in for the UnionPay payment plug-in (not served by any registry): the form's section spacing, in pixels. */
package merchant.layout;

public class LayoutMetrics {
    public static int sectionMargin = 20;
}
