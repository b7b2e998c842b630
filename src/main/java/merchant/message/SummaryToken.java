/*
 * Pairs one space-separated piece of a message summary with the category SummaryTokenParser gives
 * it; Message2 scans these for the first price or discount.
 */
package merchant.message;

import java.io.Serializable;

public class SummaryToken implements Serializable {
    public enum SummaryTokenContentType {
        SUMMARY_TOKEN_CONTENT_TYPE_STRING,          //标准的字符串
        SUMMARY_TOKEN_CONTENT_TYPE_PRICE,           //价格
        SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT,        //折扣
        SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE,       //原价
        SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE,       //减价优惠
    }

    public SummaryTokenContentType mSummaryTokenContentType;
    public String mValue;

}
