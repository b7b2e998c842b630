/*
 * Pairs an inflated list-row view with a cache of its child views and offers chained setters for
 * text, images and visibility. obtain either inflates a new row and tags its root view with the
 * holder, or gets the holder back from a recycled view's tag and updates its position. findView
 * fills a per-holder cache, so each id is searched in the view tree only once while it resolves to
 * a view.
 */
package merchant.chat.holder;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import merchant.loader.QueuedImageLoader;

public class ViewHolder {

    private final SparseArray<View> views;
    private View rootView;
    private int position;

    private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
        this.position = position;
        this.views = new SparseArray<View>();
        // attachToRoot is false, so the parent supplies layout params but the caller is the one
        // that adds the view.
        rootView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        rootView.setTag(this);
    }

    public static ViewHolder obtain(
            Context context, View rootView, ViewGroup container, int layoutId, int position) {
        ViewHolder holder;
        if (rootView == null) {
            holder = new ViewHolder(context, container, layoutId, position);
        } else {
            // A recycled view must have been made by this class, since its tag is cast to
            // ViewHolder.
            holder = (ViewHolder) rootView.getTag();
            holder.position = position;
        }

        return holder;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The return type is inferred from the assignment and is unchecked, so a wrong type fails with
     * ClassCastException at the caller. An id that resolves to null is searched again on each
     * call.
     */
    public <T extends View> T findView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = rootView.findViewById(id);
            views.put(id, v);
        }
        return (T) v;
    }

    public ViewHolder setTextAt(int id, String text) {
        TextView v = findView(id);
        v.setText(text);
        return this;
    }

    public ViewHolder setImageResourceAt(int id, int imageId) {
        ImageView view = findView(id);
        view.setImageResource(imageId);
        return this;
    }

    public ViewHolder loadImageAt(int id, String imageUrl) {
        QueuedImageLoader imageLoader = QueuedImageLoader.getInstance(3, QueuedImageLoader.TaskOrder.LIFO);
        ImageView view = findView(id);
        imageLoader.loadImage(imageUrl, view);
        return this;
    }

    public ViewHolder setVisibilityAt(int id, boolean visible) {
        ImageView view = findView(id);
        // false means INVISIBLE, which keeps the view's space in the layout.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

}
