package com.galtetia.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stub server: Payment endpoints and the purchase pre-checkout / verify.
 * The plans are the app's Google Play products (AppGlobal.mSkuList). A verified purchase is kept
 * as a payment and makes the member VIP until its period ends (account field "vipExpireDate").
 */
public class PaymentApi {
    private final StubServer mServer;

    /** One VIP plan: a Google Play product. */
    public static class Plan {
        public final String productID;
        public final int months;
        public final String amount;
        public final String monthlyAmount;

        Plan(String productID, int months, String amount, String monthlyAmount) {
            this.productID = productID;
            this.months = months;
            this.amount = amount;
            this.monthlyAmount = monthlyAmount;
        }
    }

    /** One payment of a member. */
    public static class Payment {
        public final int number;
        public final Account account;
        public final Plan plan;
        public final String purchaseToken;
        public final String orderID;
        public final String settledDate;
        /** An auto-renewing plan until its renewal is cancelled. */
        public boolean recurring = true;
        public String cancelledDate = "";

        Payment(int number, Account account, Plan plan, String purchaseToken, String orderID) {
            this.number = number;
            this.account = account;
            this.plan = plan;
            this.purchaseToken = purchaseToken;
            this.orderID = orderID;
            this.settledDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        }

        public String internalRefNum() {
            return String.format(Locale.US, "GP%06d", number);
        }
    }

    /** An open pre-checkout: the member was about to buy a plan in Google Play. */
    public static class Checkout {
        public final String checkoutID;
        public final Account account;
        public final Plan plan;

        Checkout(String checkoutID, Account account, Plan plan) {
            this.checkoutID = checkoutID;
            this.account = account;
            this.plan = plan;
        }
    }

    public static final String CURRENCY = "US$";
    /** As AppGlobal.mSkuList, shortest period first (the app shows them the other way round). */
    public final List<Plan> plans = new ArrayList<>();
    public final List<Payment> payments = new ArrayList<>();
    public final List<Checkout> checkouts = new ArrayList<>();
    private final Set<String> mUsedPurchaseTokens = new HashSet<>();
    private int mCheckoutCount = 0;

    PaymentApi(StubServer server) {
        mServer = server;
        plans.add(new Plan("com.galtetia.premium.vip.1mth_sub_v2", 1, "29.99", "29.99"));
        plans.add(new Plan("com.galtetia.premium.vip.3mth_sub_v2", 3, "74.99", "25.00"));
        plans.add(new Plan("com.galtetia.premium.vip.6mth_sub", 6, "119.99", "20.00"));
        plans.add(new Plan("com.galtetia.premium.vip.12mth_sub", 12, "179.99", "15.00"));

        server.auth("Payment/PlanListing", this::planListing);
        server.auth("Payment/Listing", this::listing);
        server.auth("Payment/CancelRecurring", this::cancelRecurring);
        // The next three are ETIabHelperRequest's paths (the class was missing too): named after
        // the Payment/<Action> paths above.
        server.auth("Payment/PreCheckOut", this::preCheckOut);
        server.auth("Payment/VerifyPurchase", this::verifyPurchase);
        server.auth("Payment/CancelPreCheckOut", this::cancelPreCheckOut);
    }

    public Plan plan(String productID) {
        for (Plan plan : plans) {
            if (plan.productID.equals(productID)) {
                return plan;
            }
        }
        return null;
    }

    /** The member's payments, newest first. */
    public List<Payment> paymentsOf(Account account) {
        List<Payment> list = new ArrayList<>();
        for (Payment payment : payments) {
            if (payment.account == account) {
                list.add(0, payment);
            }
        }
        return list;
    }

    /** The member's auto-renewing plan whose VIP time has not run out, or null. */
    private Payment recurringOf(Account account) {
        for (Payment payment : paymentsOf(account)) {
            if (payment.recurring && account.isVip()) {
                return payment;
            }
        }
        return null;
    }

    private static JSONArray texts(String... items) {
        JSONArray array = new JSONArray();
        for (String item : items) {
            array.put(item);
        }
        return array;
    }

