/*
 * Per-account flags; a new instance starts marked as first use, which is the value 0.
 */
package merchant.session;

import java.io.Serializable;

public class UserProperties implements Serializable {
	public int isFirstUseApps = UserPropertyStore.PROPERTY_VALUE_FIRSTUSE;
}
