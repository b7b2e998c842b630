/*
 * Runs HTTP requests described by Request objects through one shared Apache HttpClient and an
 * optional file cache, and returns the response body as a String. execute applies the static
 * defaults to a task, prepareRequest resolves its URI, form parameters and cache file, and fetch
 * chooses between the cache and the network. The network path sends conditional headers from
 * stored metadata and handles 304, error statuses and gzip bodies. Each cache file holds a
 * ResponseMeta header followed by the body, and is read and written under a lock shared per cache
 * key. init must run once with a Context to install the persistent cookie store; a cookie filter
 * set earlier is held until then.
 */
package merchant.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

import com.wn.wnbase.application.WNBaseLogger;
import merchant.cookie.CookieFilter;
import merchant.cookie.PersistentCookieStore;
import merchant.data.Request.CachePolicy;
import merchant.data.Request.DataSource;
import merchant.data.Request.DefaultKeyGenerator;
import merchant.data.Request.KeyGenerator;
import merchant.data.Request.Method2;
import merchant.encoding.BomReader;
import merchant.exception.ApiException;
import merchant.exception.NetworkException;
import merchant.filecache.FileStore;
import merchant.lrucache.LruFileCache;
import merchant.lrucache.NoopFileCache;
import org.apache.commons.io.IOUtils;
import com.wn.wnbase.util.ServiceHosts;
import merchant.util2.StorageUtil;

public final class HttpDataService {
    private static final String TAG = "HttpDataService";

    /**
     * Shared sentinel returned by buildParams when there is nothing to send; buildParams compares
     * against it by identity and swaps in a new list before adding, so this list is never
     * modified.
     */
    private static final List<NameValuePair> emptyParams = new ArrayList<NameValuePair>();

    /**
     * Set once by init; it decides whether the client's cookie store can be cast to
     * PersistentCookieStore.
     */
    private static volatile boolean initialized;
    /**
     * One lock per cache key, looked up by equals on the key string; entries are weakly keyed, so
     * a lock lives only while some key string still references it, and each task keeps its own
     * strong reference in task.lock.
     */
    private static final Map<String, ReentrantLock> urlLocks = new WeakHashMap<String, ReentrantLock>();

    /**
     * Null means no caching: prepareRequest then leaves task.file null and every cache branch in
     * fetch is skipped.
     */
    private static FileStore cache;
    /**
     * Used only for tasks whose own headers are null; the two sets are never merged.
     */
    private static Header[] defaultHeaders;

    /**
     * Holds a filter passed to setCookieFilter before init, because the persistent store that
     * takes it is only created in init.
     */
    private static CookieFilter pendingCookieListener;
    private static CachePolicy defaultCacheMode = CachePolicy.READ_NETWORK_ONLY;
    private static Request.Method2 defaultRequestMode = Method2.AUTO;
    private static KeyGenerator defaultKeyGenerator = DefaultKeyGenerator.getInstance();
    private static RequestListener defaultListener = null;

    /**
     * One client for the whole process, backed by a thread-safe connection manager so concurrent
     * execute calls can share it.
     */
    private static final ConfiguredHttpClient httpClient;

    static {
        // Both connect and read timeouts are 60 000 ms.
        final BasicHttpParams params = new BasicHttpParams();
        setTimeouts(params, 60 * 1000, 60 * 1000);
        setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);

        // Built with trustAll false, so https uses the library's default SSLSocketFactory.
        final ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager(params,
            createSchemeRegistry(false));

