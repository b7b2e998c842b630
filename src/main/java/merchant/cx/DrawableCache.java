/*
 * Turns integer drawable indices into Drawable objects, building them either from the
 * DrawableSpecs tables through DrawableFactory or by decoding a bitmap from the bundled data.bin
 * resource. Each built drawable's constant state is kept under a weak reference, so repeated
 * requests share one underlying state until it is garbage collected. Callers get the single shared
 * instance with getInstance and then call getDrawable or loadDrawable; the thousands part of an
 * index decides how the drawable is built. clearCache recycles still-live bitmaps and drops the
 * instance, so the next getInstance call starts a new cache.
 */
package merchant.cx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.graphics.drawable.NinePatchDrawable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;

import merchant.util.DrawableFactory;
import merchant.util.Logger;

public final class DrawableCache
{
    /**
     * Lazily created by getInstance and reset to null by clearCache.
     */
    private static DrawableCache instance = null;

    /**
     * Keyed by drawable index; the weak references let cached states be collected when nothing
     * else holds a drawable built from them.
     */
    private HashMap<Integer, WeakReference<ConstantState>> drawableCache = new HashMap<Integer, WeakReference<ConstantState>>();
    /**
     * Taken from the first getInstance call; it supplies the Resources for every BitmapDrawable
     * and NinePatchDrawable built here.
     */
    private Context context = null;

    private DrawableCache(final Context context)
    {
        this.context = context;
    }

    /**
     * A context passed while an instance already exists is ignored, so it only matters on the
     * first call or the first call after clearCache.
     */
    public static DrawableCache getInstance(final Context context)
    {
        if (instance == null)
            instance = new DrawableCache(context);

        return instance;
    }

    /**
     * Passing -1 for both sizes keeps the decoded bitmap at its stored dimensions.
     */
    public final Drawable getDrawable(final int index)
    {
        return loadDrawable(index, -1, -1);
    }

