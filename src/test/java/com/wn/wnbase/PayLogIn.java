package com.wn.wnbase;

import com.wn.merchant.ShopSetupLogIn;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.ServiceStandIn;
import standin.Store;

/** Payment tests: a merchant with a shop signed in through the app's own log-in, and the providers' notifications. */
public final class PayLogIn {

    private PayLogIn() {
    }

    /** A merchant with a shop in the stand-in, logged in as the app does. */
    public static Store.Account merchant(ServiceStandIn service, String phone) throws Exception {
        Store.Account account = ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.shop(service, account, "老王水果店", 101);
        ShopSetupLogIn.logIn(phone);
        return account;
    }

    /** What the payment provider's server posts to the service once a payment is done; the service's answer. */
    public static String notify(ServiceStandIn service, String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(service.baseUrl() + "/" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        Scanner in = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8");
        return in.useDelimiter("\\A").next();
    }
}
