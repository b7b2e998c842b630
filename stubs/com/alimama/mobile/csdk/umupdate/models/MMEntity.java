/* Stand-in for the Alimama/Umeng promotion SDK (not served by any registry): the promotion
 * request an event is reported for; it can be cloned. */
package com.alimama.mobile.csdk.umupdate.models;

public class MMEntity implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
