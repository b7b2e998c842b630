package com.wn.wnbase.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where the service hosts that the app names (the API root, the image, audio and chat hosts, all
 * under .example, and the Qiniu SDK's upload host) are reached. The Java system property
 * merchant.service, e.g. http://127.0.0.1:8088, points them all at one server on this machine;
 * without it every address stays as given.
 */
public class ServiceHosts {

    public static final String PROPERTY = "merchant.service";

    private static final Pattern SERVICE_URL = Pattern.compile("^https?://[^/?#]*\\.example(:\\d+)?(?=[/?#]|$)");

    /** The URL with its .example scheme and host replaced by the property's base URL, when set. */
    public static String resolve(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || url == null) {
            return url;
        }
        Matcher m = SERVICE_URL.matcher(url);
        return m.find() ? base + url.substring(m.end()) : url;
    }

    /** The chat server's port on this machine (property merchant.chat.port), used with host(); else the given port. */
    public static int chatPort(int port) {
        String value = System.getProperty(PROPERTY) == null ? null : System.getProperty("merchant.chat.port");
        return value == null ? port : Integer.parseInt(value);
    }

    /** The host name to connect to for a .example host (e.g. the chat host): the property's host when set. */
    public static String host(String host) {
        String base = System.getProperty(PROPERTY);
        if (base == null || host == null || !host.endsWith(".example")) {
            return host;
        }
        return java.net.URI.create(base).getHost();
    }

    /** A Qiniu upload manager that uploads to the property's host when set; else the SDK's default. */
    public static UploadManager uploadManager() {
        String base = System.getProperty(PROPERTY);
        if (base == null) {
            return new UploadManager();
        }
        // The SDK's upload statistics would go to Qiniu's log host.
        com.qiniu.android.collect.Config.isUpload = false;
        java.net.URI uri = java.net.URI.create(base);
        return new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[] {uri.getAuthority()}))
                .useHttps("https".equals(uri.getScheme())).build());
    }

    /** Universal Image Loader's downloader, fetching each picture from its resolved address. */
    public static ImageDownloader imageDownloader(Context context) {
        return new BaseImageDownloader(context) {
            @Override
            protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                return super.getStreamFromNetwork(resolve(imageUri), extra);
            }
        };
    }
}
