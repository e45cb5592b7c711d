/*
 * Checks the payment path from channel().pay through the store and the server's payment check to
 * the game's onPayRespone answer. Orders still unconfirmed are kept as a JSON array under
 * ORDER_LIST in preferences and are checked again by checkOrder or recheckReceipts. A separate
 * set, gp_ori_order_list, keeps orders by product and transaction id so that a purchase the store
 * reports later can be matched to its order. Tests install the store with StoreStandIn and mark
 * orders paid on the test server.
 */
package com.m2.motusdk.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.Purchase;
import com.m2.m2frame.GameTest;
import com.m2.motusdk.order.PayOrderInfo;
import com.m2.motusdk.utils.PrefsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends GameTest {
    private static String order(String orderId, String sku) {
        return "{\"iapId\":\"3\",\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"userId\":\"100001\",\"orderAmount\":\"1.99\",\"serverId\":\"1\"}";
    }

    private JSONObject payAnswer(String orderId) throws Exception {
        // An order can be answered more than once, for example first failing and then passing on
        // recheck, so the last matching answer is returned.
        await(() -> answers("onPayRespone").stream().anyMatch(a -> a.contains(orderId)));
        String last = null;
        for (String a : answers("onPayRespone")) if (a.contains(orderId)) last = a;
        return new JSONObject(last);
    }

    private JSONArray orderList() throws Exception {
        // "[]" stands for an absent list, so an empty store reads as length 0.
        return new JSONArray(PrefsUtils.getString(game, "ORDER_LIST", "[]"));
    }

    @Test
    public void withoutAStoreThePaymentFails() throws Exception {
        startGame();
        // No store is installed, so the payment fails with "-1", and the answer still carries the
        // order's userId.
        channel().pay(order("o-none", "gem1"));
        JSONObject answer = payAnswer("o-none");
        assertEquals("-1", answer.getString("result"));
        assertEquals("100001", answer.getString("userId"));
    }

    @Test
    public void aPurchaseIsConsumedAndCheckedWithTheServer() throws Exception {
        startGame();
        StoreStandIn store = StoreStandIn.install();
        store.completePurchase = true;
        server.setPaid("o-paid");
        // the store lists the products before it sells them
        channel().extenInter("requestProductInfo", "[\"gem1\"]");
        channel().pay(order("o-paid", "gem1"));
        assertEquals("0", payAnswer("o-paid").getString("result"));
        channel().pay(order("o-unpaid", "gem1"));
        // The server has not marked o-unpaid as paid, so it fails, and it is the one order kept in
        // ORDER_LIST for a later check.
        assertEquals("-1", payAnswer("o-unpaid").getString("result"));
        assertEquals(1, orderList().length());
        assertEquals("o-unpaid", orderList().getJSONObject(0).getString("orderid"));
        assertNull(BillingManager.findOrderInfo("gem1", "GPA.gem1"));
        store.completePurchase = false;
        // When the purchase is not completed, the answer is "-1" and ORDER_LIST stays at one
        // entry, so a cancelled order is not stored for rechecking.
        channel().pay(order("o-cancel", "gem1"));
        assertEquals("-1", payAnswer("o-cancel").getString("result"));
        assertNull(BillingManager.findOrderInfo("gem1", "GPA.gem1"));
        assertEquals(1, orderList().length());
    }

    @Test
    public void productInfoReachesTheGame() throws Exception {
        startGame();
        StoreStandIn.install();
        channel().extenInter("requestProductInfo", "[\"gem1\",\"gem2\"]");
        JSONObject info = new JSONObject(lastExten("requestProductInfo"));
        JSONObject gem1 = info.getJSONObject("gem1");
        assertEquals("Gems", gem1.getString("localizedTitle"));
        assertEquals("1.99", gem1.getString("price"));
        assertEquals("US$", gem1.getString("priceLocale"));
        assertEquals("2.00", info.getJSONObject("gem2").getString("price"));
    }

    @Test
    public void checkOrderRechecksStoredOrders() throws Exception {
        startGame();
        StoreStandIn.install();
        // The server does not yet know o-late as paid, so the first check answers "-1" and keeps
        // the order.
        BillingManager.addOrderInfo(new JSONObject("{\"orderid\":\"o-late\",\"userid\":100001,\"iapid\":3}"));
        channel().extenInter("checkOrder", "");
        assertEquals("-1", payAnswer("o-late").getString("result"));
        assertEquals(1, orderList().length());
        server.setPaid("o-late");
        channel().extenInter("checkOrder", "");
        // payAnswer would return at once on the earlier "-1" answer, so the test waits for an
        // answer that carries "0".
        await(() -> answers("onPayRespone").stream().anyMatch(a -> a.contains("o-late") && a.contains("\"0\"")));
        assertEquals(0, orderList().length());
    }

    @Test
    public void checkOrderFinishesAnInterruptedPurchase() throws Exception {
        startGame();
        StoreStandIn store = StoreStandIn.install();
        channel().extenInter("requestProductInfo", "[\"gem1\"]");
        store.interrupted = true;
        channel().pay(order("o-lost", "gem1"));
        // the game restarts before the store reports the purchase
        BillingManager.orderInfo = null;
        store.owned.add(new Purchase("{\"orderId\":\"GPA.9\",\"productId\":\"gem1\",\"purchaseState\":1,"
                + "\"purchaseToken\":\"token-9\"}", "sig"));
        server.setPaid("o-lost");
        channel().extenInter("checkOrder", "");
        assertEquals("0", payAnswer("o-lost").getString("result"));
    }

    @Test
    public void orderListRules() throws Exception {
        startGame();
        // An entry without orderid is not stored, and removing o1 leaves only o2.
        BillingManager.addOrderInfo(new JSONObject("{\"userid\":1}"));
        BillingManager.addOrderInfo(new JSONObject("{\"orderid\":\"o1\"}"));
        BillingManager.addOrderInfo(new JSONObject("{\"orderid\":\"o2\"}"));
        BillingManager.removeOrderInfo("o1");
        assertEquals(1, orderList().length());
        assertEquals("o2", orderList().getJSONObject(0).getString("orderid"));
        long now = System.currentTimeMillis() / 1000;
        PrefsUtils.putString(game, "ORDER_LIST", "[{\"orderid\":\"old\",\"userid\":1,\"ts\":" + (now - 8 * 86400)
                + "},{\"orderid\":\"week\",\"userid\":1,\"ts\":" + (now - 6 * 86400) + "},{\"orderid\":\"nots\",\"userid\":1}]");
        // The test expects the 8-day-old order to be dropped, the 6-day-old one kept, and the one
        // without ts kept and stamped with the current time in seconds; all kept orders are
        // answered.
        BillingManager.recheckReceipts();
        payAnswer("week");
        payAnswer("nots");
        assertEquals(2, orderList().length());
        assertEquals("week", orderList().getJSONObject(0).getString("orderid"));
        assertEquals(now, orderList().getJSONObject(1).getLong("ts"), 5);

        BillingManager.orderInfo = new PayOrderInfo(order("p1", "gem1"));
        BillingManager.saveOrderInfo();
        BillingManager.orderInfo = new PayOrderInfo(order("p2", "gem1"));
        BillingManager.saveOrderInfo();
        assertEquals("p2", BillingManager.findOrderInfo("gem1", "GPA.x").orderId);
        BillingManager.orderInfo.transactionId = "GPA.2";
        BillingManager.saveOrderInfo();
        BillingManager.orderInfo = new PayOrderInfo(order("p3", "gem1"));
        // Four saves leave two entries: p2, now holding GPA.2, and p3, so p1 did not survive p2's
        // save.
        BillingManager.saveOrderInfo();
        assertEquals("p2", BillingManager.findOrderInfo("gem1", "GPA.2").orderId);
        // An unknown transaction id gives the newest order for that product; another product or an
        // empty transaction id gives null.
        assertEquals("p3", BillingManager.findOrderInfo("gem1", "GPA.x").orderId);
        assertNull(BillingManager.findOrderInfo("gem2", "GPA.x"));
        assertNull(BillingManager.findOrderInfo("gem1", ""));
        assertEquals(2, PrefsUtils.getStringSet(game, "gp_ori_order_list", null).size());
    }
}
