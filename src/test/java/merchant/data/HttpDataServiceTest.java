/*
 * Runs a local JDK HttpServer whose handler compresses the JSON body with the encoding named in
 * the request's Accept-Encoding header, and checks that HttpDataService.execute returns the
 * original text. Deflate is checked before gzip, so it wins when both are offered. When neither is
 * offered, the body goes out as plain bytes with no Content-Encoding header.
 */
package merchant.data;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A reply is read whichever of the encodings that the request offers the server picks. */
@RunWith(RobolectricTestRunner.class)
public class HttpDataServiceTest {

    @Test
    public void aReplyInAnOfferedEncodingIsRead() throws Exception {
        final String json = "{\"code\":\"success\"}";
        // Port 0 lets the system pick a free loopback port; the request below reads the real port
        // back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // String.valueOf turns a missing header into the text null, so contains never sees a
            // null reference and the plain branch is taken.
            String offered = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            OutputStream encoder = body;
            if (offered.contains("deflate")) {
                exchange.getResponseHeaders().add("Content-Encoding", "deflate");
                encoder = new DeflaterOutputStream(body);
            } else if (offered.contains("gzip")) {
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                encoder = new GZIPOutputStream(body);
            }
            encoder.write(json.getBytes("UTF-8"));
            // Closing the encoder writes out the end of the compressed stream, so body.size must
            // be read only after this call for the length to be complete.
            encoder.close();
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            Request request = Request.fromUrlWithParamsAndPolicy("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                    null, Request.CachePolicy.READ_NETWORK_ONLY);
            assertEquals(json, HttpDataService.execute(request));
        } finally {
            // stop(0) shuts the server down without a delay, and it runs even when the assertion
            // fails.
            server.stop(0);
        }
    }
}
