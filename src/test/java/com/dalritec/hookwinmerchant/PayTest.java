/*
 * Drives the cashier screens end to end: the keypad, goods search and picking, the cart, and each
 * payment mode. The tests run against the stub server, whose store they change directly. Helpers
 * seed members, top-ups and goods into that store, inside a block synchronized on it. After each
 * payment a test checks the server's order list, the member's points or card balance, and the
 * local cart table. Most tests reach the cart the same way: keypad amounts, then confirm. The
 * payment screen is reached through checkout().
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalritec.hookwinmerchant.activity.CollectMoney;
import com.dalritec.hookwinmerchant.model.GoodsModel;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import stubserver.Store;

/** The cashier: keypad, goods, cart, and payment in every way. */
public class PayTest extends AppTest {

    /**
     * The merchant the tests sign in as, found in the stub store by its login name.
     */
    private Store.User owner() {
        return server.store().userByUsername("13800000001");
    }

    /** A member of the merchant's shop, of a new level with that discount (tenths) and points rate. */
    private Store.Member member(String name, String mobile, String discount, String rate, int points) {
        // The level and member are built by inherited helpers; their discount, rate, password and
        // points are then set while holding the store's lock. A discount of "8.5" means 85% of the
        // price, and "10" means full price.
        Store.MemberLevel level = level("Gold");
        Store.Member m = member(level, name, mobile, "C1");
        synchronized (server.store()) {
            level.discount = new BigDecimal(discount);
            level.pointsRate = new BigDecimal(rate);
            m.password = "654321";
            m.points = points;
        }
        return m;
    }

    /** A top-up of the member's card, an order only the back office makes (data.json "seed_orders"). */
    private void topUp(Store.Member m, String money) {
        // The seed code is made from the member id, so two top-ups for one member share a code.
        // memberCardAsksThePasswordOrCodeAndNeedsTheBalance depends on the card balance adding up
        // across both.
        Store.SeedOrder seed = new Store.SeedOrder();
        seed.code = "CZ" + m.id;
        seed.type = "2";
        seed.memberMobile = m.mobile;
        seed.cashierMobile = "";
        seed.originalMoney = seed.payMoney = new BigDecimal(money);
        seed.payMethod = "1";
        seed.payTime = LocalDateTime.now();
        // Seed orders are not in store.orders, so a top-up never changes the order counts the
        // tests assert.
        synchronized (server.store()) {
            server.store().seedOrders.add(seed);
        }
    }

    /** Goods of the merchant in category TYPE (made when new). */
    private void goods(String type, String name, String code, String price) {
        // Looks up the category by name and creates a top-level one (parent "0") only when none
        // matches. Several goods can then share one category, as Green tea and Black tea share
        // Tea. If two categories had the same name, the last one found would win.
        Store store = server.store();
        synchronized (store) {
            Store.GoodsType t = null;
            for (Store.GoodsType each : store.goodsTypes.values()) {
                if (each.name.equals(type)) t = each;
            }
            if (t == null) {
                t = new Store.GoodsType();
                t.id = store.newId();
                t.traderId = owner().traderId;
                t.parentId = "0";
                t.name = type;
                store.goodsTypes.put(t.id, t);
            }
            Store.Goods g = new Store.Goods();
            g.id = store.newId();
            g.traderId = owner().traderId;
            g.shopId = owner().shopId;
            g.typeId = t.id;
            g.parentId = "0";
            g.name = name;
            g.code = code;
            g.price = new BigDecimal(price);
            g.unitId = "1";
            store.goods.put(g.id, g);
        }
    }

