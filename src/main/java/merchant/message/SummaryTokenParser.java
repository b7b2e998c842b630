/*
 * Splits a summary on single spaces and classifies each non-empty piece with whole-token regular
 * expressions, leaving unmatched pieces as plain strings. Returns an empty list, never null, for
 * null or empty input.
 */
package merchant.message;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SummaryTokenParser {
    public static ArrayList<SummaryToken> parseSummaryTokens(String summary) {
        ArrayList<SummaryToken> summaryTokenArrayList = new ArrayList<SummaryToken>();

        if (!TextUtils.isEmpty(summary)) {
            String[] tokens = summary.split(" ");
            for (int i=0; i< tokens.length; i++) {
                // Consecutive spaces produce empty pieces, which are skipped.
                if (!TextUtils.isEmpty(tokens[i])) {
                    SummaryToken summaryToken = new SummaryToken();
                    summaryToken.mValue = tokens[i];
                    summaryToken.mSummaryTokenContentType = SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_STRING;
                    summaryTokenArrayList.add(summaryToken);

                    // Order matters: pure numbers like "20" fit both the price and discount
                    // patterns, so testing price before discount makes them prices.
                    if (isOldPrice(summaryToken.mValue)) {
                        summaryToken.mSummaryTokenContentType = SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_OLD_PRICE;
                    } else if (isOffPrice(summaryToken.mValue)) {
                        summaryToken.mSummaryTokenContentType = SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_OFF_PRICE;
                    } else if (isPrice(summaryToken.mValue)) {
                        summaryToken.mSummaryTokenContentType = SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_PRICE;
                    } else if (isDiscount(summaryToken.mValue)) {
                        summaryToken.mSummaryTokenContentType = SummaryToken.SummaryTokenContentType.SUMMARY_TOKEN_CONTENT_TYPE_DISCOUNT;
                    }
                }
            }
        }

        return summaryTokenArrayList;
    }

    private static boolean isPrice(String token) {
        // Inside the brackets, the parentheses, 现 and 价 are single allowed characters, so "80元"
        // and "现价80" match but "原价80" does not.
        Pattern p = Pattern.compile("^[\\d\\.元$¥(现价)]+$");
        Matcher match = p.matcher(token);

        if (match.find()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isOldPrice(String token) {
        Pattern p = Pattern.compile("^[\\d\\.元$¥]*原价[\\d\\.元$¥]*$");
        Matcher match = p.matcher(token);

        if (match.find()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isOffPrice(String token) {
        Pattern p = Pattern.compile("^[\\d\\.元$¥]*减[\\d\\.元$¥]*$");
        Matcher match = p.matcher(token);

        if (match.find()) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isDiscount(String token) {
        // Also a character set: digits, '.', 折, '%', space, O, F, o, f, '|' and parentheses. Since
        // tokens contain no spaces, "20% OFF" arrives as "20%" and "OFF", and each is a discount.
        Pattern p = Pattern.compile("^[\\d\\.折((% OFF)|(% off))]+$");
        Matcher match = p.matcher(token);

        if (match.find()) {
            return true;
        } else {
            return false;
        }
    }
}
