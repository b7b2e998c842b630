/*
 * Rewrites image URLs. It prefixes relative paths with the app's CDN base, shrinks the size
 * encoded in a four-part file name, inserts thumbnail dimensions before the extension, and builds
 * avatar addresses from an account id.
 */
package merchant.common;

import android.text.TextUtils;

public class ImageUrls {

    private static String TAG = "ImageHelper";

    /**
     * Null or empty input and absolute http/https URLs come back unchanged.
     */
    public static String toAbsoluteUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                if ("mobile.app.example".equals("production.vendor.example")) {
                    return "https://cdn-dev.app.example/" + url;
                }
                return "https://cdn.app.example/" + url;
            }
        }
        return url;
    }

    /**
     * Expects names like a_b_c_800x600.jpg: four underscore-separated fields, the last being
     * WIDTHxHEIGHT.ext. It fits that size inside width by height without enlarging and keeps the
     * aspect ratio. It then writes 0 in the third field. Example: with 400 by 400, widthScale 0.5
     * and heightScale 0.667 give 0.5, so the result is a_b_0_400x300.jpg. When no shrink is needed
     * or the name does not parse, the URL is returned unchanged.
     */
    public static String scaleImageUrl(String url, int width, int height) {
        String[] keyFields = url.split("_");
        if (keyFields != null && keyFields.length == 4) {
            String[] extAndResolution = keyFields[3].split("\\.");
            if (extAndResolution != null && extAndResolution.length == 2) {
                String[] sizeFields = extAndResolution[0].split("x");
                if (sizeFields != null && sizeFields.length == 2) {
                    try {
                        int originWidth = Integer.parseInt(sizeFields[0]);
                        int originHeight = Integer.parseInt(sizeFields[1]);
                        if (originWidth > 0 && originHeight > 0) {
                            float widthScale = (float) (originWidth > width ? width : originWidth) / originWidth;
                            float heightScale = (float) (originHeight > height ? height : originHeight) / originHeight;
                            float walkableScale = widthScale > heightScale ? heightScale : widthScale;
                            int walkableWidth = (int) (originWidth * walkableScale);
                            int walkableHeight = (int) (originHeight * walkableScale);
                            if (walkableScale < 0.9999) {
                                return keyFields[0] + "_" + keyFields[1] + "_0_" + walkableWidth + "x" + walkableHeight + "." + extAndResolution[1];
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        return url;
    }

    /**
     * Replaces everything from the last dot with -WIDTHxHEIGHT.ext: "pic.png" with "jpg", 100 and
     * 80 gives "pic-100x80.jpg". A URL with no dot makes substring throw.
     */
    public static String buildThumbnailUrl(String imageUrl, String ext, int width, int height) {
        String result;

        int lastDotPos = imageUrl.lastIndexOf(".");
        result = imageUrl.substring(0, lastDotPos) + "-" + width + "x" + height + "." + ext;

        return result;
    }

    public static String avatarUrl(int entityId) {
        return "http://image" + ".app" +
                ".example/service/apiv1/account/avatar?account_id=" + entityId;
    }
}
