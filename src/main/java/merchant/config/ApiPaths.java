/*
 * Holds the relative endpoint paths that requests are built from, grouped as entity search,
 * spot-product, ads and pages calls. Every field is public static and not final, so any code can
 * reassign one at runtime.
 */
package merchant.config;

public class ApiPaths {

	public static String popularitySearchPath = "apiv1/entity/popularitysearch";
	public static String popularitySearchV2Path = "apiv1/entity/popularitysearchv2";
	public static String popularitySearchV3Path = "apiv1/entity/popularitysearchv3";
	/**
	 * Unlike the other paths, this one carries a query template, and each angle-bracket
	 * placeholder names one query parameter.
	 */
	public static String searchPath = "apiv1/entity/search?lng=<lng>&lat=<lat>&distance=<distance>&max_id=<max_id>&count=<count>";
	public static String categoryPath = "apiv1/entity/category";
	public static String searchAllPath = "apiv1/entity/searchall";
	public static String searchAllV2Path = "apiv1/entity/searchallv2";
	public static String searchAllV3Path = "apiv1/entity/searchallv3";
	public static String homepagePath = "apiv1/entity/homepage";
	public static String scanQrCodePath = "apiv1/spotproduct/scanqrcode";
	public static String claimPath = "apiv1/spotproduct/claim";
	public static String publicWelfareListPath = "apiv1/spotproduct/querypublicwelfarelist";
	public static String publicWelfarePath = "apiv1/spotproduct/querypublicwelfare";

	// ads
	public static String adsQueryPath = "apiv1/ads/query";

	// pages
	public static String pagesQueryPath = "apiv1/pages/query";
}
