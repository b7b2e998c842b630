/*
 * Click listener that calls scrollToTop on the controller it was built with, for any view it is
 * attached to.
 */
package merchant.ui;

import android.view.View;

final class ScrollTopClickListener
    implements android.view.View.OnClickListener
{

    final ScrollTopController controller;

    ScrollTopClickListener(ScrollTopController controller)
    {
        this.controller = controller;
    }

    @Override
    public final void onClick(View view)
    {
        controller.scrollToTop();
    }
}