    /**
     * A width or height of -1 means "not given"; with only one given, the other is derived to keep
     * the bitmap's aspect ratio.
     */
    public final Drawable loadDrawable(final int index, final int width, final int height)
    {
        if (index < 0)
            return null;

        Drawable d = null;
        final WeakReference<ConstantState> ref = drawableCache.get(index);
        if (ref != null)
        {
            final ConstantState cs = ref.get();
            if (cs != null)
                return cs.newDrawable();
            else
                drawableCache.remove(index);
        }

        // Rounds down to the thousand, so 2005 selects the 2000 case and reads row 5 of the table
        // via index % 1000.
        switch (index / 1000 * 1000)
        {
        case 4000:
            d = DrawableFactory.createRoundRectDrawable(DrawableSpecs.iconIds[index % 1000],
                                                        DrawableSpecs.iconFlags[index % 1000],
                                                        DrawableSpecs.iconSizes[index % 1000]);

            break;

        case 2000:
            final int[] state = DrawableSpecs.gradientIndices[index % 1000];

            // The four entries of a gradientIndices row are themselves drawable indices, loaded
            // recursively with the same requested size and combined into one state drawable.
            d = DrawableFactory.createStateDrawable(loadDrawable(state[0], width, height),
                                                    loadDrawable(state[1], width, height),
                                                    loadDrawable(state[2], width, height),
                                                    loadDrawable(state[3], width, height));

            break;

        case 3000:
            final float[] scolors = DrawableSpecs.shadowColors[index % 1000];

            d = DrawableFactory.createGradientDrawable(DrawableSpecs.shapeTypes[index % 1000],
                                                       DrawableSpecs.dashPatterns[index % 1000],
                                                       DrawableSpecs.gradientStops[index % 1000],
                                                       scolors[0],
                                                       scolors[1],
                                                       scolors[2],
                                                       scolors[3]);
            break;

        default:
            break;

        }

        // Reached for indices whose bucket builds nothing, such as the 1000 range, which is read
        // from the table at the start of data.bin.
        if (d == null)
        {
            final InputStream dis = Drawables.class.getClassLoader().getResourceAsStream("res/drawable/data.bin"); //$NON-NLS-1$
            final DataInputStream dataInputStream = new DataInputStream(dis);

            try
            {
                // Each table entry holds two ints: data position and length
                int offset = (index - 1000) * 8;
                // Example: index 1003 gives offset 24, so 24 bytes are skipped before that entry's
                // position and length are read.
                int toSkip = offset; 
                
                while (true)
                {
                	// skip may move fewer bytes than asked, so the loop repeats with the remainder
                	// until the full distance is covered.
                	final long skipped = dataInputStream.skip(toSkip);
                    if (skipped < toSkip)
                    	toSkip -= skipped;
                    else
                        break;
                }
                
                final int pos = dataInputStream.readInt(); 
                final int len = dataInputStream.readInt(); 
                
                // offset + 8 bytes have already been consumed, so only the gap up to pos is
                // skipped; with offset 24 and pos 500 that is 468 bytes.
                toSkip = pos - (offset + 8);
                while (true)
                {
                    final long skipped = dataInputStream.skip(toSkip);
                    if (skipped < toSkip)
                    	toSkip -= skipped;
                    else
                        break;
                }

                // Marks the stream so the decoder can reset within the image's len bytes.
                dataInputStream.mark(len);
        
                final Bitmap bitmap = BitmapFactory.decodeStream(dataInputStream);

                final Rect padding = new Rect();

                // Bitmaps without a nine-patch chunk are wrapped or scaled as plain bitmaps; ones
                // with a chunk keep their stretch regions and are never scaled.
                if (bitmap.getNinePatchChunk() == null)
                {
                    if (-1 != height && -1 != width)
                    {
                        Bitmap b = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        
                        // createScaledBitmap can return the same bitmap when no scaling is needed,
                        // and recycling it then would break the drawable.
                        if (b != bitmap)
                        	bitmap.recycle();
                        
                        d = new BitmapDrawable(context.getResources(), b);
                    }
                    else if (-1 != height && -1 == width)
                    {
                        // Example: a 200x100 bitmap with height 50 gives 200 / 100 * 50 = 100 as
                        // the width.
                        final int w = (int) ((float) bitmap.getWidth() / bitmap.getHeight() * height);
                        Logger.debug("", "" + w + "" + height); //$NON-NLS-1$ //$NON-NLS-2$

                        Bitmap b = Bitmap.createScaledBitmap(bitmap, w, height, true);
                        
                        if (b != bitmap)
                        	bitmap.recycle();
                        
                        d = new BitmapDrawable(context.getResources(), b);
                    }
                    else if (-1 != width && -1 == height)
                    {
                        final int h = (int) ((float) bitmap.getHeight() / bitmap.getWidth() * width);
                        final Bitmap b = Bitmap.createScaledBitmap(bitmap, width, h, true);
                        
                        if (b != bitmap)
                        	bitmap.recycle();
                        
                        d = new BitmapDrawable(context.getResources(), b);
                    }
                    else
                        d = new BitmapDrawable(context.getResources(), bitmap);
                }
                else
                    d = new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), padding, null);

                
                dataInputStream.close();
                dis.close();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                // A read failure makes the method return null, and nothing is cached for that
                // index.
                d = null;
            }
        }

        // Only the constant state is stored, so later hits share the decoded bitmap instead of
        // reading data.bin again.
        if (d != null)
            drawableCache.put(index, new WeakReference<ConstantState>(d.getConstantState()));

        return d;
    }

    public final void clearCache()
    {
        final Collection<WeakReference<ConstantState>> drawableSet = drawableCache.values();
        for (final WeakReference<ConstantState> d : drawableSet)
        {
            final ConstantState cs = d.get();
            if (cs != null)
            {
                // A drawable made from a BitmapDrawable state shares its bitmap, so recycling it
                // here frees the cached bitmap itself.
                final Drawable draw = cs.newDrawable();
                if (draw instanceof BitmapDrawable)
                {
                    final BitmapDrawable bd = (BitmapDrawable) draw;
                    bd.getBitmap().recycle();
                }
            }
        }

        drawableCache.clear();
        // Forces the next getInstance call to build a new cache with the context passed then.
        instance = null;
    }
}
