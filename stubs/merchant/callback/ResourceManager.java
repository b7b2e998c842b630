/* Stand-in for the UnionPay payment plug-in (not served by any registry): the images of its pages by number; its pictures are not here, so each is a plain rounded shape. */
package merchant.callback;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class ResourceManager {
    public Drawable getDrawable(int id) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFD8D8D8);
        shape.setCornerRadius(8);
        return shape;
    }

    /** The image sized width x height. */
    public Drawable getScaledDrawable(int id, int width, int height) {
        GradientDrawable shape = (GradientDrawable) getDrawable(id);
        shape.setSize(width, height);
        return shape;
    }
}
