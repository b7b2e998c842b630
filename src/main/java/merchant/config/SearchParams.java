/*
 * Holds default search settings and lookups that turn fixed label strings into the codes and
 * numbers that searches use. Each lookup is a chain of exact, case-sensitive string matches with a
 * fallback for anything else. Each one throws NullPointerException on a null argument.
 */
package merchant.config;

public class SearchParams {
	/**
	 * Latitude comes first, then longitude.
	 */
	public final static double[] defaultLatLng = { 39.945, 116.404 };

	public static String mainActivityClass = "com.wn.weneighbor.EnterMainActivity";
	public static String logoutActivityClass = "com.wn.weneighbor.Logout";

	public static boolean enabled = false;
	public static String appName = "WNWeiNeighbor";

	/**
	 * Unmatched labels fall through to "1", including empty ones; for example, "coupon" gives "2"
	 * and "foo" gives "1".
	 */
	public static String categoryToCode(String category) {
		return category.equals("cart-delivery") ? "6"
			: category.equals("cart-collect") ? "7"
			: category.equals("cart-coupon") ? "8"
			: category.equals("seckill") ? "0"
			: category.equals("coupon") ? "2"
			: category.equals("pre-product") ? "3"
			: category.equals("spot-product") ? "4"
			: category.equals("booking-service") ? "5" : "1";
	}

	/**
	 * Any label not listed yields 2000, the same value as "2公里以内"; for example, "5公里以内" gives
	 * 5000.
	 */
	public static int distanceToMeters(String strDistance) {
		return strDistance.equals("500米") ? 500
			: strDistance.equals("1公里以内") ? 1000
			: strDistance.equals("2公里以内") ? 2000
			: strDistance.equals("5公里以内") ? 5000
			: strDistance.equals("10公里以内") ? 10000
			: strDistance.equals("20公里以内") ? 20000
			: strDistance.equals("50公里以内") ? 50000 : 2000;
	}

	/**
	 * "N小时" for N from 1 to 24 yields N. Anything else, such as "0小时" or "25小时", falls back to 1.
	 */
	public static int durationToHours(String strDuration) {
		return strDuration.equals("1小时") ? 1
			: strDuration.equals("2小时") ? 2
			: strDuration.equals("3小时") ? 3
			: strDuration.equals("4小时") ? 4
			: strDuration.equals("5小时") ? 5
			: strDuration.equals("6小时") ? 6
			: strDuration.equals("7小时") ? 7
			: strDuration.equals("8小时") ? 8
			: strDuration.equals("9小时") ? 9
			: strDuration.equals("10小时") ? 10
			: strDuration.equals("11小时") ? 11
			: strDuration.equals("12小时") ? 12
			: strDuration.equals("13小时") ? 13
			: strDuration.equals("14小时") ? 14
			: strDuration.equals("15小时") ? 15
			: strDuration.equals("16小时") ? 16
			: strDuration.equals("17小时") ? 17
			: strDuration.equals("18小时") ? 18
			: strDuration.equals("19小时") ? 19
			: strDuration.equals("20小时") ? 20
			: strDuration.equals("21小时") ? 21
			: strDuration.equals("22小时") ? 22
			: strDuration.equals("23小时") ? 23
			: strDuration.equals("24小时") ? 24 : 1;
	}
}
