/*
 * Read-only record of one billing row. Every field is private with a getter only, so values arrive
 * by field-level filling such as deserialization. trade_time is a long, while amounts and types
 * stay strings for the caller to format.
 */
package merchant.billing;

import java.io.Serializable;

/** One row of the account's billing history (AccountBillingResponse.trade_billings). */
public class BillingEntry implements Serializable {
    private String trade_no;
    private String trade_type;
    private long trade_time;
    private String trade_amount;
    private String trade_desc;
    private String payment_method;
    private String user_name;

    public String getTrade_no() { return trade_no; }
    public String getTrade_type() { return trade_type; }
    public long getTrade_time() { return trade_time; }
    public String getTrade_amount() { return trade_amount; }
    public String getTrade_desc() { return trade_desc; }
    public String getPayment_method() { return payment_method; }
    public String getUser_name() { return user_name; }
}
