package merchant.cookie;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A {@link CookieStore} that preserve the cookies persistent in database.
 *
 */
public class PersistentCookieStore implements CookieStore {
    /**
     * Shared immutable empty list, returned when the database yields null.
     */
    private static final List<Cookie> EMPTY_COOKIES = Collections.unmodifiableList(new ArrayList<Cookie>());

    private final CookieDatabase database;
    /**
     * volatile so a filter set on one thread is seen by inserts on other threads.
     */
    private volatile CookieFilter policy;

    public PersistentCookieStore(Context ctx) {
        // All stores share the single CookieDatabase instance.
        database = CookieDatabase.getInstance(ctx);
    }

    /**
     * Filtered, expired or failed inserts are dropped silently; the boolean result is discarded.
     */
    public void addCookie(Cookie cookie) {
        database.insertCookie(cookie, policy);
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> cookies = database.getCookies();
        return cookies == null ? EMPTY_COOKIES : cookies;
    }

    /**
     * true only if at least one row was deleted.
     */
    public boolean clearExpired(Date date) {
        return database.deleteExpired(date) > 0;
    }

    @Override
    public void clear() {
        // Removes persistent cookies as well as session cookies.
        clearCookies(true);
    }

    public void setPolicy(CookieFilter policy) {
        this.policy = policy;
    }

    /**
     * Adds a collection of cookies to this store. Although
     * {@link CookieStore#addCookie(Cookie)} method may be invoked for every
     * element in {@code cookies}, this method is more recommend for inserting
     * a collection of the cookies.
     * @param cookies a collection of {@link Cookie}
     */
    public void addCookies(Collection<Cookie> cookies) {
        database.insertCookies(cookies, policy);
    }

    /**
     * Clears cookies from this store.
     *
     * @param isPersistentIncluded {@code true} means the persistent cookies are
     * deleted as well.
     */
    public void clearCookies(boolean isPersistentIncluded) {
        database.deleteCookies(isPersistentIncluded);
    }
}
