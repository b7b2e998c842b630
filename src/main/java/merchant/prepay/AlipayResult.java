/*
 * Splits a payment result string at semicolons into key=value parts and keeps the values of
 * resultStatus, result and memo, each stripped of one pair of outer braces.
 */
package merchant.prepay;

/** Parses the result string of Alipay's PayTask.pay: "resultStatus={..};memo={..};result={..}". */
public class AlipayResult {
    private final String raw;
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResult(String raw) {
        this.raw = raw;
        // Parsing runs here, so the getters are ready once the object exists.
        parse();
    }

    /** Reads the three fields out of the raw string; a missing field stays null. */
    public void parse() {
        if (raw == null) {
            return;
        }
        for (String part : raw.split(";")) {
            int eq = part.indexOf('=');
            // A part without '=' is skipped.
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            // Braces go only when both ends have one: "result={abc}" gives "abc", but "{abc" stays
            // as it is.
            if (value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            // Unknown keys are ignored, and a repeated key keeps its last value.
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        // Null fields print as "null" inside the braces.
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
