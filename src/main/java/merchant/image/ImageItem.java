/*
 * Serializable record of one image's file URI, upload status and selection flag.
 */
package merchant.image;

import java.io.Serializable;

public class ImageItem implements Serializable {
	public enum ImageItemStatus {
		NOT_PICKED, NOT_UPLOADED, UPLOADED
	}

	public String fileUri;
	public ImageItemStatus imageItemStatus;
	public boolean selected;
}
