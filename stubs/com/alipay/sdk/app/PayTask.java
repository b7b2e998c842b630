/* Stand-in for the Alipay SDK (not served by any registry). There is no Alipay app: pay answers
 * resultStatus 6001 (cancelled, not paid) and checkAccountIfExist answers false, unless a test
 * chose other answers. Call both off the main thread, as with the real SDK. */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "resultStatus={6001};memo={cancelled};result={}";
    private static String payAnswer = CANCELLED;
    private static boolean accountAnswer = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays the signed order and returns the result string "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo) {
        synchronized (PayTask.class) {
            return payAnswer;
        }
    }

    /** Whether an Alipay account is signed in on the device. */
    public boolean checkAccountIfExist() {
        synchronized (PayTask.class) {
            return accountAnswer;
        }
    }

    /** For tests only: the answers of pay and checkAccountIfExist; a null pay answer restores the cancelled one. */
    public static synchronized void setAnswersForTests(String payResult, boolean accountExists) {
        payAnswer = payResult != null ? payResult : CANCELLED;
        accountAnswer = accountExists;
    }
}
