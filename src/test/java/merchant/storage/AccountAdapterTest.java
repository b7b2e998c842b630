/*
 * Saves an account with id, token, phone number and user name through the AccountAdapter
 * singleton, marks id 42 as current and checks that all four fields read back. Clearing the
 * current flag then makes getCurrentAccount return null.
 */
package merchant.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import merchant.account.AccountInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account that signs in is kept on the device and read back as the current one. */
@RunWith(RobolectricTestRunner.class)
public class AccountAdapterTest {

    @Test
    public void keepsTheCurrentAccountAndForgetsItWhenCleared() {
        AccountInfo account = new AccountInfo();
        account.setAccountId("42");
        account.setToken("token-42");
        account.setPhone_number("13800000042");
        account.setUserName("小王");

        AccountAdapter.getInstance().saveAccount(account);
        // The current account is selected by id, so this value must match the id of the saved
        // account.
        AccountAdapter.getInstance().setCurrentAccount("42");
        AccountInfo stored = AccountAdapter.getInstance().getCurrentAccount();

        assertEquals("42", stored.getAccountId());
        assertEquals("token-42", stored.getToken());
        assertEquals("13800000042", stored.getPhone_number());
        assertEquals("小王", stored.getUserName());

        AccountAdapter.getInstance().clearCurrentFlag();
        assertNull(AccountAdapter.getInstance().getCurrentAccount());
    }
}
