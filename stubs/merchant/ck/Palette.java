/* Stand-in for the UnionPay payment plug-in (not served by any registry): the heights, in pixels, over which the drawn shapes' gradients run. */
package merchant.ck;

public class Palette {
    public static int shadowFilled = 88;
    public static int shadowOutlined = 88;
    public static int shadowStriped = 60;
    public static int shadowPlain = 96;
}
