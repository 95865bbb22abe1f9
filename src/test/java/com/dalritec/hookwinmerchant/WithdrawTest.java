/*
 * Tests the merchant's withdrawal screens against the stub server: the balance split, adding a
 * settlement account, input checks and submission, paged history with pull-to-refresh, and failure
 * handling on every route. Helpers seed orders, accounts and withdrawals straight into the store
 * while holding its monitor, and the tests then drive the UI from home. Assertions read amounts
 * from the screen and records from the store, so both sides of each request are checked.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.dalritec.hookwinmerchant.activity.GetMoney;
import com.dalritec.hookwinmerchant.activity.GetMoneyCreateBank;
import com.dalritec.hookwinmerchant.activity.GetMoney_Details;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import stubserver.Store;

public class WithdrawTest extends AppTest {

    private Store.User owner() {
        return server.store().userByUsername("13800000001");
    }

    /** An order of the merchant's shop due MONEY, paid or not, as the cashier leaves it. */
    private void order(String money, boolean paid) {
        Store store = server.store();
        // Holding the store's monitor keeps these additions from interleaving with other code that
        // synchronizes on the same store.
        synchronized (store) {
            Store.Order o = new Store.Order();
            o.code = store.newId();
            o.traderId = owner().traderId;
            o.shopId = owner().shopId;
            o.type = store.orderTypes.get(0).id;
            o.createTime = LocalDateTime.now();
            o.payMoney = new BigDecimal(money);
            store.orders.add(o);
            if (paid) {
                store.markPaid(o);
            }
        }
    }

    /**
     * Adds one account for the owner's trader under a fresh id, so the account dialog has a row 0
     * to pick.
     */
    private Store.BankAccount account() {
        Store store = server.store();
        synchronized (store) {
            Store.BankAccount a = new Store.BankAccount();
            a.id = store.newId();
            a.traderId = owner().traderId;
            a.bankType = store.bankTypes.get(0);
            a.holder = "Li Lei";
            a.card = "6222020200112233445";
            a.branch = "Main Street Branch";
            store.bankAccounts.put(a.id, a);
            return a;
        }
    }

    private void withdrawal(String money, LocalDateTime time) {
        Store store = server.store();
        synchronized (store) {
            Store.Withdrawal w = new Store.Withdrawal();
            w.id = store.newId();
            w.traderId = owner().traderId;
            w.bankId = "";
            w.money = new BigDecimal(money);
            w.time = time;
            store.withdrawals.add(w);
        }
    }

    private int rows(String id) {
        return ((ListView) app.find(id)).getAdapter().getCount();
    }

    @Test
    public void balanceIsThePaidOrdersLessTheWithdrawalsWhichAreFrozen() {
        merchantAtHome();
        order("120.50", true);
        order("30", true);
        order("8", false);
        withdrawal("50", LocalDateTime.now());
        app.tap("homepager_img7");
        assertEquals("GetMoney", screen());
        assertEquals("¥100.50", app.text("getmoney_totalMoney"));
        assertEquals("¥50.00", app.text("getmoney_deadmoney"));
        assertEquals("¥8.00", app.text("getmoney_unbalanced"));
        for (int label : new int[]{R.string.ketxje, R.string.weijsje, R.string.dongj}) {
            // The screen dump quotes each text, so matching with the quotes finds the whole label
            // rather than a fragment of another text.
            assertTrue(app.show().contains("\"" + app.top().getString(label) + "\""));
        }
    }

    @Test
    public void aSettlementAccountIsAddedWhenThereIsNoneAndThenOffered() {
        merchantAtHome();
        app.tap("homepager_img7").tap("getmoney_layout");
        // With no account stored, the account row opens the screen that creates one instead of a
        // picker.
        assertEquals("GetMoneyCreateBank", screen());

        app.tap("top_extra");
        assertEquals(app.top().getString(R.string.qingxzyh), app.toast());
        // Opening the bank-type dialog, closing it and opening it again checks that it can be
        // reopened. It must list every bank type in the store.
        app.tap("getmoney_createbank_layout1").back().tap("getmoney_createbank_layout1");
        assertEquals(server.store().bankTypes.size(), rows("dialog_getmoney_listview"));
        app.pick("dialog_getmoney_listview", 2);
        assertEquals(server.store().bankTypes.get(2), app.text("getmoney_createbank_bankname"));
        // The checks run in order: bank type, then holder name, then account number. The branch is
        // typed last, and the save then goes through.
        app.tap("top_extra");
        assertEquals(app.top().getString(R.string.xingmbnwk), app.toast());
        app.type("getmoney_createbank_name", "Li Lei").tap("top_extra");
        assertEquals(app.top().getString(R.string.qingsrzhao), app.toast());
        app.type("getmoney_createbank_account", "6222020200112233445");
        app.type("getmoney_createbank_bank", "Main Street Branch").tap("top_extra");

        assertEquals("GetMoney", screen());
        assertEquals("提现账户已添加", app.toast());
        // The store held no accounts before, so the first one is the account just added.
        Store.BankAccount a = server.store().bankAccounts.values().iterator().next();
        assertEquals(owner().traderId, a.traderId);
        assertEquals("Li Lei", a.holder);
        assertEquals("6222020200112233445", a.card);
        assertEquals("Main Street Branch", a.branch);
        app.tap("getmoney_layout").pick("dialog_getmoney_listview", 0);
        assertEquals(server.store().bankTypes.get(2), app.text("getmoney_bank"));
    }

    @Test
    public void withdrawingTakesUpToTheBalanceToTheChosenAccount() {
        merchantAtHome();
        order("80", true);
        Store.BankAccount a = account();
        app.tap("homepager_img7").tap("getmoney_bn");
        // Each tap reaches a different check: no amount, then an amount of 3, then no account
        // chosen, then too much for the 80.00 balance.
        assertEquals(app.top().getString(R.string.qingsrtxje), app.toast());
        app.type("getmoney_et", "3").tap("getmoney_bn");
        assertEquals(app.top().getString(R.string.qingtxjebndy5), app.toast());
        app.type("getmoney_et", "100").tap("getmoney_bn");
        assertEquals(app.top().getString(R.string.qingxztxfs), app.toast());
        app.tap("getmoney_layout").pick("dialog_getmoney_listview", 0).tap("getmoney_bn");
        assertEquals("可提现金额不足，最多可提现¥80.00", app.toast());
        // None of the refused attempts may have created a withdrawal.
        assertTrue(server.store().withdrawals.isEmpty());

        app.type("getmoney_et", "60").tap("getmoney_bn");
        assertEquals("提现申请已提交", app.toast());
        assertEquals("HomePager", screen());
        Store.Withdrawal w = server.store().withdrawals.get(0);
        assertEquals(new BigDecimal("60"), w.money);
        assertEquals(a.id, w.bankId);
        app.tap("homepager_img7");
        // 80 paid less the 60 just withdrawn leaves 20.00 available, with the 60.00 shown as
        // frozen.
        assertEquals("¥20.00", app.text("getmoney_totalMoney"));
        assertEquals("¥60.00", app.text("getmoney_deadmoney"));
    }

    /** Twelve withdrawals, a day apart from 2026-03-02 09:00, and their history opened from home. */
    private LocalDateTime historyOfTwelve() {
        merchantAtHome();
        LocalDateTime t = LocalDateTime.of(2026, 3, 1, 9, 0);
        for (int i = 1; i <= 12; i++) {
            // i + "0" gives 10, 20 … 120, so withdrawal i is worth i × 10 and falls i days after
            // t. The newest is 120.
            withdrawal(i + "0", t.plusDays(i));
        }
        // top_extra on the balance screen opens the history, and the wait lets its first page
        // load.
        app.tap("homepager_img7").tap("top_extra").waitFor(1.5);
        return t;
    }

    @Test
    public void historyShowsTheWithdrawalsNewestFirstByPagesAndRefreshReloads() {
        LocalDateTime t = historyOfTwelve();
        assertEquals("GetMoney_Details", screen());
        // The first page holds 10 rows, and row 0 is the newest, withdrawal 12 at 120.00. Only one
        // list request has been made so far.
        assertEquals(10, rows("getmoney_details_xListView"));
        String show = app.show();
        assertTrue(show, show.contains("row 0: " + app.top().getString(R.string.tixsj2) + "2026-03-13 09:00:00 | "
                + app.top().getString(R.string.tixje2) + "120.00 | " + app.top().getString(R.string.zhuangt2) + "处理中 |"));
        assertEquals(1, server.log().stream().filter(l -> l.contains("get_withdraw_cash_list")).count());

        // Scrolling to the end loads the remaining 2, so row count 12 includes the oldest,
        // withdrawal 1.
        app.scroll("getmoney_details_xListView").waitFor(1.5);
        assertEquals(12, rows("getmoney_details_xListView"));
        assertTrue(app.show().contains(": " + app.top().getString(R.string.tixsj2) + "2026-03-02 09:00:00"));

        // A newer withdrawal 20 days after t is added, then the pull reloads from page one. The
        // list drops back to 10 rows with the new one on top.
        withdrawal("5", t.plusDays(20));
        app.pull("getmoney_details_xListView").waitFor(1.5);
        assertEquals(10, rows("getmoney_details_xListView"));
        assertTrue(app.show().contains("row 0: " + app.top().getString(R.string.tixsj2) + "2026-03-21 09:00:00"));
    }

    @Test
    public void aLonePointAsksForTheAmount() {
        merchantAtHome();
        // A lone decimal point is treated like an empty amount and the screen stays put.
        app.tap("homepager_img7").type("getmoney_et", ".").tap("getmoney_bn");
        assertEquals(app.top().getString(R.string.qingsrtxje), app.toast());
        assertEquals("GetMoney", screen());
    }

    @Test
    public void aFailedOrUnreadableAnswerClosesTheWaitAndSaysSo() {
        merchantAtHome();
        account();
        // LinkedHashMap keeps the routes in insertion order, so the failures run in a fixed
        // sequence. Each step opens its screen fresh with an intent and ends at the action that
        // calls its route.
        Map<String, Runnable> steps = new LinkedHashMap<>();
        steps.put("withdraw_cash", () -> {
            app.open(new Intent(app.app(), GetMoney.class)).tap("getmoney_layout").pick("dialog_getmoney_listview", 0);
            app.type("getmoney_et", "60");
            // Resetting just before the tap drops toasts raised while the screen opened, so only
            // what follows the failing request remains.
            ShadowToast.reset();
            app.tap("getmoney_bn");
        });
        steps.put("get_bank_list", () -> {
            app.open(new Intent(app.app(), GetMoney.class));
            ShadowToast.reset();
            app.tap("getmoney_layout");
        });
        steps.put("get_withdraw_cash_list", () -> app.open(new Intent(app.app(), GetMoney_Details.class)).waitFor(1.5));
        steps.put("get_withdraw_cash_data", () -> app.open(new Intent(app.app(), GetMoney.class)));
        steps.put("add_settlement_bank", () -> {
            app.open(new Intent(app.app(), GetMoneyCreateBank.class)).tap("getmoney_createbank_layout1");
            app.pick("dialog_getmoney_listview", 0).type("getmoney_createbank_name", "Li Lei");
            app.type("getmoney_createbank_account", "6222020200112233445");
            ShadowToast.reset();
            app.tap("top_extra");
        });
        steps.put("get_bank_type", () -> {
            app.open(new Intent(app.app(), GetMoneyCreateBank.class));
            app.tap("getmoney_createbank_layout1");
        });
        for (Map.Entry<String, Runnable> step : steps.entrySet()) {
            for (boolean drop : new boolean[]{false, true}) {
                // Each route fails twice, first with a garbled answer and then with none. The step
                // reruns from a fresh screen each time, and back closes it.
                if (drop) {
                    server.drop(step.getKey());
                } else {
                    server.garble(step.getKey());
                }
                ShadowToast.reset();
                step.getValue().run();
                failureShown();
                app.back();
            }
        }
        // Both failed withdraw_cash attempts must leave no withdrawal behind.
        assertTrue(server.store().withdrawals.isEmpty());
    }

    @Test
    public void loadingMoreJustAfterAPullTakesTheSecondPage() {
        historyOfTwelve();
        // A scroll straight after a pull, before the refresh has answered, must still fetch the
        // second page. The list ends at 12 rows, oldest included.
        app.pull("getmoney_details_xListView").scroll("getmoney_details_xListView").waitFor(2.5);
        assertEquals(12, rows("getmoney_details_xListView"));
        assertTrue(app.show().contains(": " + app.top().getString(R.string.tixsj2) + "2026-03-02 09:00:00"));
    }
}
