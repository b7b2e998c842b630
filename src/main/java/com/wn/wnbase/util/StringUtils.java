package com.wn.wnbase.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import merchant.common.ImageUrls;

/** Static string helpers: emptiness checks, local image paths, HTML color markup. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * Keeps at most maxLength characters.
     */
    public static String truncate(String s, int maxLength) {
        return s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    /**
     * Wraps the value in a font tag for Html.fromHtml, e.g. ("05", "#e65757") gives
     * {@code <font color="#e65757">05</font>}. An empty color leaves the text uncolored.
     */
    public static String colorText(Object text, String color) {
        return "<font color=\"" + color + "\">" + text + "</font>";
    }

    public static String colorize(Object text, String color) {
        return colorText(text, color);
    }

    public static String format(Object text, String color) {
        return colorText(text, color);
    }

    /**
     * Turns a "file://" URI string into the plain file path; any other value, null included, is
     * returned as it is.
     */
    public static String normalizePath(String path) {
        if (path != null && path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        return path;
    }

    public static String toLocalPath(String path) {
        return normalizePath(path);
    }

    public static String toRelativeUrl(String path) {
        return normalizePath(path);
    }

    public static String formatImagePath(String path) {
        return normalizePath(path);
    }

    public static String formatPath(String path) {
        return normalizePath(path);
    }

    public static String resolveImagePath(String path) {
        return normalizePath(path);
    }

    public static String encodePath(String path) {
        return normalizePath(path);
    }

    /**
     * A relative image name gets the CDN prefix; full URLs stay as they are.
     */
    public static String toFullUrl(String path) {
        return ImageUrls.toAbsoluteUrl(path);
    }

    /**
     * The bitmap as a JPEG at full quality, Base64-encoded.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
