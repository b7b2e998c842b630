/* Stand-in for the Alimama/Umeng promotion SDK (not served by any registry): one promoted app,
 * with the vendor's obfuscated field names the code reads. */
package com.alimama.mobile.csdk.umupdate.models;

public class Promoter {
    /** Action type: 0 or 1 download, 2 to 4 open the url. */
    public int h;
    /** Url to open in a browser. */
    public String q;
    /** Market url; when set it is used instead of the package's market page. */
    public String s;
    /** Package name of the promoted app. */
    public String u;
}
