/*
 * Shows a focusable popup with a white background that lists image folders, one row per folder
 * with a cover picture, the folder name and its count, and passes a tapped folder to a listener.
 * The constructor finds a ListView anywhere in the given content view, or creates one, then binds
 * an adapter over the caller's folder list. Rows are built in code and reused; covers load through
 * the shared QueuedImageLoader.
 */
package merchant.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import merchant.loader.QueuedImageLoader;
import merchant.model.ImageFolder;

/** Popup listing image folders (cover, name, count); a tapped folder goes to the listener. */
public class ImageDirPopupWindow extends android.widget.PopupWindow {

    /** Told which folder the user picked. */
    public interface OnImageDirSelectedListener {
        void onImageDirSelected(ImageFolder folder);
    }

    /**
     * Kept by reference, not copied; both the adapter and the click handler index it by list
     * position.
     */
    private final List<ImageFolder> dirs;
    private final String countText;
    /**
     * May stay null, and taps are then ignored.
     */
    private OnImageDirSelectedListener onImageDirSelectedListener;

    /** countText follows each folder's count, e.g. "12" + " pictures". */
    public ImageDirPopupWindow(int width, int height, List<ImageFolder> dirs, View contentView, String countText) {
        super(contentView, width, height, true);
        this.dirs = dirs;
        this.countText = countText;
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        // The search is depth-first, so the content view itself or its first ListView in child
        // order wins.
        ListView listView = findListView(contentView);
        if (listView == null) {
            listView = new ListView(contentView.getContext());
            // A group gets the new list added at full size; any other view is replaced as content
            // by the list and no longer shows.
            if (contentView instanceof ViewGroup) {
                ((ViewGroup) contentView).addView(listView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                setContentView(listView);
            }
        }
        listView.setAdapter(new DirAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onImageDirSelectedListener != null) {
                    // The click position is used straight as an index, matching getItem, which
                    // also reads dirs by position.
                    onImageDirSelectedListener.onImageDirSelected(ImageDirPopupWindow.this.dirs.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelectedListener(OnImageDirSelectedListener listener) {
        this.onImageDirSelectedListener = listener;
    }

    /**
     * Returns null when the tree holds no ListView.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** One row per folder: cover image, then name and count. */
    private class DirAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dirs.size();
        }

        @Override
        public Object getItem(int position) {
            return dirs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            // The cast holds because each row handed back for reuse is a LinearLayout built below.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                // Cover side is 64 dp: at density 2.0 that is 128 px, padding 16 px and text left
                // padding 32 px.
                int size = (int) (64 * context.getResources().getDisplayMetrics().density);
                int pad = size / 8;
                row = new LinearLayout(context);
                row.setPadding(pad, pad, pad, pad);
                ImageView cover = new ImageView(context);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                row.addView(cover, new LinearLayout.LayoutParams(size, size));
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                texts.setPadding(pad * 2, 0, 0, 0);
                texts.addView(new TextView(context));
                texts.addView(new TextView(context));
                row.addView(texts);
            }
            ImageFolder folder = dirs.get(position);
            ImageView cover = (ImageView) row.getChildAt(0);
            // Children are read in the order added above. The shown name loses every slash, so
            // "/Camera" shows as "Camera", and the count text is appended with no separator.
            ViewGroup texts = (ViewGroup) row.getChildAt(1);
            ((TextView) texts.getChildAt(0)).setText(folder.getName().replace("/", ""));
            ((TextView) texts.getChildAt(1)).setText(folder.getCount() + countText);
            // Clears the reused row's old cover, so no stale picture shows while loading or when
            // the folder has no cover path.
            cover.setImageDrawable(null);
            if (folder.getFirstImagePath() != null) {
                // Thread count and order take effect only if this is the first getInstance call;
                // the loader tags the view, so a late image for a reused row is dropped.
                QueuedImageLoader.getInstance(3, QueuedImageLoader.TaskOrder.LIFO)
                        .loadImage(folder.getFirstImagePath(), cover);
            }
            return row;
        }
    }
}
