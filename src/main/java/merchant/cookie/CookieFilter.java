package merchant.cookie;

import org.apache.http.cookie.Cookie;

/**
 * An interface to determine the cookie persistence policy.
 *
 */
public interface CookieFilter {

    /**
     * Evaluates what's the cookie's policy in the context.
     * @return 0 to skip the cookie, 2 to store it as persistent, any other
     * value to store it as a session cookie.
     */
    int evaluate(Cookie cookie);
}
