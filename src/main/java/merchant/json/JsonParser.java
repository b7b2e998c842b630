package merchant.json;

import org.json.JSONObject;

import merchant.annotation.JsonAutoFill;
import merchant.api.error.AppCheckedException;
import merchant.api.error.AppException;

/**
 * Fills a response object from the service's JSON reply: a ParsableResponse reads the text
 * itself, any other object is filled field by field through JsonAutoFill's field mapping.
 */
public class JsonParser {

    /** What every service reply tells: whether it succeeded, and the error text when not. */
    public interface ApiResponse {
        public boolean isSuccess();
        public String getErrorMsg();
    }

    /** A reply that parses its own JSON text. */
    public interface ParsableResponse extends ApiResponse {
        public void parse(String content) throws AppException, AppCheckedException;
    }

    public static void parse(String json, Object target) throws Exception {
        if (target instanceof ParsableResponse) {
            ((ParsableResponse) target).parse(json);
        } else {
            JsonAutoFill.fillFromJson(target, new JSONObject(json));
        }
    }
}
