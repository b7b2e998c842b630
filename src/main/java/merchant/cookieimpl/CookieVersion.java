/*
 * Cookie filter that scores every cookie as 2, whatever its contents.
 */
package merchant.cookieimpl;

import merchant.cookie.CookieFilter;

import org.apache.http.cookie.Cookie;

public class CookieVersion implements CookieFilter {
   @Override
   public int evaluate(Cookie cookie) {
      return 2; 
   }
}
