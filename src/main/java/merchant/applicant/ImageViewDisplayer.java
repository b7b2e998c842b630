/*
 * Universal Image Loader displayer that wraps each loaded bitmap in a CircleBitmapDrawable with
 * the configured border width, 0 by default, so the image is shown as a circle. Targets that are
 * not ImageViewAware are rejected with an IllegalArgumentException.
 */
package merchant.applicant;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

public class ImageViewDisplayer implements BitmapDisplayer {
	
	protected final int borderWidth;
	
	public ImageViewDisplayer() {
		this(0);
	}
	
	public ImageViewDisplayer(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		if (!(imageAware instanceof ImageViewAware)) {
			throw new IllegalArgumentException("ImageAware should wrap ImageView. ImageViewAware is expected.");
		}

		imageAware.setImageDrawable(new CircleBitmapDrawable(bitmap, borderWidth));
	}
}
