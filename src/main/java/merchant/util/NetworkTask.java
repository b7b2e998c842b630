/*
 * Runs one request for a URL on a new background thread and delivers the outcome to a
 * ResponseCallback on the thread that built the task. run wraps the request in a c, puts the int
 * from a() in arg1 and the object from b() in obj, and posts a GET_COMPLETE message; handleMessage
 * passes both to the callback. The Handler is created in the constructor, so the task must be
 * built on a thread that has a Looper.
 */
package merchant.util;

import android.os.Handler;
import android.os.Message;

import com.unionpay.mobile.android.net.c;
import com.unionpay.mobile.android.net.d;

public final class NetworkTask implements android.os.Handler.Callback,
		Runnable {
	private d request = null;
	private Handler handler;
	private ResponseCallback callback = null;
	private static final int GET_COMPLETE = 0;

	public NetworkTask(String url, ResponseCallback listener) {
		handler = null;
		request = new d(0, url, null);
		handler = new Handler(this);
		callback = listener;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final boolean handleMessage(Message message) {
		switch (message.what) {
		default:
			break;
		case GET_COMPLETE:
			if (callback != null) {
				byte data[] = null;
				if (message.obj != null)
					data = (byte[]) message.obj;
				callback.onResponse(message.arg1, data);
			}
			break;
		}
		// Returning true for every message means the Handler's own handleMessage is never called.
		return true;
	}

	public final void run() {
		c connection = new c(request);
		int resultCode = connection.a();
		Message message = handler.obtainMessage();
		message.what = GET_COMPLETE;
		message.arg1 = resultCode;
		message.obj = connection.b();
		handler.sendMessage(message);
	}

	public static interface ResponseCallback {
		public abstract void onResponse(int code, byte[] data);
	}
}
