/*
 * Package-private callback that hands one JSONObject result to its implementer.
 */
package merchant.callback;

import org.json.JSONObject;

interface ResultCallback {
	void onResult(JSONObject result);
}
