package com.wn.wnbase.activities;

import com.wn.merchant.ShopSetupLogIn;
import com.wn.wnbase.activities.order.AppCall;
import com.wn.wnbase.managers.CouponsManager;
import com.wn.wnbase.managers.TicketManager;

import merchant.response3.MyCouponListResponse;
import com.wn.wnbase.managers.VouchersManager;

import merchant.model2.Coupon;
import merchant.response4.CouponUpdateResponse;
import merchant.task.TaskController;

import standin.ServiceStandIn;

/** A shop with a voucher made through the app's own VouchersManager, and customers who buy it. */
public final class VoucherTestShop {

    private VoucherTestShop() {
    }

    /** The owner of phone gets a shop, logs in and creates a voucher of 50 pieces, 2 a person; its id. */
    public static String voucher(ServiceStandIn service, String phone) throws Exception {
        int entityId = ShopSetupLogIn.shop(service, ShopSetupLogIn.account(service, phone), "老王水果店", 101).getInt("entity_id");
        ShopSetupLogIn.logIn(phone);
        final Coupon coupon = new Coupon();
        coupon.setCoupon_entity_id(String.valueOf(entityId));
        coupon.setCoupon_name("五十元代金券");
        coupon.setCoupon_desc("全场通用");
        coupon.setCoupon_notice("周末可用");
        coupon.setCoupon_cost_price("50.00");
        coupon.setCoupon_present_price("45.00");
        coupon.setCoupon_amount(50);
        coupon.setCoupon_personal_amount(2);
        coupon.setCoupon_start_time(System.currentTimeMillis() / 1000);
        coupon.setCoupon_end_time(System.currentTimeMillis() / 1000 + 30 * 86400);
        coupon.setCoupon_images(new String[] {"/sdcard/mypics/v.jpg"});
        CouponUpdateResponse created = (CouponUpdateResponse) AppCall.run(
                l -> new VouchersManager(new TaskController()).createVouchers(coupon, l));
        return String.valueOf(created.coupon_id);
    }

    /** The customer of phone logs in and buys pieces of the voucher through the app's CouponsManager. */
    public static void buy(ServiceStandIn service, String phone, String couponId, int pieces) throws Exception {
        ShopSetupLogIn.account(service, phone);
        ShopSetupLogIn.logIn(phone);
        AppCall.run(l -> new CouponsManager(new TaskController()).purchaseVoucher(couponId, "0", "0", "" + pieces, l));
    }

    /** The signed-in customer's first ticket of a state (0 unused, 1 used), as the app's TicketManager reads it. */
    public static merchant.coupon2.Coupon ticket(int flag) throws Exception {
        MyCouponListResponse list = (MyCouponListResponse) AppCall.run(
                l -> new TicketManager(new TaskController()).queryMyTickets(flag, 0, l));
        return list.my_coupon[0];
    }
}
