/* Stand-in for the UnionPay payment plug-in (not served by any registry): the icon margin, in pixels. */
package merchant.style;

public class Palette {
    public static int iconMargin = 8;
}
