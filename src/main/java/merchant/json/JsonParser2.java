package merchant.json;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSON reply as an org.json object. */
public class JsonParser2 {

    public static JSONObject parse(String json) throws JSONException {
        return new JSONObject(json);
    }
}
