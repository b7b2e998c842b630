/*
 * Static logging helpers that write to the Android log under tags built from a shared prefix, and
 * can be switched off through the enabled flag. Each line starts with the label and, for URL,
 * header and content logs, the current thread name. Those three build their text in a per-thread
 * reusable buffer from obtainBuffer.
 */
package com.wn.wnbase.application;

import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class WNBaseLogger {

	/**
	 * Each thread keeps its own buffer, so concurrent logging never shares one; the soft reference
	 * lets the GC reclaim it under memory pressure.
	 */
	private final static ThreadLocal<SoftReference<StringBuffer>> bufferCache = new ThreadLocal<SoftReference<StringBuffer>>();
	private static volatile String logPrefix = "";
	private static volatile String logLabel;
	private static volatile boolean enabled = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void error(String scope, String message) {
		// Null messages are dropped rather than logged.
		if (message != null && enabled)
			Log.e(buildTag(scope), formatMessage(message));
	}

	public static void debug(String scope, String message) {
		if (message != null && enabled)
			Log.d(buildTag(scope), formatMessage(message));
	}

	public static void warn(String scope, String message) {
		if (message != null && enabled)
			Log.w(buildTag(scope), formatMessage(message));
	}

	public static void logUrl(final String url, boolean requestPost) {
		logUrl(url, null, requestPost);
	}

	public static void logUrl(final String url, final List<NameValuePair> nvs) {
		// The request is reported as POST whenever a parameter list is given, even an empty one.
		logUrl(url, nvs, nvs != null);
	}

	public static void logHeaders(final String scope, final Header[] headers) {
		if (enabled) {
			final StringBuffer buffer = obtainBuffer();
			appendLabel(buffer);
			appendThreadName(buffer);
			buffer.append(scope);
			if (headers != null) {
				for (Header header : headers) {
					buffer.append("\r\n");
					buffer.append(header.getName());
					buffer.append(": ");
					buffer.append(header.getValue());
				}
			}

			// Each header goes on its own line, written as "name: value".
			Log.i(logPrefix + "_HEADER", buffer.toString());
		}
	}

	public static void logContent(final String url, final String scope, final String content) {
		if (enabled) {
			final StringBuffer buffer = obtainBuffer();
			appendLabel(buffer);
			appendThreadName(buffer);

			if (scope != null)
				buffer.append('[').append(scope).append("] ");

			buffer.append(url).append("\r\n").append(content);
			Log.i(logPrefix + "_CONTENT", buffer.toString());
		}
	}

	private static void logUrl(final String url,
			final List<NameValuePair> nvs, boolean requestPost) {
		if (url != null && enabled) {
			final StringBuffer buffer = obtainBuffer();
			appendLabel(buffer);
			appendThreadName(buffer);
			buffer.append(requestPost ? "[POST] " : "[GET] ");
			buffer.append(url);

			if (nvs != null) {
				boolean firstParam = !url.contains("?");

				for (NameValuePair nv : nvs) {
					if (nv != null) {
						if (firstParam) {
							firstParam = false;
							buffer.append('?');
						} else
							buffer.append('&');

						buffer.append(nv.getName()).append('=')
								.append(nv.getValue());
					}
				}
			}

			Log.i(logPrefix + "_URL", buffer.toString());
		}
	}

	private static String buildTag(String scope) {
		// A null scope yields the bare prefix as the tag, otherwise the tag is prefix + "_" +
		// scope.
		return scope != null ? logPrefix + "_" + scope : logPrefix;
	}

	private static String formatMessage(String message) {
		return new StringBuilder().append('[').append(logLabel).append(']')
				.append(message).toString();
	}

	private static void appendLabel(final StringBuffer buffer) {
		buffer.append('[').append(logLabel).append(']');
	}

	private static void appendThreadName(final StringBuffer buffer) {
		Thread thread = Thread.currentThread();
		buffer.append("[").append(thread.getName()).append("]");
	}

	private static StringBuffer obtainBuffer() {
		SoftReference<StringBuffer> sr = bufferCache.get();
		StringBuffer buffer = sr != null ? sr.get() : null;

		if (buffer == null) {
			buffer = new StringBuffer(64);
			sr = new SoftReference<StringBuffer>(buffer);
			bufferCache.set(sr);
		}

		// The buffer is cleared because it still holds the previous message from this thread.
		buffer.setLength(0);
		return buffer;
	}

}