    private Object planListing(StubServer.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < plans.size(); i++) {
            Plan plan = plans.get(i);
            JSONObject json = new JSONObject()
                    .put("pkey", String.valueOf(i + 1))
                    .put("productID", plan.productID)
                    .put("period", String.valueOf(plan.months))
                    .put("extraPeriod", "0")
                    .put("currency", CURRENCY)
                    .put("amount", plan.amount)
                    .put("monthlyAmount", plan.monthlyAmount)
                    .put("basicFunction", texts("See who likes you"))
                    .put("exclusiveFunction", plan.months >= 6
                            ? texts("Unlimited messages", "See all your visitors", "Read receipts")
                            : texts("Unlimited messages", "See all your visitors"));
            if (plan.months == 12) {
                json.put("extraPromoteDesc", "<b>Save 50%</b> against the 1-month plan");
            }
            list.put(json);
        }
        boolean hasOpenCheckout = false;
        for (Checkout checkout : checkouts) {
            hasOpenCheckout |= checkout.account == call.account;
        }
        // Indexes into paymentPlanDatas as sent: the 3-month plan is the default and the most
        // popular, the 12-month plan the best price.
        return StubServer.ok(
                "paymentPlanDatas", list,
                "defaultPlanNum", 1,
                "bestPricePlanNum", 3,
                "popularPlanNum", 1,
                "promoteDescription", call.account.isVip()
                        ? "Your VIP membership runs until " + call.account.fields.optString("vipExpireDate").split(" ")[0] + "."
                        : "Become a VIP and chat without limits.",
                "availablePaymentMethod", "GooglePlay",
                "hasResumePurchase", hasOpenCheckout,
                "canUseBrowseRecord", call.account.isVip(),
                "currency", CURRENCY);
    }

    private Object listing(StubServer.Call call) throws JSONException {
        JSONArray list = new JSONArray();
        String cancelledDate = "";
        for (Payment payment : paymentsOf(call.account)) {
            list.put(new JSONObject()
                    .put("pkey", String.valueOf(payment.number))
                    .put("platform", "Google Play")
                    .put("internalRefNum", payment.internalRefNum())
                    .put("transactionID", payment.orderID)
                    .put("productID", payment.plan.productID)
                    .put("period", String.valueOf(payment.plan.months))
                    .put("currency", CURRENCY)
                    .put("amount", payment.plan.amount)
                    .put("settledDate", payment.settledDate)
                    .put("createdDate", payment.settledDate));
            if (!payment.cancelledDate.isEmpty() && call.account.isVip()) {
                cancelledDate = call.account.fields.optString("vipExpireDate").split(" ")[0];
            }
        }
        boolean hasRecurring = recurringOf(call.account) != null;
        return StubServer.ok(
                "paymentDatas", list,
                "hasRecurring", hasRecurring,
                "hasiTunesRecurring", false,
                // The VIP end, once auto-renewal was cancelled and no renewing plan is left
                "cancelledRecurringDate", hasRecurring ? "" : cancelledDate);
    }

    private Object cancelRecurring(StubServer.Call call) throws JSONException {
        Payment recurring = recurringOf(call.account);
        if (recurring == null) {
            return StubServer.fail("You have no auto-renewing plan.");
        }
        for (Payment payment : paymentsOf(call.account)) {
            if (payment.recurring) {
                payment.recurring = false;
                payment.cancelledDate = Accounts.today();
            }
        }
        return StubServer.envelope("1", "Auto-renewal has been cancelled. Your VIP access ends on "
                + call.account.fields.optString("vipExpireDate").split(" ")[0] + ".");
    }

    private Object preCheckOut(StubServer.Call call) throws JSONException {
        Plan plan = plan(call.get("productID", ""));
        if (plan == null) {
            return StubServer.fail("This plan is not available.");
        }
        Checkout checkout = new Checkout("CO" + (++mCheckoutCount), call.account, plan);
        checkouts.add(checkout);
        return StubServer.ok("checkoutID", checkout.checkoutID);
    }

    private Object cancelPreCheckOut(StubServer.Call call) throws JSONException {
        String checkoutID = call.get("checkoutID", "");
        for (Checkout checkout : checkouts) {
            if (checkout.checkoutID.equals(checkoutID) && checkout.account == call.account) {
                checkouts.remove(checkout);
                return StubServer.ok();
            }
        }
        return StubServer.fail("No such checkout.");
    }

    /**
     * A bought Google Play product: refused for an unknown product or a purchase token already
     * used; otherwise kept as a payment, the member's checkouts of that plan closed and the VIP
     * time extended by the plan's months (from today, or from the current end while still VIP).
     */
    private Object verifyPurchase(StubServer.Call call) throws JSONException {
        Plan plan = plan(call.get("productID", ""));
        String purchaseToken = call.get("purchaseToken", "");
        if (plan == null) {
            return StubServer.fail("This product is not sold here.");
        }
        if (purchaseToken.isEmpty() || mUsedPurchaseTokens.contains(purchaseToken)) {
            return StubServer.fail("This purchase has already been used.");
        }
        mUsedPurchaseTokens.add(purchaseToken);
        Account account = call.account;
        Payment payment = new Payment(payments.size() + 1, account, plan, purchaseToken, call.get("orderID", ""));
        payments.add(payment);
        checkouts.removeIf(checkout -> checkout.account == account && checkout.plan == plan);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar end = Calendar.getInstance();
        if (account.isVip()) {
            try {
                end.setTime(dateFormat.parse(account.fields.optString("vipExpireDate").substring(0, 10)));
            } catch (Exception e) {
                // a date that can't be read counts from today
            }
        }
        end.add(Calendar.MONTH, plan.months);
        // The app reads the end as "yyyy-MM-dd HH:mm:ss" (MemberHelper.isVIP); the day leads, so
        // Account.isVip compares it as a date.
        String vipExpireDate = dateFormat.format(end.getTime()) + " 23:59:59";
        account.fields.put("vipExpireDate", vipExpireDate);

        return StubServer.envelope("1", "Thank you! You are a VIP until " + vipExpireDate.substring(0, 10) + ".",
                "redirect", "Payment/Result?internalRefNum=" + payment.internalRefNum());
    }
}
