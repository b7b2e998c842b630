/*
 * Sends a message on the calling thread through the base engine and returns the processed reply,
 * or null when the result code is non-zero. The input passes through d and is handed to c().a
 * together with a map whose sid entry comes from e(). On success the connection's reply is passed
 * through e and returned; otherwise a what=2 message carrying the code goes to d()'s handler.
 */
package merchant.util;

import android.content.Context;
import android.os.Message;

import com.unionpay.mobile.android.nocard.utils.UPPayEngine;

import merchant.convert.TextConverter;

import java.util.HashMap;

public final class PayEngine extends UPPayEngine implements TextConverter {

	public PayEngine(Context context) {
		super(context);
	}

	@Override
	public final String transform(String s) {
		Logger.error("uppay", "post message = " + s);
		s = d(s);
		c().a(s);
		HashMap<String, String> hashmap = new HashMap<String, String>(1);
		hashmap.put("sid", e());
		c().a(hashmap);
		s = null;
		com.unionpay.mobile.android.net.c connection = new com.unionpay.mobile.android.net.c(c());
		int resultCode = connection.a();
		String response = connection.c();
		if (resultCode != 0) {
			Message message = d().obtainMessage(2);
			message.arg1 = resultCode;
			d().sendMessage(message);
		} else {
			s = e(response);
			Logger.debug("uppay", (new StringBuilder()).append(
					"[ response msg ] ").append(s).toString());
		}
		return s;
	}
}