    /**
     * Returns null on an empty order list, so a test that pays nothing can still call it.
     */
    private Store.Order lastOrder() {
        List<Store.Order> orders = server.store().orders;
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /**
     * Reads the app's own cart rows from its LitePal database, not from the screen. The tests can
     * then see lines that the list does not show.
     */
    private List<GoodsModel> cart() {
        return DataSupport.findAll(GoodsModel.class);
    }

    /** Home's cash tile to the keypad, amounts typed there and put into the cart. */
    private void keypad(String... keys) {
        // Each key maps to its button id: "+" commits the amount so far as one line, "." is the
        // point, and a digit d is button collect_money_img followed by d. So keypad("5", "+", "3")
        // types 5, commits it, and then types 3.
        app.tap("homepager_img3");
        for (String k : keys) {
            app.tap(k.equals("+") ? "collect_money_plus" : k.equals(".") ? "collect_money_point" : "collect_money_img" + k);
        }
    }

    /** From the cart: confirm, then OK in the question. */
    private void checkout() {
        // button(0) answers the question that confirm raises; the short wait lets the payment data
        // load before the caller checks the screen.
        app.tap("accountsDetails_confirm").button(0).waitFor(0.5);
    }

    /** From the cart: the member picked from the list (row n). */
    private void chooseMember(int n) {
        // The wait gives the member list time to load before row n is picked.
        app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(1.5).pick("selectuser_xListView", n);
    }

    @Test
    public void keypadSaleIsPaidInCashAndShowsAtHome() {
        merchantAtHome();
        // The "+" commits 5 as one line, and 3.5 is still being typed; the total field shows only
        // the committed 5.00.
        keypad("5", "+", "3", ".", "5");
        assertEquals("CollectMoney", screen());
        assertEquals("5.00", app.text("collect_money_tv1"));
        // Confirming also turns the amount still being typed into a line, so the cart holds 5.00
        // and 3.50, totalling 8.50.
        app.tap("collect_money_confirm");
        assertEquals("AccountsDetails", screen());
        assertEquals(2, cart().size());
        assertEquals("3.50", cart().get(1).getGoods_price());
        assertEquals("8.50", app.text("accountsDetails_totalprice"));

        checkout();
        assertEquals("Payfor", screen());
        assertEquals("8.50", app.text("payfor_price1"));
        assertEquals("8.50", app.text("payfor_price2"));
        // With no member chosen, the points row is absent and the mode list stops at row 3. The
        // member tests below pick rows 4 and 5.
        assertFalse(app.has("payfor_layout1"));
        assertTrue(app.show().contains("row 3: 支付宝"));
        assertFalse(app.show().contains("row 4:"));

        app.pick("payfor_mode", 0).waitFor(0.5);
        assertEquals("¥8.50", app.text("dialog_payfor_xianjin_tv2"));
        app.tap("payfor_xianjin_btnConfirm").waitFor(0.5);
        assertEquals(app.app().getString(R.string.zhifcg), app.toast());
        assertEquals("HomePager", screen());
        // A paid sale empties the cart table and sends the app back home. The new order lists two
        // lines, one for each keypad amount, under the owner's id.
        assertTrue(cart().isEmpty());
        Store.Order o = lastOrder();
        assertEquals(Store.Order.PAID, o.state);
        assertEquals("1", o.payMethod);
        assertEquals(new BigDecimal("8.50"), o.payMoney);
        assertEquals(2, o.lines.size());
        assertEquals(owner().id, o.userId);
        assertTrue(app.text("homepager_today_profit").contains("8.50"));
    }

    @Test
    public void keypadZeroMakesNoCartLine() {
        merchantAtHome();
        // A zero amount is dropped at confirm rather than added as a 0.00 line.
        keypad("0");
        app.tap("collect_money_confirm");
        assertEquals(0, cart().size());
    }

    @Test
    public void scannedAndSearchedAndPickedGoodsGoIntoTheCart() {
        merchantAtHome();
        goods("Tea", "Green tea", "6901", "12.00");
        goods("Tea", "Black tea", "6902", "15.00");
        goods("Cake", "Moon cake", "6903", "8.00");

        app.tap("homepager_img3").tap("collect_money_scan");
        // The scanned code 6902 finds only Black tea, so Green tea must not be listed.
        app.type("capture_code", "6902").tap("capture_ok").waitFor(0.5);
        assertEquals("SearchGoods", screen());
        assertTrue(app.show().contains("Black tea"));
        assertFalse(app.show().contains("Green tea"));
        // Confirming with nothing chosen keeps the screen open and shows a toast.
        app.tap("searchgoods_button");
        assertEquals("SearchGoods", screen());
        assertEquals(app.app().getString(R.string.qingqxzygsp), app.toast());
        app.type("searchgoods_edit", "Green").tap("searchgoods_search").waitFor(0.5);
        assertTrue(app.show().contains("Green tea"));
        // Column 2 of a row adds one each time it is tapped, so two taps give a quantity of 2.
        app.tapRow("searchgoods_xListView", 0, 2).tapRow("searchgoods_xListView", 0, 2);
        app.tap("searchgoods_button");
        assertEquals("AccountsDetails", screen());
        assertEquals(1, cart().size());
        assertEquals("2", cart().get(0).getGoods_buynum());

        app.back();
        assertEquals("CollectMoney", screen());
        app.tap("top_extra").waitFor(0.5);
        assertEquals("SelectGoods", screen());
        assertTrue(app.show().contains("Cake"));
        app.tap("selectgoods_button");
        assertEquals("SelectGoods", screen());
        // Row 1 of the category list is Cake, the second category made above; picking it lists
        // Moon cake.
        app.pick("selectgoods_listtype", 1).waitFor(0.5);
        assertTrue(app.show().contains("Moon cake"));
        app.tapRow("selectgoods_xListView", 0, 2);
        assertEquals("1", app.text("selectgoods_num"));
        app.tap("selectgoods_button");
        assertEquals("AccountsDetails", screen());
        assertEquals(2, cart().size());
        // 2 × 12.00 for Green tea plus 8.00 for Moon cake gives 32.00.
        assertEquals("32.00", app.text("accountsDetails_totalprice"));
    }

    @Test
    public void cartChangesAreKeptAndAnUnfinishedCartIsOfferedAgain() throws Exception {
        merchantAtHome();
        keypad("4", "+", "6", "+", "2");
        app.tap("collect_money_confirm");
        // Column 2 of row 0 raises the 4.00 line to quantity 2, and column 0 of row 2 removes the
        // 2.00 line. The cart is then 4 × 2 + 6 = 14.00.
        app.tapRow("accountsDetails_xListView", 0, 2);
        app.tapRow("accountsDetails_xListView", 2, 0);
        assertEquals("2", cart().get(0).getGoods_buynum());
        assertEquals(2, cart().size());
        assertEquals("14.00", app.text("accountsDetails_totalprice"));

        // The app starts anew: the cart is offered again; continued, it is paid from home.
        Field f = CollectMoney.class.getDeclaredField("instance");
        // Clearing the static CollectMoney.instance makes the app behave as if freshly started.
        // Opening the cash tile then finds the saved cart and asks whether to continue it.
        f.setAccessible(true);
        f.set(null, null);
        app.back().back();
        app.tap("homepager_img3");
        assertEquals(app.app().getString(R.string.shangcsywwc), ((android.widget.TextView) app.topDialog().findViewById(android.R.id.message)).getText().toString());
        // button(0) continues the saved cart and goes straight to the cart screen with its 14.00
        // total.
        app.button(0);
        assertEquals("AccountsDetails", screen());
        assertEquals("14.00", app.text("accountsDetails_totalprice"));
        checkout();
        // Row 1 is a second mode, confirmed without any amount dialog; it empties the cart like
        // cash does.
        app.pick("payfor_mode", 1).waitFor(0.5).tap("payfor_bank_btnConfirm").waitFor(0.5);
        assertEquals("HomePager", screen());
        assertTrue(cart().isEmpty());
        assertEquals(new BigDecimal("14.00"), lastOrder().payMoney);

        // Discarded, the keypad opens with an empty cart.
        keypad("7");
        app.tap("collect_money_confirm").back().back();
        // Here button(1) discards the saved cart, so the keypad opens on an empty cart table.
        app.tap("homepager_img3").button(1);
        assertEquals("CollectMoney", screen());
        assertTrue(cart().isEmpty());
    }

    @Test
    public void memberDiscountConcessionAndBonusPoints() {
        merchantAtHome();
        // Discount "8.5" is 85%, the points rate is 2, and the member starts with 0 points.
        Store.Member m = member("Han Mei", "13900000009", "8.5", "2", 0);
        keypad("1", "0", "0");
        app.tap("collect_money_confirm");
        chooseMember(0);
        assertEquals("Han Mei", app.text("accountsDetails_username"));
        checkout();
        // 85% of 100.00, and 2 points per yuan (1 yuan earns 1 point, times the level's 2).
        assertEquals("100.00", app.text("payfor_price1"));
        assertEquals("15.00", app.text("payfor_discount"));
        assertEquals("85.00", app.text("payfor_price2"));
        assertEquals("170", app.text("payfor_count"));

        // Confirming the concession dialog while it is empty is refused with a toast.
        app.tap("payfor_layout2").tap("payfor_btnConfirm");
        assertEquals(app.app().getString(R.string.qingsrje), app.toast());
        app.type("payfor_dialog_discount", "10").tap("payfor_btnConfirm");
        // A concession of 10 replaces the level discount instead of adding to it: 100.00 − 10 =
        // 90.00, not 85.00 − 10. The points follow the new amount: 90 × 2 = 180.
        assertEquals("90.00", app.text("payfor_price2"));
        assertEquals("180", app.text("payfor_count"));
        app.tap("payfor_layout1").tap("payfor_point_btnConfirm");
        assertEquals(app.app().getString(R.string.qingsrjfsl), app.toast());
        // Typing a point count overrides the computed 180, and the member is given exactly those
        // 50 points.
        app.type("payfor_point_dialog_discount", "50").tap("payfor_point_btnConfirm");
        assertEquals("50", app.text("payfor_count"));

        app.pick("payfor_mode", 0).waitFor(0.5);
        assertEquals("¥90.00", app.text("dialog_payfor_xianjin_tv2"));
        app.tap("payfor_xianjin_btnConfirm").waitFor(0.5);
        assertEquals("HomePager", screen());
        Store.Order o = lastOrder();
        assertEquals(new BigDecimal("90.00"), o.payMoney);
        // The order stores the concession, not the level discount that was set aside.
        assertEquals(new BigDecimal("10"), o.concession);
        assertEquals(m.id, o.memberId);
        assertEquals(50, m.points);
    }

    @Test
    public void memberCardAsksThePasswordOrCodeAndNeedsTheBalance() {
        merchantAtHome();
        // Discount "10" and rate 1 mean the member pays full price and earns 1 point for each
        // yuan.
        Store.Member m = member("Han Mei", "13900000009", "10", "1", 0);
        topUp(m, "5.00");
        keypad("8");
        app.tap("collect_money_confirm");
        chooseMember(0);
        checkout();
        app.pick("payfor_mode", 4).waitFor(0.5);
        // Row 4 is the member card. Its dialog shows the balance built from the seed top-ups: 5.00
        // so far.
        assertEquals("¥5.00", app.text("dialog_payfor_banlance_banlance"));
        app.type("dialog_payfor_banlance_et1", "8.00").type("dialog_payfor_banlance_et2", "111111");
        app.tap("dialog_payfor_banlance_btnConfirm").waitFor(1);
        // A wrong password is checked first and fails before the balance is ever compared.
        assertEquals("密码或验证码错误", app.toast());
        app.pick("payfor_mode", 4).waitFor(0.5);
        app.type("dialog_payfor_banlance_et1", "8.00").type("dialog_payfor_banlance_et2", "654321");
        app.tap("dialog_payfor_banlance_btnConfirm").waitFor(1);
        // With the right password, 8.00 against a 5.00 balance is refused, and the balance stays
        // unchanged.
        assertEquals("会员卡余额不足", app.toast());
        assertEquals(new BigDecimal("5.00"), server.store().cardBalance(m));

        topUp(m, "15.00");
        // The SMS button has the server send a code, which the stub records. That code then takes
        // the place of the password.
        app.pick("payfor_mode", 4).waitFor(0.5).tap("dialog_payfor_banlance_sms").waitFor(0.5);
        app.type("dialog_payfor_banlance_et1", "8.00").type("dialog_payfor_banlance_et2", server.lastSmsCode("13900000009"));
        app.tap("dialog_payfor_banlance_btnConfirm").waitFor(1);
        assertEquals("HomePager", screen());
        // The top-ups 5.00 + 15.00 give 20.00, less the 8.00 paid, leaving 12.00. At rate 1 the
        // payment earns 8 points. The refused attempts left no orders behind, so only one order
        // exists.
        assertEquals(new BigDecimal("12.00"), server.store().cardBalance(m));
        assertEquals(8, m.points);
        assertEquals(1, server.store().orders.size());
    }

    @Test
    public void pointsPayFollowsThePointsRules() {
        merchantAtHome();
        Store.Member m = member("Han Mei", "13900000009", "10", "1", 1000);
        keypad("6");
        app.tap("collect_money_confirm");
        chooseMember(0);
        checkout();
        app.pick("payfor_mode", 5).waitFor(0.5);
        // 100 points are worth 1 yuan (the settings' default).
        app.type("dialog_payfor_integral_et1", "500");
        // 500 points at 100 points per yuan are worth 5.00, short of the 6.00 due.
        assertEquals("5.00", app.text("dialog_payfor_integral_tv3"));
        app.type("dialog_payfor_integral_et2", "654321").tap("dialog_payfor_integral_btnConfirm").waitFor(1);
        assertEquals("积分不足以支付本单", app.toast());
        app.pick("payfor_mode", 5).waitFor(0.5).type("dialog_payfor_integral_et1", "600").type("dialog_payfor_integral_et2", "654321");
        app.tap("dialog_payfor_integral_btnConfirm").waitFor(1);
        assertEquals("HomePager", screen());
        // 600 points cover the 6.00. The member keeps 1000 − 600 = 400, then earns 6 for the 6
        // yuan at rate 1, ending with 406.
        assertEquals(1000 - 600 + 6, m.points);
        assertEquals(600, lastOrder().pointsUsed);
    }

    @Test
    public void wechatAndAlipayShowTheirPictureAndWaitUntilPaid() {
        merchantAtHome();
        keypad("9");
        app.tap("collect_money_confirm");
        checkout();
        // Row 2 shows a QR picture and starts polling the server; the stub logs each unpaid answer
        // as "-> n". The order already exists but is still unpaid.
        app.pick("payfor_mode", 2).waitFor(3);
        assertTrue(app.has("dialog_pafor_wechat_img"));
        Store.Order o = lastOrder();
        assertEquals(Store.Order.UNPAID, o.state);
        assertTrue(server.log().toString().contains("weixin_pay/pay_query?language=null -> n"));
        assertTrue(server.log().toString().matches("(?s).*/files/qr\\d+\\.png -> 200.*"));
        app.tap("dialog_pafor_wechat_btnCancel");

        // Row 3 polls in the same way; no second order is made, so the same unpaid order stays the
        // only one.
        app.pick("payfor_mode", 3).waitFor(3);
        assertTrue(server.log().toString().contains("alipay_pay/pay_query?language=null -> n"));
        assertEquals("Payfor", screen());
        assertEquals(1, server.store().orders.size());
        synchronized (server.store()) {
            // Marking the order paid on the server is what the poll waits for. Within the next
            // wait the app closes the dialog, returns home and empties the cart.
            server.store().markPaid(o); // the customer paid with the payment service
        }
        app.waitFor(3);
        assertEquals("HomePager", screen());
        assertEquals("4", o.payMethod);
        assertTrue(cart().isEmpty());
        assertNull(app.topDialog());
    }

    @Test
    public void aLonePointIsZeroOnTheKeypadAndNoConcession() {
        merchantAtHome();
        // A point alone, then "+", counts as 0 rather than failing to parse.
        keypad(".", "+");
        assertEquals("0.00", app.text("collect_money_tv1"));
        // A lone point left as the amount still gives a cart total of 0.00.
        app.tap("collect_money_deleteall").tap("collect_money_point").tap("collect_money_confirm");
        assertEquals("0.00", app.text("accountsDetails_totalprice"));
        checkout();
        // A lone point as the concession is refused with the same toast as an empty one.
        app.tap("payfor_layout2").type("payfor_dialog_discount", ".").tap("payfor_btnConfirm");
        assertEquals(app.app().getString(R.string.qingsrje), app.toast());
    }

    @Test
    public void aQuantityThatIsNoWholeNumberIsRefused() {
        merchantAtHome();
        goods("Tea", "Green tea", "6901", "12.00");
        keypad("5");
        // Column 1 opens the quantity dialog. The ten-digit value is larger than a Java int can
        // hold (2,147,483,647) and is refused on all three screens. The total and the chosen
        // quantity stay as they were.
        app.tap("collect_money_confirm").tapRow("accountsDetails_xListView", 0, 1);
        app.type("et_dialog_discount", "9999999999").tap("btnConfirm");
        assertEquals("请输入数量", app.toast());
        assertEquals("5.00", app.text("accountsDetails_totalprice"));
        app.back().back().tap("top_extra").waitFor(0.5).tapRow("selectgoods_xListView", 0, 1);
        app.type("et_dialog_discount", "9999999999").tap("btnConfirm");
        assertEquals(app.app().getString(R.string.q1ingsrsl), app.toast());
        assertEquals("0", app.text("selectgoods_num"));
        app.back().back().tap("collect_money_scan").type("capture_code", "6901").tap("capture_ok").waitFor(0.5);
        app.tapRow("searchgoods_xListView", 0, 1).type("et_dialog_discount", "9999999999").tap("btnConfirm");
        assertEquals(app.app().getString(R.string.q1ingsrsl), app.toast());
        assertEquals("0", app.text("searchgoods_num"));
    }

    @Test
    public void plusAfterATypedQuantityCountsOnFromIt() {
        merchantAtHome();
        goods("Tea", "Green tea", "6901", "12.00");
        app.tap("homepager_img3").tap("top_extra").waitFor(0.5).tapRow("selectgoods_xListView", 0, 1);
        // A quantity of 5 is typed, then column 2 adds one to it, giving 6, not 1.
        app.type("et_dialog_discount", "5").tap("btnConfirm").tapRow("selectgoods_xListView", 0, 2);
        assertEquals("6", app.text("selectgoods_num"));
        app.back().tap("collect_money_scan").type("capture_code", "6901").tap("capture_ok").waitFor(0.5);
        app.tapRow("searchgoods_xListView", 0, 1).type("et_dialog_discount", "5").tap("btnConfirm");
        app.tapRow("searchgoods_xListView", 0, 2);
        assertEquals("6", app.text("searchgoods_num"));
    }

    @Test
    public void confirmWithoutCategoriesAsksForGoods() {
        merchantAtHome();
        // With the category route dropped, the goods screen opens with no categories; confirming
        // there still asks for goods.
        server.drop("get_goods_type");
        app.tap("homepager_img3").tap("top_extra").waitFor(0.5).tap("selectgoods_button");
        assertEquals("SelectGoods", screen());
        assertEquals(app.app().getString(R.string.qingqxzygsp), app.toast());
    }

    @Test
    public void payDataThatFailsShowsTheNetworkError() {
        merchantAtHome();
        keypad("9");
        app.tap("collect_money_confirm");
        for (String fault : new String[] {"garble", "drop"}) {
            // Garbled and dropped answers are tried in turn. Resetting the toasts first means
            // failureShown sees only this attempt's message.
            if (fault.equals("garble")) server.garble("get_pay_data"); else server.drop("get_pay_data");
            ShadowToast.reset();
            checkout();
            app.waitFor(1);
            failureShown();
            app.back();
        }
    }

    @Test
    public void qrPictureDialogShowsTheOrderOfTheLastChoice() {
        merchantAtHome();
        keypad("9");
        app.tap("collect_money_confirm");
        checkout();
        app.pick("payfor_mode", 2).waitFor(1).tap("dialog_pafor_wechat_btnCancel");
        // A concession of 2 lowers 9.00 to 7.00. The QR dialog opened next must show that amount,
        // not the 9.00 from the first opening.
        app.tap("payfor_layout2").type("payfor_dialog_discount", "2").tap("payfor_btnConfirm");
        app.pick("payfor_mode", 2).waitFor(1);
        assertEquals("¥7.00", app.text("dialog_pafor_wechat_tv2"));
        app.tap("dialog_pafor_wechat_btnCancel"); // stops the poll, which would outlive the test
    }
}
