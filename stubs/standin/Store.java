/*
 * The stand-in service's data, kept in memory for as long as the stand-in runs: accounts with
 * their sessions, the shops (entities) they own, and the SMS codes that were sent.
 */
package standin;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class Store {

    /** An account: phone, password digest, session token and profile, and its shops' ids. */
    public static class Account {
        public int id;
        public String phone;
        public String password;
        public String token;
        public String userName;
        public String country;
        public String countryCode;
        public String city;
        public String avatarName;
        public final List<Integer> entityIds = new ArrayList<Integer>();
    }

    private final AtomicInteger nextAccountId = new AtomicInteger(1000);
    private final AtomicInteger nextEntityId = new AtomicInteger(5000);

    public final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
    public final Map<String, Account> byPhone = new ConcurrentHashMap<String, Account>();
    public final Map<String, Account> byToken = new ConcurrentHashMap<String, Account>();
    public final Map<Integer, JSONObject> entities = new ConcurrentHashMap<Integer, JSONObject>();
    /** The last SMS code (four digits, as the app checks) sent to each phone number. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    /** Each endpoint area's own data (by its class), made on first use. */
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<Class<?>, Object>();

    public synchronized Account createAccount(String phone) {
        Account account = new Account();
        account.id = nextAccountId.getAndIncrement();
        account.phone = phone;
        account.userName = phone;
        accounts.put(account.id, account);
        byPhone.put(phone, account);
        newToken(account);
        return account;
    }

    /** Gives the account a new session token; the old one stops working. */
    public synchronized String newToken(Account account) {
        if (account.token != null) {
            byToken.remove(account.token);
        }
        account.token = UUID.randomUUID().toString().replace("-", "");
        byToken.put(account.token, account);
        return account.token;
    }

    public synchronized int newEntityId() {
        return nextEntityId.getAndIncrement();
    }

    private JSONObject payKeys;

    /**
     * The merchant's payment keys that log-in hands out: an RSA key pair for signing Alipay
     * orders and a WeChat Pay key, made once per stand-in.
     */
    public synchronized JSONObject payKeys() throws Exception {
        if (payKeys == null) {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            java.security.KeyPair pair = generator.generateKeyPair();
            java.util.Base64.Encoder base64 = java.util.Base64.getEncoder();
            payKeys = new JSONObject()
                    .put("alipay_rsa_private", base64.encodeToString(pair.getPrivate().getEncoded()))
                    .put("alipay_rsa_public", base64.encodeToString(pair.getPublic().getEncoded()))
                    .put("wx_pay_api_key", UUID.randomUUID().toString().replace("-", ""));
        }
        return payKeys;
    }

    public String sendSmsCode(String phone) {
        String code = String.valueOf(1000 + (int) (Math.random() * 9000));
        smsCodes.put(phone, code);
        return code;
    }

    /** This stand-in's data of one endpoint area, made by make the first time it is asked for. */
    public <T> T area(Class<T> type, Supplier<T> make) {
        return type.cast(areas.computeIfAbsent(type, key -> make.get()));
    }
}
