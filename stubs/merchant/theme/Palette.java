/* Stand-in for the UnionPay payment plug-in (not served by any registry): the form's section margin, in pixels. */
package merchant.theme;

public class Palette {
    public static int sectionMargin = 20;
}
