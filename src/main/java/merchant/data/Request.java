/*
 * Describes one HTTP request and the state kept while it is processed. Callers set the public
 * fields, either directly or through the factory methods, which can read a "[charset]" prefix off
 * the URL. The package-private fields are filled during processing. copyFrom and resetToDefaults
 * let an instance be reused: they copy the public fields and clear the internal ones. The nested
 * types supply cache keys, cache policy flags, the HTTP method and where a response came from.
 */
package merchant.data;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import merchant.filecache.FileStore;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;

public final class Request {

	public String url = null;
	public String charset = "UTF-8";
	public Header[] headers = null;
	public CachePolicy cachePolicy = null;
	public Method2 method = null;
	public KeyGenerator keyGenerator = null;
	public List<NameValuePair> params = null;
	public String body = null;
	public RequestListener listener = null;

	/**
	 * Internal processing state, not part of the caller's request; copyFrom resets all of it
	 * except tag to null.
	 */
	URI uri = null;
	URI redirectUri = null;
	File file = null;
	String cacheKey = null;
	FileStore cacheStore = null;
	DataSource dataSource = null;
	ReentrantLock lock = null;
	ResponseMeta responseMeta = null;
	List<NameValuePair> extraParams = null;
	String tag = null;

	/**
	 * Holds the field initializers unchanged, so copying from it restores a fresh request.
	 */
	private static final Request DEFAULTS = new Request();

	public static Request create() {
		return new Request();
	}

	/**
	 * url may be prefixed with "[charset]" to set the charset; without the prefix "UTF-8" is used.
	 */
	public static Request fromUrl(String url) {
		Request request = Request.create();
		if (url != null) {
			url = url.trim();
			request.url = url;
			if (url.length() >= 2 && url.charAt(0) == '[') {
				int projIndex = url.indexOf(']', 1);
				if (projIndex != -1) {
					request.url = url.substring(projIndex + 1);
					if (projIndex > 1) {
						request.charset = url.substring(1, projIndex);
					}
				}
			}
		}
		return request;
	}

	public static Request fromUrlWithParams(String url, List<NameValuePair> params) {
		Request request = Request.fromUrl(url);
		request.params = params;
		return request;
	}

	/**
	 * url may be prefixed with "[charset]" to set the charset; without the prefix "UTF-8" is used.
	 */
	public static Request fromUrlWithParamsAndPolicy(String url, List<NameValuePair> params, CachePolicy cachePolicy) {
		Request request = Request.fromUrlWithParams(url, params);
		request.cachePolicy = cachePolicy;
		return request;
	}

	/**
	 * url may be prefixed with "[charset]" to set the charset; without the prefix "UTF-8" is used.
	 */
	public static Request fromPost(String url, String body) {
		Request request = Request.fromUrl(url);
		request.body = body;
		request.method = Method2.POST;
		return request;
	}

	/**
	 * Builds the default headers from HttpDataService followed by the map entries; a null or empty
	 * map leaves headers unchanged. Example: 2 defaults and 3 entries give a 5-element array with
	 * the defaults at 0 and 1.
	 */
	public void setHeaders(Map<String, String> headers) {
		if (headers != null && headers.size() != 0) {
			int len = headers.size();
			Header[] defaultHeaders = HttpDataService.getDefaultHeaders();
			if (defaultHeaders != null && defaultHeaders.length > 0) {
				len += defaultHeaders.length;
			} else {
				// An empty default array is treated as null so the copy below is skipped.
				defaultHeaders = null;
			}
			int index = 0;
			Header[] headerArray = new Header[len];
			if (defaultHeaders != null) {
				System.arraycopy(defaultHeaders, 0, headerArray, 0, defaultHeaders.length);
				index = defaultHeaders.length;
			}
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();
				headerArray[index++] = new BasicHeader(name, value);
			}
			this.headers = headerArray;
		}
	}

	public void resetToDefaults() {
		copyFrom(DEFAULTS);
	}

	public void copyFrom(Request value) {
		this.url = value.url;
		this.charset = value.charset;
		// Headers and params are assigned by reference, so both requests share the same array and
		// list.
		this.headers = value.headers;
		this.cachePolicy = value.cachePolicy;
		this.method = value.method;
		this.keyGenerator = value.keyGenerator;
		this.params = value.params;
		this.body = value.body;
		this.listener = value.listener;

		// The rest of attributes are only used and set by impl, reset memory to null.
		this.uri = null;
		redirectUri = null;
		file = null;
		cacheKey = null;
		cacheStore = null;
		dataSource = null;
		lock = null;
		responseMeta = null;
		extraParams = null;
	}

	public static interface KeyGenerator {
		public String generateKey(Request request);
	}

	public static final class DefaultKeyGenerator implements KeyGenerator {

		private static DefaultKeyGenerator INSTANCE = new DefaultKeyGenerator();

		private DefaultKeyGenerator() {
		}

		public static DefaultKeyGenerator getInstance() {
			return INSTANCE;
		}

		@Override
		public String generateKey(Request request) {
			String key;
			if (request.params == null || request.params.isEmpty()) {
				key = "" + request.url;
			} else {
				StringBuilder sb = new StringBuilder(32);
				sb.append(0);
				sb.append(request.url);
				sb.append('?');
				for (NameValuePair param : request.params) {
					if (param != null) {
						sb.append(param.getName());
						sb.append('=');
						sb.append(param.getValue());
						sb.append('&');
					}
				}
				key = sb.toString();
			}
			return key;
		}
	}

	public enum Method2 {
		AUTO, POST
	}

	public enum CachePolicy {
		/**
		 * Flags are readCache, readNetwork, readCacheOnError, storeCache; READ_CACHE_IF_NEEDED
		 * reads both sources and stores, but does not fall back to cache on error.
		 */
		READ_CACHE_ONLY(true, false, true, false), READ_NETWORK_ONLY(false, true, false, false), READ_CACHE_ON_ERROR(
				true, true, true, true), READ_CACHE_IF_NEEDED(true, true, false, true);

		public final boolean readCache;
		public final boolean readNetwork;
		public final boolean readCacheOnError;
		public final boolean storeCache;

		CachePolicy(boolean readCache, boolean readNetwork, boolean readCacheOnError, boolean storeCache) {
			this.readCache = readCache;
			this.readNetwork = readNetwork;
			this.readCacheOnError = readCacheOnError;
			this.storeCache = storeCache;
		}
	}

	enum DataSource {
		/**
		 * Constructor order is (name, dirty, cacheHit): only CACHE_ERROR is dirty, and only
		 * NETWORK is not a cache hit.
		 */
		NETWORK("NETWORK", false, false), CACHE("CACHE", false, true), CACHE_304("304 CACHE", false, true), CACHE_ERROR(
				"DIRTY CACHE", true, true);

		final boolean cache;
		final boolean dirty;
		final String name;

		DataSource(String name, boolean dirty, boolean cacheHit) {
			this.cache = cacheHit;
			this.dirty = dirty;
			this.name = name;
		}
	}
}
