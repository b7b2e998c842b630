/* Stand-in for the UnionPay payment plug-in (not served by any registry): dp to pixels by the screen's density. */
package merchant.util;

import android.content.Context;

public class DensityUtil {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }
}
