/*
 * Each test drives UserAccountManager.loginWithPassword through the login helper, which waits
 * until the listener holds either a result or a nonzero failure code. A stored account with a
 * digested password must log in and return its id. A wrong password must come back as an
 * unsuccessful response carrying the service's message. A service host set to an unreachable
 * address must end in failure code 500.
 */
package com.wn.wnbase.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wn.merchant.StandInSupport;
import com.wn.wnbase.util.DigestUtil;
import com.wn.wnbase.util.ServiceHosts;

import java.lang.ref.WeakReference;

import merchant.auth.LoginResponse;
import merchant.task.TaskController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** A manager's request goes through HttpUtil to the service and reaches its listener. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountManagerTest extends StandInSupport {

    /** Records what the manager reports. */
    static class Listener implements HttpDataManager.HttpCallback {
        /**
         * Holds the tag that onStart was given, which the login request reports as login.
         */
        String started;
        Boolean success;
        Object response;
        /**
         * Stays 0 until onFailure runs, and the login helper's wait treats 0 as no failure yet.
         */
        int failureCode;

        public void onResult(String tag, Boolean success, String message, Object response) {
            this.success = success;
            this.response = response;
        }

        public void onFailure(String tag, int code) {
            failureCode = code;
        }

        public void onStart(String tag) {
            started = tag;
        }
    }

    private Listener login(String phone, String password) throws Exception {
        final Listener listener = new Listener();
        new UserAccountManager(new TaskController()).loginWithPassword(phone, password,
                com.wn.merchant.StandInSupport.<HttpDataManager.HttpCallback>held(listener));
        // The wait ends on the first outcome of either kind; a wrong password still arrives
        // through onResult, so success becomes non-null even though the login failed.
        waitFor(() -> listener.success != null || listener.failureCode != 0);
        return listener;
    }

    @Test
    public void logsInWithPhoneAndPassword() throws Exception {
        Store.Account account = service.store.createAccount("13800000001");
        // The account keeps DigestUtil's digest of the password, not the plain text.
        account.password = DigestUtil.digest("secret");

        Listener listener = login("13800000001", "secret");

        assertEquals("login", listener.started);
        LoginResponse response = (LoginResponse) listener.response;
        assertTrue(response.isSuccess());
        assertEquals(String.valueOf(account.id), response.getAccountInfo().getAccountId());
    }

    @Test
    public void reportsAWrongPasswordAsTheServicesError() throws Exception {
        service.store.createAccount("13800000002").password = DigestUtil.digest("secret");

        LoginResponse response = (LoginResponse) login("13800000002", "wrong").response;

        assertFalse(response.isSuccess());
        assertEquals("密码错误", response.getError_message());
    }

    @Test
    public void reportsAnUnreachableServiceAsAFailure() throws Exception {
        // Port 1 on the loopback address is expected to refuse the connection, which the manager
        // reports as failure 500.
        System.setProperty(ServiceHosts.PROPERTY, "http://127.0.0.1:1");
        try {
            Listener listener = login("13800000003", "secret");
            assertEquals(500, listener.failureCode);
        } finally {
            // Restored in finally so that later tests reach the service even when the assertion
            // fails.
            System.setProperty(ServiceHosts.PROPERTY, service.baseUrl());
        }
    }
}
