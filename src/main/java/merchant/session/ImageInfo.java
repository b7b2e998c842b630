/*
 * Serializable set of public image fields: local paths, a Base64 thumbnail, remote URLs and a
 * description. The one-argument constructor sets only imagePath.
 */
package merchant.session;

import java.io.Serializable;

public class ImageInfo implements Serializable {
	public String imagePath;
	public String thumbImagePath;
	public String thumbnailBase64String;
	public String originalImageURL;
	public String thumbnailURL;
	public String imageDescription;

	public ImageInfo() {
	}

	public ImageInfo(String imagePath) {
		this.imagePath = imagePath;
	}
}