        httpClient = new ConfiguredHttpClient(clientConnectionManager, params);
        // Logs the URI and headers of each outgoing request when the logger is enabled.
        httpClient.addRequestInterceptor(new UriLoggingInterceptor());
    }

    /**
     * Swaps the client's cookie store for a PersistentCookieStore; a second call only logs a
     * warning and changes nothing.
     */
    public static void init(final Context context) {
        if (initialized) {
            WNBaseLogger.warn(TAG, "Service has already been initialized.");
            return;
        }

        final PersistentCookieStore cookieStore = new PersistentCookieStore(context);

        // The pending filter is handed over and cleared, so later filters go straight to the store
        // via setCookieFilter.
        cookieStore.setPolicy(pendingCookieListener);
        pendingCookieListener = null;

        // Cookies gathered in the client's in-memory store before init are copied into the
        // persistent store so they are not lost in the swap.
        if (httpClient.isCookieStoreSet()) {
            cookieStore.addCookies(httpClient.getCookieStore().getCookies());
        }

        httpClient.setCookieStore(cookieStore);
        initialized = true;
    }

    /**
     * Entry point for callers; resetToDefaults runs whether the fetch succeeded or threw, and the
     * null check is needed because executeTask throws on a null task.
     */
    public static String execute(final Request task) throws ApiException, NetworkException {
        try {
            return executeTask(task);
        } finally {
            if (task != null) {
                task.resetToDefaults();
            }
        }
    }

    /**
     * Before init the client's in-memory store is simply cleared and the flag is ignored; after
     * init the flag is passed to the persistent store's clearCookies.
     */
    public static void setCookiePersistence(final boolean persitent) {
        final CookieStore cookieSotre = httpClient.getCookieStore();

        // This cast holds only because init installed a PersistentCookieStore.
        if (initialized) {
            ((PersistentCookieStore) cookieSotre).clearCookies(persitent);
        } else {
            cookieSotre.clear();
        }
    }

    public static void setCache(final FileStore store) {
        cache = store;
    }

    public static void setCookieFilter(final CookieFilter policy) {
        if (initialized) {
            ((PersistentCookieStore) httpClient.getCookieStore()).setPolicy(policy);
        } else {
            pendingCookieListener = policy;
        }
    }

    /**
     * Null is rejected because applyDefaults copies this value into tasks and fetch dereferences
     * cachePolicy without a check.
     */
    public static void setCacheMode(final CachePolicy cacheMode) {
        if (cacheMode == null) {
            throw new IllegalStateException("Cache mode cannot be null.");
        }

        defaultCacheMode = cacheMode;
    }

    public static void setRequestMode(final Request.Method2 requestMode) {
        if (requestMode == null) {
            throw new IllegalStateException("Request mode cannot be null.");
        }

        defaultRequestMode = requestMode;
    }

    /**
     * Turns the map into a Header array in the map's iteration order; a null or empty map clears
     * the defaults.
     */
    public static void setDefaultHeaders(final Map<String, String> defaults) {
        if ((defaults == null) || (defaults.isEmpty())) {
            defaultHeaders = null;
        } else {
            final Header[] headers = new Header[defaults.size()];
            int index = 0;

            for (final Map.Entry<String, String> entry : defaults.entrySet()) {
                final String key = entry.getKey();
                final String val = entry.getValue();

                headers[index++] = new BasicHeader(key, val);
            }

            defaultHeaders = headers;
        }
    }

    public static Header[] getDefaultHeaders() {
        return defaultHeaders;
    }

    /**
     * Both values are in milliseconds; the static block passes 60 000 for each.
     */
    public static void setTimeouts(final HttpParams params, final int connectionTimeout, final int socketTimeout) {
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    }

    public static void setCookiePolicy(final HttpParams params, final String cookiePolicy) {
        HttpClientParams.setCookiePolicy(params, cookiePolicy);
    }

    /**
     * Changes the process-wide default for HttpsURLConnection only; the HttpClient used by this
     * class keeps its own socket factory's verifier.
     */
    public static void setHostnameVerifier(final HostnameVerifier verifier) {
        HttpsURLConnection.setDefaultHostnameVerifier(verifier);
    }

    /**
     * Registers http on port 80 and https on port 443, the https scheme taking its factory from
     * createSocketFactory.
     */
    public static SchemeRegistry createSchemeRegistry(final boolean trustAll) {
        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", createSocketFactory(trustAll), 443));
        return supportedSchemes;
    }

    /**
     * With trustAll false the library default factory is returned unchanged. With true a
     * TrustAllSocketFactory is built over an empty, freshly loaded key store, and any failure
     * falls back to the default factory.
     */
    public static SSLSocketFactory createSocketFactory(final boolean trustAll) {
        SSLSocketFactory sf;

        if (!trustAll) {
            sf = SSLSocketFactory.getSocketFactory();
        } else {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);
                sf = new TrustAllSocketFactory(trustStore);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create trust all factory.", e);
                sf = SSLSocketFactory.getSocketFactory();
            }

            // Only the trustAll branch sets the browser-compatible hostname verifier, and it does
            // so on whichever factory was chosen, including the fallback.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }

        return sf;
    }

    public static FileStore createDefaultCache(final Context context) {
        return createCache(context, null, -1);
    }

    /**
     * A positive size gives an LruFileCache limited to that size; zero or a negative size gives a
     * NoopFileCache. A null folder uses the "data-cache" subdirectory, so createDefaultCache
     * yields a NoopFileCache there.
     */
    public static FileStore createCache(final Context context, final String folder, final int size) {
        final File cachePath = StorageUtil.getSubCacheDir(context, folder == null ? "data-cache" : folder);

        if (size > 0) {
            return new LruFileCache(cachePath, size);
        } else {
            return new NoopFileCache(cachePath);
        }
    }

    /**
     * True when any element of the header is named gzip, case-insensitively; for example "deflate,
     * gzip" matches, while a null header or no elements gives false.
     */
    public static boolean isGzipEncoded(final Header contentEncoding) {
        if (contentEncoding != null) {
            final HeaderElement[] codecs = contentEncoding.getElements();

            if (codecs != null) {
                for (int i = 0; i < codecs.length; i++) {
                    final HeaderElement codec = codecs[i];

                    if ((codec != null) && ("gzip".equalsIgnoreCase(codec.getName()))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * A malformed Content-Type turns into null, so callers fall through to their next charset
     * source.
     */
    public static String getCharset(final HttpEntity entity) {
        try {
            return EntityUtils.getContentCharSet(entity);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Wraps fetch with listener callbacks: onStart first, onFailure with the exception message on
     * any error, then onFinish only when the data source is marked dirty, and onSuccess last.
     */
    private static String executeTask(final Request task) throws ApiException, NetworkException {
        if (task == null) {
            throw new ApiException("Task has not been specificed.");
        }

        // Must run before fetch, which reads cachePolicy, keyGenerator and method without null
        // checks.
        applyDefaults(task);

        if (task.params != null) {
            WNBaseLogger.logUrl(task.url, task.params);
        } else {
            WNBaseLogger.logUrl(task.url, task.method == Method2.POST);
        }

        if (task.listener != null) {
            task.listener.onStart(task);
        }

        String result;

        try {
            result = fetch(task);
        } catch (NetworkException e) {
            if (task.listener != null) {
                task.listener.onFailure(task, e.getMessage());
            }

            throw e;
        } catch (ApiException e) {
            if (task.listener != null) {
                task.listener.onFailure(task, e.getMessage());
            }

            throw e;
        } catch (Exception e) {
            if (task.listener != null) {
                task.listener.onFailure(task, e.getMessage());
            }

            // Unexpected exceptions reach the caller as a bare ApiException, with only the message
            // passed to the listener.
            throw new ApiException();
        }

        if (task.dataSource.dirty) {
            if (task.listener != null) {
                task.listener.onFinish(task);
            }
        }

        WNBaseLogger.logContent(task.url, task.dataSource.name, result);

        if (task.listener != null) {
            task.listener.onSuccess(task);
        }

        return result;
    }

    /**
     * Cache-only policies return the cached body under the key lock. Otherwise any cached metadata
     * is loaded so the request can be sent as conditional. The network response is then resolved
     * to the cache (304, or error with readCacheOnError), written through the cache, or read
     * straight from the stream.
     */
    private static String fetch(final Request task) throws ApiException, NetworkException {
        prepareRequest(task);

        // The cache file is touched only when the policy allows reading it and prepareRequest
        // found a cache store.
        if (task.cachePolicy.readCache && task.file != null && task.file.exists()) {
            acquireLock(task);

            task.lock.lock();

            try {
                if (!task.cachePolicy.readNetwork) {
                    task.dataSource = DataSource.CACHE;
                    return readCacheBody(task);
                }

                // Loads only the stored metadata; sendRequest turns its lastModified and etag into
                // If-Modified-Since and If-None-Match.
                readCacheFile(task);
            } finally {
                task.lock.unlock();
            }
        }

        // Reached with a cache-only policy only when there was no cache file to read, so the
        // request cannot be served.
        if (!task.cachePolicy.readNetwork) {
            throw new ApiException("Failed to read cache file.");
        }

        HttpResponse response;

        try {
            // Transport failures go to handleError with code -1, which can still fall back to the
            // cache.
            response = sendRequest(task);
        } catch (ApiException e) {
            return handleError(task, e, -1);
        }

        final StatusLine status = response.getStatusLine();

        if (status != null) {
            final int code = status.getStatusCode();

            // 304 Not Modified: the cached copy is still valid
            if (code == 304) {
                // The body of a 304 or error response is discarded before returning.
                consumeEntity(response.getEntity());

                if ((task.file == null) || (!task.file.exists())) {
                    throw new ApiException("Cannot find the cache file.");
                }

                // If readCacheFile did not run, responseMeta is still null and readCacheBody reads
                // it from the file header instead.
                task.dataSource = DataSource.CACHE_304;
                return readCachedResponse(task);
            } else if (code >= 300) {
                consumeEntity(response.getEntity());
                return handleError(task, null, code);
            }
        }

        // Caching needs both a store-enabled policy and a cache file; the later checks can only
        // turn it off.
        boolean cacheable = task.cachePolicy.storeCache && (task.file != null);

        if (cacheable) {
            final File parent = task.file.getParentFile();

            // parent.exists() after a failed mkdirs covers another thread having created the
            // directory first; if it still does not exist, caching is dropped for this response
            // rather than failing the request.
            if (!parent.exists()) {
                if (parent.mkdirs() || parent.exists()) {
                    StorageUtil.createNoMediaFile(parent);
                } else {
                    cacheable = false;
                }
            }
        }

        if (cacheable) {
            final Header cacheControl

            = response.getLastHeader("Cache-Control");

            if (cacheControl != null) {
                final String noCache = cacheControl.getValue();

                // Only a value that is exactly "no-cache" after trimming, in any case, disables
                // caching; a list such as "no-cache, max-age=0" does not match.
                if ((noCache != null) && "no-cache".equalsIgnoreCase(noCache.trim())) {
                    cacheable = false;
                }
            }
        }

        HttpEntity entity = response.getEntity();

        // With no body, only the metadata is cached, a failed write is ignored, and the result is
        // null.
        if (entity == null) {
            if (cacheable) {
                task.responseMeta = parseCacheHeaders(response);

                task.responseMeta.contentLength = 16;

                acquireLock(task);
                task.lock.lock();

                try {
                    writeCache(task, null);
                } catch (ApiException e) {
                } finally {
                    task.lock.unlock();
                }
            }

            task.dataSource = DataSource.NETWORK;
            return null;
        }

        final Header contentEncoding = entity.getContentEncoding();

        String charset;

        // The gzip wrapper reports length -1, so the decoded body is later buffered from a default
        // capacity.
        if (isGzipEncoded(contentEncoding)) {
            entity = new GzipResponseEntity(entity);

            charset = getCharset(entity);
        } else {
            charset = getCharset(entity);

            // When the Content-Type gives no charset, the Content-Encoding value is used as the
            // charset name, and this is only for non-gzip bodies.
            if ((charset == null) && (contentEncoding != null)) {
                charset = contentEncoding.getValue();
            }
        }

        // Charset order: Content-Type, then Content-Encoding, then the task's charset; readStream
        // falls back to ISO-8859-1 when all are null.
        if (charset == null) {
            charset = task.charset;
        }

        final long contentLength = entity.getContentLength();

        // Lengths above Integer.MAX_VALUE are rejected because readStream casts the length to int
        // for its buffer capacity.
        if (contentLength > Integer.MAX_VALUE) {
            consumeEntity(entity);
            throw new ApiException("Content is too large.");
        }

        if (cacheable) {
            task.responseMeta = parseCacheHeaders(response);

            task.responseMeta.contentLength = contentLength;

            task.responseMeta.charset = charset;

            acquireLock(task);
            task.lock.lock();

            try {
                // The body is streamed into the cache file and then read back from it, so the
                // returned string is exactly what later cache reads will see.
                writeCache(task, entity);

                task.dataSource = DataSource.NETWORK;
                // responseMeta was just set, so readCacheBody skips the header it wrote rather
                // than parsing it again.
                return readCacheBody(task);
            } finally {
                task.lock.unlock();
            }
        } else {
            try {
                task.dataSource = DataSource.NETWORK;
                return readStream(entity.getContent(), charset, contentLength);
            } catch (IllegalStateException e) {
                throw new ApiException(e);
            } catch (IOException e) {
                throw new ApiException(e);
            }
        }
    }

    /**
     * Fills only the fields the caller left null; values set on the task always win.
     */
    private static void applyDefaults(final Request t) {
        if (t.cachePolicy == null) {
            t.cachePolicy = defaultCacheMode;
        }

        if (t.method == null) {
            t.method = defaultRequestMode;
        }

        if (t.keyGenerator == null) {
            t.keyGenerator = defaultKeyGenerator;
        }

        if (t.listener == null) {
            t.listener = defaultListener;
        }
    }

    /**
     * Leaves redirectUri, extraParams, tag and, with a cache, cacheKey and file on the task for
     * sendRequest and fetch.
     */
    private static void prepareRequest(final Request t) throws ApiException {
        if (TextUtils.isEmpty(t.url)) {
            throw new ApiException("URI has not been specificed.");
        }

        try {
            // ServiceHosts.resolve runs before parsing, so the URI that is actually sent is its
            // result, not t.url itself.
            t.uri = URI.create(ServiceHosts.resolve(t.url));
        } catch (IllegalArgumentException e) {
            throw new ApiException("Illegal uri.", e);
        }

        // Task headers replace the defaults entirely rather than being merged with them.
        if (t.headers == null) {
            t.headers = defaultHeaders;
        }

        // AUTO keeps the query in the URI and sends params as given. Any other mode strips the
        // query and moves it into the form parameters, and because buildParams never returns null,
        // such a request is always sent as a POST.
        if (t.method == Method2.AUTO) {
            t.redirectUri = t.uri;
            t.extraParams = t.params;

            t.tag = t.body;
        } else {
            // the query is moved out of the uri into the form parameters
            t.redirectUri = normalizeUri(t.uri);
            t.extraParams = buildParams(t);

            t.tag = t.body;
        }

        // The key and file are computed only when a global cache is set, so task.file stays null
        // without one.
        if ((t.cacheStore = cache) != null) {
            t.cacheKey = t.keyGenerator.generateKey(t);
            t.file = t.cacheStore.getFile(t.cacheKey);
        }
    }

    /**
     * Gives the task the lock for its cache key, creating one if none is registered; task.lock is
     * reused afterwards, so repeated calls within one fetch lock the same ReentrantLock.
     */
    private static void acquireLock(final Request task) {
        ReentrantLock lock = task.lock;

        if (lock == null) {
            // The map itself is not thread-safe, so lookup and insert happen together under its
            // monitor, letting two tasks with equal keys end up with the same lock.
            synchronized (urlLocks) {
                lock = urlLocks.get(task.cacheKey);

                if (lock == null) {
                    lock = new ReentrantLock();
                    urlLocks.put(task.cacheKey, lock);
                }
            }

            task.lock = lock;
        }
    }

    /**
     * Read or parse failures are ignored, leaving responseMeta unset, so the request goes out
     * without conditional headers.
     */
    private static void readCacheFile(final Request task) {
        if (task.file.exists()) {
            BufferedInputStream input = null;

            try {
                input = new BufferedInputStream(new FileInputStream(task.file));

                task.responseMeta = ResponseMeta.readFrom(input);
            } catch (IOException e) {
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
    }

    /**
     * Builds a GET when there is neither a body nor form parameters, and a POST otherwise; a
     * string body takes precedence over parameters, and both are encoded as UTF-8.
     */
    private static HttpResponse sendRequest(final Request task) throws ApiException {
        final HttpUriRequest request;

        if ((task.extraParams == null) && (task.tag == null)) {
            request = new HttpGet(task.redirectUri);
        } else {
            final HttpPost post = new HttpPost(task.redirectUri);
            request = post;

            if (task.tag != null) {
                StringEntity entity;

                try {
                    entity = new StringEntity(task.tag, HTTP.UTF_8);
                } catch (java.nio.charset.UnsupportedCharsetException e) {
                    throw new ApiException(e);
                }

                post.setEntity(entity);
            } else if (task.extraParams != null) {
                UrlEncodedFormEntity entity;

                try {
                    entity = new UrlEncodedFormEntity(task.extraParams, HTTP.UTF_8);
                } catch (UnsupportedEncodingException e) {
                    throw new ApiException(e);
                }

                post.setEntity(entity);
            }
        }

        // setHeaders replaces any headers already present, so it runs before the User-Agent and
        // Accept-Encoding headers are added.
        final Header[] headers = task.headers;
        if (headers != null) {
            request.setHeaders(headers);
        }

        // A built-in mobile browser User-Agent is added only when the task's headers did not
        // supply one.
        if (!request.containsHeader(HTTP.USER_AGENT)) {
            final String userAgent = "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic)"
                + " AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";

            request.addHeader(HTTP.USER_AGENT, userAgent);
        }

        // Asking for gzip by default is what makes the GzipResponseEntity path in fetch reachable.
        if (!request.containsHeader("Accept-Encoding")) {
            request.addHeader("Accept-Encoding", "gzip");
        }

        // Conditional headers come from cached metadata and use setHeader, so they override any
        // same-named header the caller supplied.
        if (task.responseMeta != null) {
            String value;

            value = task.responseMeta.lastModified;
            if (value != null) {
                request.setHeader("If-Modified-Since", value);
            }

            value = task.responseMeta.etag;
            if (value != null) {
                request.setHeader("If-None-Match", value);
            }
        }

        try {
            return httpClient.execute(request);
        } catch (IOException e) {
            throw new ApiException("Failed to execute request.", e);
        }
    }

    /**
     * Serves the cached body as CACHE_ERROR when the policy allows a fallback and the cache file
     * exists; otherwise it throws.
     */
    private static String handleError(final Request task, final ApiException exception, final int code)

        throws ApiException, NetworkException {
        // Throwing is chosen when fallback is disabled, there is no cache file, or the file is
        // missing.
        final boolean shouldThrow = !task.cachePolicy.readCacheOnError || (task.file == null) || (!task.file.exists());

        if (shouldThrow) {
            if (exception != null) {
                throw exception;
            }

            // Only 404 maps to NetworkException; every other status becomes an ApiException
            // carrying the code, for example "HTTP 500 error.".
            if (code == 404) {
                throw new NetworkException("HTTP 404 error.");
            } else {
                throw new ApiException("HTTP " + code + " error.");
            }
        }

        task.dataSource = DataSource.CACHE_ERROR;

        return readCachedResponse(task);
    }

    /**
     * Same read as readCacheBody, but taken under the per-key lock for callers not already holding
     * it.
     */
    private static String readCachedResponse(final Request task) throws ApiException {
        acquireLock(task);
        task.lock.lock();

        try {
            return readCacheBody(task);
        } finally {
            task.lock.unlock();
        }
    }

    /**
     * The file holds a ResponseMeta header and then the body. The header is parsed when no
     * metadata is loaded yet, or skipped when it is.
     */
    private static String readCacheBody(final Request task) throws ApiException {
        if (!task.file.exists()) {
            throw new ApiException("Cannot found cache file.");
        }

        BufferedInputStream input = null;

        try {
            input = new BufferedInputStream(new FileInputStream(task.file));

            if (task.responseMeta == null) {
                task.responseMeta = ResponseMeta.readFrom(input);
            } else {
                ResponseMeta.skipHeader(input);
            }

            String charset = task.responseMeta.charset;
            if (charset == null) {
                charset = task.charset;
            }

            // The stored content length sizes the buffer, and the stored charset is preferred over
            // the task's.
            return readStream(input, charset, task.responseMeta.contentLength);
        } catch (IOException e) {
            throw new ApiException(e);
        } catch (SecurityException e) {
            throw new ApiException(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Replaces the cache file with the metadata header followed by the entity body, or the header
     * alone when the entity is null, then registers the file with the cache store under the task's
     * key.
     */
    private static void writeCache(final Request task, final HttpEntity entity) throws ApiException {
        // The old file is removed first, so a failure below leaves no file rather than stale
        // content.
        deleteFile(task.file);

        InputStream input = null;

        try {
            if (entity != null) {
                try {
                    input = entity.getContent();
                } catch (IllegalStateException e) {
                    throw new ApiException(e);
                } catch (IOException e) {
                    throw new ApiException(e);
                }
            }

            BufferedOutputStream output = null;
            boolean written = false;

            try {
                output = new BufferedOutputStream(new FileOutputStream(task.file));

                // The header is written first because readCacheBody and readCacheFile expect it at
                // the start of the file.
                task.responseMeta.writeTo(output);

                if (input != null) {
                    IOUtils.copy(input, output);
                }

                written = true;
            } catch (IOException e) {
                throw new ApiException(e);
            } finally {
                IOUtils.closeQuietly(output);

                // a partly written cache file is removed
                if (!written) {
                    deleteFile(task.file);
                }
            }
        } finally {
            IOUtils.closeQuietly(input);
        }

        // Runs only after a complete write, because any failure above throws before reaching it.
        task.cacheStore.put(task.cacheKey, task.file);
    }

    /**
     * Decodes the whole stream into one String, skipping a byte order mark through BomReader. A
     * null stream or an empty body gives null.
     */
    private static String readStream(final InputStream input, final String charset, final long contentLength) throws IOException {
        if (input != null) {
            // Unknown or zero lengths start the buffer at 4096 chars; for example a gzip body
            // reports -1 and so gets 4096, while a 500-byte plain body gets 500.
            final int capacity = (contentLength > 0) ? (int) contentLength : 4096;
            final String actualEncoding = (charset == null) ? "ISO-8859-1" : charset;

            BomReader reader = null;

            try {
                reader = new BomReader(input, actualEncoding);

                final CharArrayBuffer array = new CharArrayBuffer(capacity);
                final char[] buffer = new char[1024];

                for (;;) {
                    final int count = reader.read(buffer);

                    if (count == -1) {
                        break;
                    }

                    array.append(buffer, 0, count);
                }

                if (array.length() > 0) {
                    return array.toString();
                }
            } finally {
                IOUtils.closeQuietly(reader);
            }
        }

        return null;
    }

    /**
     * Opens and closes the response body without reading it, ignoring any failure, so the stream
     * is not left open.
     */
    private static void consumeEntity(final HttpEntity entity) {
        if (entity != null) {
            InputStream input = null;

            try {
                input = entity.getContent();
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            } finally {
                IOUtils.closeQuietly(input);
            }
        }
    }

    /**
     * Missing files and security failures are both ignored.
     */
    private static void deleteFile(final File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Keeps the last Last-Modified and Etag values so a later request can be sent conditionally;
     * everything else in the metadata is left for the caller to set.
     */
    private static ResponseMeta parseCacheHeaders(final HttpResponse response) {
        final ResponseMeta meta = new ResponseMeta();

        Header header;

        header = response.getLastHeader("Last-Modified");
        if (header != null) {
            meta.lastModified = header.getValue();
        }

        header = response.getLastHeader("Etag");
        if (header != null) {
            meta.etag = header.getValue();
        }

        return meta;
    }

    /**
     * Merges the task's params with the decoded pairs from the URI's raw query, task params first.
     * For example "a=1&b=x%20y&c" adds a=1, b="x y" and c with a null value.
     */
    private static List<NameValuePair> buildParams(final Request t) {
        List<NameValuePair> params = emptyParams;

        if (t.params != null) {
            params = new ArrayList<NameValuePair>();
            params.addAll(t.params);
        }

        final String query = t.uri.getRawQuery();

        if (!TextUtils.isEmpty(query)) {
            final StringTokenizer queryTokenizer = new StringTokenizer(query, "&");

            while (queryTokenizer.hasMoreTokens()) {
                final String pair = queryTokenizer.nextToken();
                final StringTokenizer pairTokenizer = new StringTokenizer(pair, "=");

                // StringTokenizer skips empty tokens, so "a==1" still counts as two tokens, while
                // a pair such as "a=1=2" has three and is dropped.
                final int count = pairTokenizer.countTokens();

                if ((count <= 0) || (count > 2)) {
                    continue;
                }

                final String name = pairTokenizer.nextToken();

                if (TextUtils.isEmpty(name)) {
                    continue;
                }

                String value = null;

                final String decodeName = URLDecoder.decode(name);

                if (count == 2) {
                    value = pairTokenizer.nextToken();

                    if (!TextUtils.isEmpty(decodeName)) {
                        value = URLDecoder.decode(value);
                    }
                }

                // Swapping in a new list here is what keeps the shared emptyParams unmodified.
                if (params == emptyParams) {
                    params = new ArrayList<NameValuePair>();
                }

                params.add(new BasicNameValuePair(decodeName, value));
            }
        }

        return params;
    }

    private static URI normalizeUri(final URI uri) throws IllegalArgumentException {
        final StringBuilder builder = new StringBuilder(32);

        final String scheme = uri.getScheme();
        if (scheme != null) {
            builder.append(scheme);
            builder.append(':');
        }

        // An opaque URI keeps its whole scheme-specific part, query text included, since it has no
        // separate query.
        if (uri.isOpaque()) {
            builder.append(uri.getRawSchemeSpecificPart());
        } else {
            final String authority = uri.getRawAuthority();

            if (authority != null) {
                builder.append("//").append(authority);
            }

            final String path = uri.getRawPath();

            if (path != null) {
                builder.append(path);
            }
        }

        final String fragment = uri.getRawFragment();
        if (fragment != null) {
            builder.append('#');
            builder.append(fragment);
        }

        return URI.create(builder.toString());
    }

    /**
     * Records whether DefaultHttpClient has created its default cookie store, so init knows
     * whether there are cookies to copy into the persistent store.
     */
    private static final class ConfiguredHttpClient extends DefaultHttpClient {
        private volatile boolean cookieStoreCreated;

        public ConfiguredHttpClient(final ClientConnectionManager conman, final HttpParams params) {
            super(conman, params);
        }

        @Override
        protected CookieStore createCookieStore() {
            final CookieStore store = super.createCookieStore();
            cookieStoreCreated = (store != null);
            return store;
        }

        boolean isCookieStoreSet() {
            return cookieStoreCreated;
        }
    }

    // Validates server certificates with the platform's default trust managers.
    public static final class TrustAllSocketFactory extends SSLSocketFactory {
        private SSLContext sslContext;

        /**
         * The key store goes to the superclass, but the sockets this class creates come from its
         * own TLS context, built with the platform's default trust managers.
         */
        public TrustAllSocketFactory(final KeyStore truststore)

            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)

            throws IOException, UnknownHostException {
            // Layers TLS over an existing socket, then runs the factory's hostname verifier
            // against the host; verification is done by that verifier.
            final SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        /**
         * Returns an unconnected socket; the connection manager connects it later.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Runs for every request sent by the shared client and does nothing while the logger is
     * disabled.
     */
    private static final class UriLoggingInterceptor implements HttpRequestInterceptor {

        @Override
        public void process(final HttpRequest request, final HttpContext context)

            throws HttpException, IOException {
            if (WNBaseLogger.isEnabled()) {
                final String uri = extractUri(request);

                if (uri != null) {
                    WNBaseLogger.logHeaders(uri, request.getAllHeaders());
                }
            }
        }

        /**
         * Unwraps nested RequestWrapper instances to the request built in sendRequest, whose URI
         * is returned; anything else gives null.
         */
        private static String extractUri(final HttpRequest request) {
            HttpRequest current = request;

            while (current instanceof RequestWrapper) {
                final HttpRequest original = ((RequestWrapper) current).getOriginal();

                current = original;
            }

            if (current instanceof HttpUriRequest) {
                return (((HttpUriRequest) current).getURI().toString());
            } else {
                return null;
            }
        }
    }

    /**
     * Presents a gzip response as plain content by decompressing on read.
     */
    public static class GzipResponseEntity extends HttpEntityWrapper {

        public GzipResponseEntity(final HttpEntity entity) {
            super(entity);
        }

        /**
         * Each call wraps a fresh stream from the underlying entity, so the body is read once per
         * call.
         */
        @Override
        public InputStream getContent() throws IOException {
            InputStream content = wrappedEntity.getContent();
            return new GZIPInputStream(content);
        }

        /**
         * Returns -1 because the decompressed size is unknown; fetch stores it as the content
         * length, and readStream then starts from its default capacity.
         */
        @Override
        public long getContentLength() {
            return -1;
        }
    }
}
