package merchant.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Loads local image files into ImageViews on a small thread pool, scaled down to the view's size
 * and kept in a memory cache; pending loads run oldest first (FIFO) or newest first (LIFO).
 */
public class QueuedImageLoader {

    public enum TaskOrder { FIFO, LIFO }

    private static QueuedImageLoader instance;

    private final LruCache<String, Bitmap> cache;
    private final ExecutorService pool;
    private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();
    private final TaskOrder order;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The first call fixes the thread count and order; later calls get the same loader. */
    public static synchronized QueuedImageLoader getInstance(int threads, TaskOrder order) {
        if (instance == null) {
            instance = new QueuedImageLoader(threads, order);
        }
        return instance;
    }

    private QueuedImageLoader(int threads, TaskOrder order) {
        this.order = order;
        int maxBytes = (int) (Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        pool = Executors.newFixedThreadPool(threads);
    }

    /** Shows the file at path in view; a recycled view only gets the image of its latest request. */
    public void loadImage(final String path, final ImageView view) {
        view.setTag(path);
        Bitmap cached = cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        final int[] size = targetSize(view);
        tasks.add(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(path, size[0], size[1]);
                if (bitmap == null) {
                    return;
                }
                cache.put(path, bitmap);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
        pool.execute(new Runnable() {
            @Override
            public void run() {
                Runnable task = order == TaskOrder.LIFO ? tasks.pollLast() : tasks.pollFirst();
                if (task != null) {
                    task.run();
                }
            }
        });
    }

    private static int[] targetSize(ImageView view) {
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        int w = view.getWidth();
        int h = view.getHeight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (w <= 0 && lp != null && lp.width > 0) {
            w = lp.width;
        }
        if (h <= 0 && lp != null && lp.height > 0) {
            h = lp.height;
        }
        return new int[]{w > 0 ? w : dm.widthPixels, h > 0 ? h : dm.heightPixels};
    }

    /** Decodes path with the largest power-of-two sample size that keeps it at least reqW x reqH. */
    private static Bitmap decode(String path, int reqW, int reqH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= reqW && opts.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, opts);
    }
}
