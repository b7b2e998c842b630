/* Stand-in for the UnionPay payment plug-in (not served by any registry): the pay pages' sizes, in pixels. */
package merchant.metrics;

public class Palette {
    public static int buttonHeight = 88;
    public static int normalMargin = 20;
    public static int itemMargin = 16;
    public static int cardPadding = 20;
    public static int screenHeight = 1280;
    public static int titleHeight = 96;
}
