/*
 * Tests the order screens: the type list from the server, each type's list of orders with paging,
 * pull refresh and newest first, and an order's detail page. Orders are put straight into the stub
 * store by order, which works out their amounts from the lines, and row turns an order code and
 * its cells into the text a list row shows. The failure test breaks each screen's route in turn
 * and opens that screen directly by intent.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dalritec.hookwinmerchant.activity.Indent1;
import com.dalritec.hookwinmerchant.activity.Indent2;
import com.dalritec.hookwinmerchant.activity.IndentCategoryActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import stubserver.Store;

public class OrderTest extends AppTest {
    /**
     * Base of the image links given to goods lines.
     */
    private static final String PIC = "http://shop.merchant.example/files/";

    private Store.User owner() {
        return server.store().userByUsername("13800000001");
    }

    /**
     * A goods line with an empty goods id, the name, price, quantity and image given, and an exact
     * decimal price.
     */
    private static Store.OrderLine line(String name, String price, int num, String img) {
        Store.OrderLine l = new Store.OrderLine();
        l.goodsId = "";
        l.name = name;
        l.price = new BigDecimal(price);
        l.num = num;
        l.img = img;
        return l;
    }

    /** An order of the merchant's shop as the cashier leaves it: goods lines, the amount due, paid in cash or not. */
    private Store.Order order(String type, boolean paid, Store.OrderLine... lines) {
        Store store = server.store();
        // Built and stored under the store's lock, so the order and its paid state are added
        // together. Its code is "2026" followed by a fresh id.
        synchronized (store) {
            Store.Order o = new Store.Order();
            o.code = "2026" + store.newId();
            o.traderId = owner().traderId;
            o.shopId = owner().shopId;
            o.userId = owner().id;
            o.type = type;
            o.createTime = LocalDateTime.now();
            for (Store.OrderLine l : lines) {
                o.lines.add(l);
                // The amount due is the sum of price × quantity; for Tea 10 × 1, Cake 5 × 2 and
                // Milk 3 × 1 that is 23.
                o.originalMoney = o.originalMoney.add(l.price.multiply(BigDecimal.valueOf(l.num)));
            }
            // Payment equals the amount due and uses the store's first pay method, and markPaid
            // sets the paid state only when asked.
            o.payMoney = o.originalMoney;
            o.payMethod = store.payMethods.get(0).id;
            store.orders.add(o);
            if (paid) {
                store.markPaid(o);
            }
            return o;
        }
    }

    private int rows(String id) {
        return ((ListView) app.find(id)).getAdapter().getCount();
    }

    private String row(String code, String... texts) {
        // Builds the expected text after "row N": the order label and code, then each cell, every
        // part ending in " |".
        StringBuilder r = new StringBuilder(": " + app.top().getString(R.string.dingdh2) + code + " |");
        for (String t : texts) {
            r.append(' ').append(t).append(" |");
        }
        return r.toString();
    }

    @Test
    public void theOrderTypesComeFromTheServerAndATypeOpensItsOrders() {
        merchantAtHome();
        app.tap("homepager_img4");
        assertEquals("IndentCategoryActivity", screen());
        assertEquals(app.top().getString(R.string.dingdgl), app.text("top_title"));
        // One row per order type in the store.
        assertEquals(server.store().orderTypes.size(), rows("lv_ica_order"));
        assertTrue(app.show().contains("row 1: " + server.store().orderTypes.get(1).name + " |"));
        app.pick("lv_ica_order", 0);
        assertEquals("Indent1", screen());
        assertEquals(server.store().orderTypes.get(0).name, app.text("top_title"));
    }

    @Test
    public void theOrdersOfATypeShowNewestFirstByPagesAndRefreshReloads() {
        merchantAtHome();
        String sale = server.store().orderTypes.get(0).id;
        // Eleven orders of the sale type, the oldest with three lines, and one order of another
        // type, which must not be listed.
        Store.Order oldest = order(sale, true, line("Tea", "10", 1, PIC + "a.png"),
                line("Cake", "5", 2, PIC + "b.png"), line("Milk", "3", 1, PIC + "c.png"));
        for (int i = 0; i < 9; i++) {
            order(sale, true, line("Tea", "10", i + 1, PIC + "a.png"));
        }
        Store.Order newest = order(sale, false, line("Juice", "6.5", 1, ""));
        order(server.store().orderTypes.get(1).id, true, line("Top-up", "100", 1, ""));

        app.tap("homepager_img4").pick("lv_ica_order", 0).waitFor(1.5);
        // The first page holds 10 rows, newest first, and row 0 is the unpaid Juice order, shown
        // as 0.00 paid.
        assertEquals(10, rows("indent1_xListView"));
        String show = app.show();
        assertTrue(show, show.contains("row 0" + row(newest.code, "Juice", "¥6.50",
                app.top().getString(R.string.shifk) + ":0.00", "待支付")));
        app.scroll("indent1_xListView").waitFor(1.5);
        assertEquals(11, rows("indent1_xListView"));
        show = app.show();
        // Row 10 is the three-line order, with no goods name or price between its code and the
        // 23.00 paid.
        assertTrue(show, show.contains("row 10" + row(oldest.code, app.top().getString(R.string.shifk) + ":23.00", "已支付")));

        Store.Order late = order(sale, true, line("Cake", "5", 1, PIC + "b.png"));
        // The pull reloads only the first page, so the later order becomes row 0 and row 10 is
        // gone.
        app.pull("indent1_xListView").waitFor(1.5);
        assertEquals(10, rows("indent1_xListView"));
        show = app.show();
        assertTrue(show, show.contains("row 0" + row(late.code, "Cake", "¥5.00",
                app.top().getString(R.string.shifk) + ":5.00", "已支付")));
        assertFalse(show, show.contains("row 10"));

        // After the reload, row 1 is the unpaid Juice order.
        app.pick("indent1_xListView", 1);
        assertEquals("Indent2", screen());
        assertEquals(newest.code, app.text("intent2_id"));
    }

    @Test
    public void anOrdersDetailsShowTheCashiersSaleItsMemberAndItsGoods() {
        merchantAtHome();
        Store store = server.store();
        member(level("Gold"), "Han Meimei", "13900000009", "C1");
        // A keypad sale of 20 + 5 to the member, paid in cash.
        app.tap("homepager_img3").tap("collect_money_img2").tap("collect_money_img0").tap("collect_money_plus");
        app.tap("collect_money_img5").tap("collect_money_confirm");
        app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(1.5).pick("selectuser_xListView", 0);
        app.tap("accountsDetails_confirm").button(0).pick("payfor_mode", 0);
        app.tap("payfor_xianjin_btnConfirm").waitFor(0.5);
        assertEquals("HomePager", screen());
        // The cashier's order is the last one in the store.
        Store.Order o = store.orders.get(store.orders.size() - 1);

        app.tap("homepager_img4").pick("lv_ica_order", 0).waitFor(1.5).pick("indent1_xListView", 0);
        assertEquals("Indent2", screen());
        assertEquals(o.code, app.text("intent2_id"));
        assertTrue(app.text("intent2_time").startsWith(app.top().getString(R.string.jiaoysj2) + o.payTime.toLocalDate()));
        assertEquals(app.top().getString(R.string.huiy2) + "Han Meimei", app.text("intent2_username"));
        assertEquals(app.top().getString(R.string.jif) + ":25", app.text("intent2_usercount"));
        assertEquals(app.top().getString(R.string.shangpze) + ":25.00", app.text("intent2_totalprice"));
        assertEquals("25.00", app.text("intent2_truePrice"));
        assertEquals("现金", app.text("intent2_payforType"));
        assertTrue(app.show().contains("\"" + app.top().getString(R.string.shifk) + "\""));
        assertTrue(app.show().contains("\"" + app.top().getString(R.string.zhiffs2) + "\""));
        assertEquals("已支付", app.text("intent2_state"));
        assertEquals(2, rows("intent2_listview"));
        String show = app.show();
        // Row 1 is the line of 5, quantity 1.
        assertTrue(show, show.contains("row 1: " + o.lines.get(1).name + " | " + app.top().getString(R.string.shul2) + "1 | "
                + app.top().getString(R.string.shouj) + ":5.00 |"));
    }

    @Test
    public void anUnknownOrderIsRefusedWithItsReasonAndTheProgressCloses() {
        merchantAtHome();
        // An order code the store does not hold: the server's reason is shown, the progress dialog
        // closes and the goods list stays empty.
        app.open(new Intent(app.app(), Indent2.class).putExtra("order", "nope"));
        assertEquals("订单不存在", app.toast());
        assertEquals(null, app.topDialog());
        assertEquals(0, rows("intent2_listview"));
    }

    @Test
    public void aFailedOrUnreadableAnswerClosesTheWaitAndSaysSo() {
        merchantAtHome();
        Store.Order o = order(server.store().orderTypes.get(0).id, true, line("Tea", "10", 1, ""));
        String[] routes = {"get_ordertype_list", "get_order_list", "get_order_details"};
        Intent[] screens = {new Intent(app.app(), IndentCategoryActivity.class),
                new Intent(app.app(), Indent1.class).putExtra("order_type", o.type).putExtra("order_name", "Sale"),
                new Intent(app.app(), Indent2.class).putExtra("order", o.code)};
        // Each screen's route answers a page that is not JSON, then no answer at all.
        for (int i = 0; i < 2 * routes.length; i++) {
            // i / 2 picks the route and screen, and i % 2 the kind of failure; i = 3 drops
            // get_order_list and opens the order list. Each screen opens directly, so it needs
            // only its own route.
            if (i % 2 == 0) server.garble(routes[i / 2]); else server.drop(routes[i / 2]);
            ShadowToast.reset();
            app.open(screens[i / 2]).waitFor(1.5);
            failureShown();
            app.back();
        }
    }

    @Test
    public void loadingMoreJustAfterAPullTakesTheSecondPage() {
        merchantAtHome();
        String sale = server.store().orderTypes.get(0).id;
        // Twelve orders, so a second page exists, and the oldest is only on it.
        Store.Order oldest = order(sale, true, line("Tea", "10", 1, ""));
        for (int i = 0; i < 11; i++) {
            order(sale, true, line("Tea", "10", i + 2, ""));
        }
        app.tap("homepager_img4").pick("lv_ica_order", 0).waitFor(1.5);
        // The scroll starts right after the pull, before its answer. Twelve rows including the
        // oldest mean the load-more fetched page two.
        app.pull("indent1_xListView").scroll("indent1_xListView").waitFor(2.5);
        assertEquals(12, rows("indent1_xListView"));
        assertTrue(app.show().contains(row(oldest.code)));
    }
}
