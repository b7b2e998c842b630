/* Stand-in for the UnionPay payment plug-in (not served by any registry): form sizes, text points and button text colours. */
package merchant.theme;

public class LayoutMetrics {
    public static int spacing = 10;
    public static int textSize = 16;
    public static int buttonTextSize = 18;
    public static int rowHeight = 88;
    public static int buttonTextColor = 0xFFFFFFFF;
    public static int buttonTextColorPressed = 0xFFDDDDDD;
    public static int buttonTextColorDisabled = 0xFF999999;
}
