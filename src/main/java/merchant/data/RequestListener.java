/*
 * Callbacks for a Request's lifecycle: start, failure, success, cache hit and finish.
 */
package merchant.data;

public interface RequestListener {

	public void onStart(Request request);

	public void onFailure(Request request, String error);

	public void onSuccess(Request request);

	public void onCacheHit(Request request);

	public void onFinish(Request request);

}
