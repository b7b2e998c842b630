/*
 * Runs a loader whose load step throws, and checks which LoadError reaches onFailure. A network
 * failure must map to CONNECTION_ERROR and an API failure to DATA_NOT_FOUND. The load runs off the
 * main thread and its result is delivered through the main looper, so the test idles that looper
 * while it waits.
 */
package merchant.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import merchant.exception.ApiException;
import merchant.exception.NetworkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A loader made with its screen's controller loads in the background and tells how a load failed. */
@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

    /**
     * Returns null if no failure is reported within the wait.
     */
    private static LoadError failureOf(final Exception thrown) throws Exception {
        // A one-element array lets the anonymous subclass write the result back, since it can
        // capture only final locals.
        final LoadError[] reported = new LoadError[1];
        AsyncLoader<String> loader = new AsyncLoader<String>(new TaskController()) {
            @Override
            protected boolean shouldStart(boolean force) {
                return true;
            }

            @Override
            protected String load() throws NetworkException, ApiException {
                // Anything that is not a NetworkException is cast to ApiException, so other
                // exception types fail with ClassCastException.
                if (thrown instanceof NetworkException) {
                    throw (NetworkException) thrown;
                }
                throw (ApiException) thrown;
            }

            @Override
            protected void onSuccess(String result, boolean force) {
            }

            @Override
            protected void onFailure(LoadError error, boolean force) {
                reported[0] = error;
            }
        };
        loader.execute(false);
        // Polls up to 500 times at 10 ms each, about five seconds in all, idling the main looper
        // so posted callbacks run. It stops at the first report.
        for (int i = 0; i < 500 && reported[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reported[0];
    }

    @Test
    public void aNetworkFailureIsAConnectionErrorAndAnApiFailureFindsNoData() throws Exception {
        assertEquals(LoadError.CONNECTION_ERROR, failureOf(new NetworkException("offline")));
        assertEquals(LoadError.DATA_NOT_FOUND, failureOf(new ApiException("HTTP 404")));
    }
}
