/*
 * The stand-in service's endpoints for payments, wallet, deposit and withdrawal: the wallet
 * of each account (coins and cash, with their bills), the bank list, withdrawals checked against
 * the account's password, deposit orders and pay orders for WeChat/Alipay, paying a trade with
 * coins, and the payment providers' notifications, which alone mark an order paid.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayEndpoints {

    /** An account's wallet: coin (weibi) and cash balances and their bills, newest first. */
    public static class Wallet {
        public BigDecimal gold = BigDecimal.ZERO;
        public BigDecimal cash = BigDecimal.ZERO;
        public final List<JSONObject> goldBills = Collections.synchronizedList(new ArrayList<JSONObject>());
        public final List<JSONObject> cashBills = Collections.synchronizedList(new ArrayList<JSONObject>());
    }

    /** A trade to be paid (made by the shop areas), or a deposit/pay order made here. */
    public static class Order {
        public String tradeNo;
        public Store.Account account;
        public BigDecimal gold = BigDecimal.ZERO;
        public BigDecimal cash = BigDecimal.ZERO;
        public String kind;
        public List<String> tradeNos = new ArrayList<String>();
        public boolean paid;
        /** A paid trade that the shop has collected (NotificationEndpoints' seckill/collect). */
        public boolean collected;
    }

    static final double COMMISSION_RATE = 0.01;
    static final String[][] BANKS = {{"中国工商银行", "ICBC"}, {"中国建设银行", "CCB"}, {"中国银行", "BOC"}, {"招商银行", "CMB"}};

    private static final Map<Store.Account, Wallet> WALLETS = Collections.synchronizedMap(new WeakHashMap<Store.Account, Wallet>());
    /** Trades and orders by number; numbers are unique across stand-ins. */
    public static final Map<String, Order> ORDERS = new ConcurrentHashMap<String, Order>();
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 100000) * 1000);

    public static Wallet wallet(Store.Account account) {
        synchronized (WALLETS) {
            Wallet w = WALLETS.get(account);
            if (w == null) {
                w = new Wallet();
                WALLETS.put(account, w);
            }
            return w;
        }
    }

    /** A trade of the account, to be paid with coins (gold) or money (cash). */
    public static Order trade(Store.Account account, String gold, String cash) {
        Order o = newOrder("T", account, "trade");
        o.gold = new BigDecimal(gold);
        o.cash = new BigDecimal(cash);
        return o;
    }

    /** Whether a paid pay order (WeChat or Alipay) paid the trade, rather than coins. */
    static boolean paidInCash(String tradeNo) {
        for (Order o : ORDERS.values()) {
            if (o.paid && o.tradeNos.contains(tradeNo)) {
                return true;
            }
        }
        return false;
    }

    /** A coin or cash bill row in the keys of the app's BillingEntry. */
    public static JSONObject bill(String tradeNo, String type, String amount, String desc, String method) throws Exception {
        return new JSONObject().put("trade_no", tradeNo).put("trade_type", type).put("trade_amount", amount)
                .put("trade_desc", desc).put("payment_method", method).put("trade_time", System.currentTimeMillis() / 1000);
    }

    static Order newOrder(String prefix, Store.Account account, String kind) {
        Order o = new Order();
        o.tradeNo = prefix + NEXT.incrementAndGet();
        o.account = account;
        o.kind = kind;
        ORDERS.put(o.tradeNo, o);
        return o;
    }

    static String page(List<JSONObject> bills, String balance, ServiceStandIn.Call call) throws Exception {
        int from = parseInt(call.param("max_id"), 0);
        int count = parseInt(call.param("count"), 20);
        JSONArray rows = new JSONArray();
        synchronized (bills) {
            for (int i = from; i < bills.size() && i < from + count; i++) {
                rows.put(bills.get(i));
            }
        }
        return ServiceStandIn.success().put("account_balance_total", balance)
                .put("account_freeze_balance_total", "0").put("trade_billings", rows).toString();
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    static BigDecimal amount(String s) {
        try {
            return new BigDecimal(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** The withdrawal fee as the app shows it: 1% (up from the minimum), else a flat fee. */
    static BigDecimal fee(BigDecimal amount, boolean rmb) {
        if (rmb) {
            return amount.compareTo(new BigDecimal(100)) >= 0
                    ? amount.multiply(BigDecimal.valueOf(COMMISSION_RATE)).setScale(2, BigDecimal.ROUND_HALF_UP) : BigDecimal.ONE;
        }
        return amount.compareTo(new BigDecimal(1000)) >= 0
                ? amount.multiply(BigDecimal.valueOf(COMMISSION_RATE)).setScale(1, BigDecimal.ROUND_UP) : BigDecimal.TEN;
    }

    /** The trade numbers of a pay request: the trade_no form field, or a JSON array body (batch). */
    static List<String> tradeNos(ServiceStandIn.Call call) throws Exception {
        List<String> nos = new ArrayList<String>();
        if (call.param("trade_no") != null) {
            nos.add(call.param("trade_no"));
        } else if (call.body != null && call.body.trim().startsWith("[")) {
            JSONArray array = new JSONArray(call.body);
            for (int i = 0; i < array.length(); i++) {
                nos.add(array.getString(i));
            }
        }
        return nos;
    }

    static void register(final ServiceStandIn s) {
        s.handle("apiv1/account/querymybalance", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Wallet w = wallet(account);
            return ServiceStandIn.success().put("account_gold_total", w.gold.toPlainString())
                    .put("account_balance_total", w.cash.toPlainString()).put("commission_charge_rate", COMMISSION_RATE).toString();
        });

        s.handle("apiv1/account/querymyaccount", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Wallet w = wallet(account);
            return ServiceStandIn.success().put("account_gold_total", w.gold.toPlainString())
                    .put("account_balance_total", w.cash.toPlainString()).put("account_help_total", "0")
                    .put("account_order_total", "0").toString();
        });

        s.handle("apiv1/account/querymytradev2", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Wallet w = wallet(account);
            return page(w.goldBills, w.gold.toPlainString(), call);
        });

        s.handle("apiv1/account/querymytradeforcashv2", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Wallet w = wallet(account);
            return page(w.cashBills, w.cash.toPlainString(), call);
        });

        s.handle("apiv1/cash/bank", call -> {
            JSONArray banks = new JSONArray();
            for (String[] bank : BANKS) {
                banks.put(new JSONObject().put("name", bank[0]).put("code", bank[1]));
            }
            return ServiceStandIn.success().put("banks", banks).toString();
        });

        // Withdrawal: the cash password is the account's password digest; amount plus fee must be held.
        s.handle("apiv1/cash/create", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            if (account.password == null || !account.password.equals(call.param("check_password"))) {
                return ServiceStandIn.fail("提现密码错误");
            }
            boolean rmb = "2".equals(call.param("business_type"));
            BigDecimal amount = amount(call.param(rmb ? "rmb_amount" : "gold_amount"));
            if (amount == null || amount.signum() <= 0) {
                return ServiceStandIn.fail("提现金额错误");
            }
            String[] card = {"card_user", "card_number", "card_bank"};
            for (String name : card) {
                String value = call.param(name);
                if (value == null || value.isEmpty() || value.equals("null")) {
                    return ServiceStandIn.fail("银行卡信息不完整");
                }
            }
            Wallet w = wallet(account);
            BigDecimal total = amount.add(fee(amount, rmb));
            synchronized (w) {
                if ((rmb ? w.cash : w.gold).compareTo(total) < 0) {
                    return ServiceStandIn.fail("余额不足,无法提现");
                }
                String id = "C" + NEXT.incrementAndGet();
                if (rmb) {
                    w.cash = w.cash.subtract(total);
                    w.cashBills.add(0, bill(id, "cash", "-" + total.toPlainString(), "提现到" + call.param("card_bank"), "bank"));
                } else {
                    w.gold = w.gold.subtract(total);
                    w.goldBills.add(0, bill(id, "cash", "-" + total.toPlainString(), "提现到" + call.param("card_bank"), "微币"));
                }
                return ServiceStandIn.success().put("cash_id", id).toString();
            }
        });

        // Deposit orders: coins (product_amount) bought for a tenth of their number in yuan.
        ServiceStandIn.Endpoint deposit = call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            BigDecimal coins = amount(call.param("product_amount"));
            if (coins == null || coins.signum() <= 0) {
                return ServiceStandIn.fail("充值金额错误");
            }
            Order o = newOrder("D", account, "deposit");
            o.gold = coins;
            o.cash = coins.divide(BigDecimal.TEN);
            // The prepay_id is built locally from the order number, whereas WeChat Pay issues
            // prepay_id itself from its unified-order call.
            return ServiceStandIn.success().put("out_trade_no", o.tradeNo).put("prepay_id", "wx" + o.tradeNo).toString();
        };
        s.handle("apiv1/pay/wxpay", deposit);
        s.handle("apiv1/pay/alipay", deposit);

        // Pay orders for one trade or a batch of trades of the signed-in account.
        ServiceStandIn.Endpoint payOrder = call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            List<String> nos = tradeNos(call);
            if (nos.isEmpty()) {
                return ServiceStandIn.fail("订单不存在");
            }
            Order o = newOrder("P", account, "pay");
            for (String no : nos) {
                Order trade = ORDERS.get(no);
                if (trade == null || trade.account != account || !"trade".equals(trade.kind)) {
                    return ServiceStandIn.fail("订单不存在");
                }
                if (trade.paid) {
                    return ServiceStandIn.fail("订单已支付");
                }
                o.cash = o.cash.add(trade.cash);
                o.tradeNos.add(no);
            }
            return ServiceStandIn.success().put("out_trade_no", o.tradeNo).put("prepay_id", "wx" + o.tradeNo).toString();
        };
        s.handle("apiv1/pay/wxpayforcash", payOrder);
        s.handle("apiv1/pay/alipayforcash", payOrder);

        // Paying one trade with coins: short coins answer insufficient_balance with the shortage.
        s.handle("apiv1/seckill/payment", call -> {
            Store.Account account = call.account();
            if (account == null) {
                return ServiceStandIn.fail(AccountEndpoints.NOT_SIGNED_IN);
            }
            Order trade = ORDERS.get(String.valueOf(call.param("trade_no")));
            if (trade == null || trade.account != account || !"trade".equals(trade.kind)) {
                return ServiceStandIn.fail("订单不存在");
            }
            if (trade.paid) {
                return ServiceStandIn.fail("订单已支付");
            }
            Wallet w = wallet(account);
            synchronized (w) {
                if (w.gold.compareTo(trade.gold) < 0) {
                    int shortage = trade.gold.subtract(w.gold).setScale(0, BigDecimal.ROUND_UP).intValue();
                    return new JSONObject(ServiceStandIn.failWith("insufficient_balance", "账户余额不足"))
                            .put("shortage_amount", shortage).toString();
                }
                w.gold = w.gold.subtract(trade.gold);
                trade.paid = true;
                w.goldBills.add(0, bill(trade.tradeNo, "payment", "-" + trade.gold.toPlainString(), "订单付款", "微币"));
            }
            return ServiceStandIn.success().toString();
        });

        // The payment providers' notifications (Alipay's notify_url, WeChat's notify): only a
        // successful trade status marks the order paid and credits a deposit.
        ServiceStandIn.Endpoint notify = call -> {
            // Notifications are read from plain request parameters with no signature check, while
            // Alipay and WeChat Pay sign the notifications they send; the status fields match
            // theirs, trade_status TRADE_SUCCESS for Alipay and result_code SUCCESS for WeChat
            // Pay.
            Order o = ORDERS.get(String.valueOf(call.param("out_trade_no")));
            if (o == null || "trade".equals(o.kind)) {
                return ServiceStandIn.fail("订单不存在");
            }
            String status = call.param("trade_status") != null ? call.param("trade_status") : call.param("result_code");
            if (!"TRADE_SUCCESS".equals(status) && !"SUCCESS".equals(status)) {
                return ServiceStandIn.fail("未支付");
            }
            synchronized (o) {
                if (!o.paid) {
                    o.paid = true;
                    Wallet w = wallet(o.account);
                    synchronized (w) {
                        if ("deposit".equals(o.kind)) {
                            w.gold = w.gold.add(o.gold);
                            // A top-up's bill is the app's "charge": the yuan paid, by the provider that notified.
                            w.goldBills.add(0, bill(o.tradeNo, "charge", "+" + o.cash.toPlainString(), "充值",
                                    call.param("trade_status") != null ? "支付宝" : "微信支付"));
                        }
                        for (String no : o.tradeNos) {
                            ORDERS.get(no).paid = true;
                        }
                    }
                }
            }
            return ServiceStandIn.success().toString();
        };
        s.handle("apiv1/pay/alipaynotify", notify);
        s.handle("apiv1/pay/alipaynotifyforcash", notify);
        s.handle("apiv1/pay/wxpaynotify", notify);
    }
}
