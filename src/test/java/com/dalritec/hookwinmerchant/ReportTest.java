/*
 * Checks the data-report hub and its reports against orders seeded into the stub store. atHub
 * signs the merchant in and adds a member with two sales today, then opens the hub. The asserted
 * totals combine those sales with the store's seed orders: the shop total 528.00 is 48.00 of
 * sales, plus a 200.00 top-up, plus 280.00 of count charges. Other tests check paging,
 * pull-to-refresh, the filter screens and the title popup. They also make server routes fail and
 * check that a failure is shown.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import stubserver.Store;

public class ReportTest extends AppTest {
    /**
     * Fixed when the test object is built; every sale for "today" is placed on this date, so the
     * monthly reports include it.
     */
    private final LocalDate today = LocalDate.now();

    /** The merchant on the data-report hub, with a member who bought twice today (the seed orders add a top-up and a count-charge). */
    private Store store;
    private Store.User owner;

    /**
     * Must run first in each test, because it fills store and owner for sale().
     */
    private void atHub() {
        merchantAtHome();
        store = server.store();
        owner = store.userByUsername("13800000001");
        synchronized (store) {
            Store.Member m = new Store.Member();
            m.id = store.newId();
            m.traderId = owner.traderId;
            m.shopId = owner.shopId;
            m.name = "Wang Fang";
            m.mobile = "13700000001";
            m.cardNo = "1001";
            store.members.put(m.id, m);
            // S1 pays 2 × 15.00 = 30.00 by method "1" and gives 30 points. S2 is 20.00 cut to
            // 18.00, paid by method "5". So sales total 48.00 paid against 50.00 original.
            Store.Order tea = sale("S1", "1", m, "Green Tea", 2, "15.00", "30.00", today.atTime(9, 0));
            tea.givenPoints = 30;
            sale("S2", "5", m, "Milk Tea", 1, "20.00", "18.00", today.atTime(0, 0, 3));
        }
        app.tap("homepager_img8");
    }

    /** A paid sale of NUM pieces of goods NAME at PRICE, paid MONEY by PAY_METHOD, taken by the owner. */
    private Store.Order sale(String code, String payMethod, Store.Member m, String name, int num, String price, String money,
            LocalDateTime at) {
        // Lines carry an empty goods id and image, so the reports group them by name alone.
        Store.OrderLine line = new Store.OrderLine();
        line.goodsId = "";
        line.name = name;
        line.img = "";
        line.price = new BigDecimal(price);
        line.num = num;
        Store.Order o = new Store.Order();
        o.code = code;
        o.traderId = owner.traderId;
        o.shopId = owner.shopId;
        o.userId = owner.id;
        // A null member becomes an empty member id, which makes the sale a walk-in sale.
        o.memberId = m == null ? "" : m.id;
        o.type = "1";
        o.lines.add(line);
        // The original money is price × quantity, and the paid money is set on its own. The gap
        // between the two is what separates the reports' paid and original totals.
        o.originalMoney = line.price.multiply(BigDecimal.valueOf(num));
        o.payMoney = new BigDecimal(money);
        o.payMethod = payMethod;
        o.state = Store.Order.PAID;
        o.createTime = at;
        o.payTime = at;
        store.orders.add(o);
        return o;
    }

    private String period(LocalDate from, LocalDate to) {
        // Months and days are not zero-padded, so January 1, 2020 reads "2020-1-1".
        return from.getYear() + "-" + from.getMonthValue() + "-" + from.getDayOfMonth() + " to "
                + to.getYear() + "-" + to.getMonthValue() + "-" + to.getDayOfMonth();
    }

    @Test
    public void reportsAndFiltersSayWhenTheNetworkFails() {
        atHub();
        String[][] reports = {{"ll_dra_0", "get_shop_water"}, {"ll_dra_2", "get_topup_water"},
                {"ll_dra_5", "get_goodssales_water"}, {"ll_dra_10", "get_sales_reports"}};
        // Garbled answers first: a dropped route stays dropped.
        for (boolean drop : new boolean[]{false, true}) {
            for (String[] r : reports) {
                for (String route : new String[]{r[1], r[1] + "_conditions"}) {
                    if (drop) {
                        server.drop(route);
                    } else {
                        server.garble(route);
                    }
                }
                ShadowToast.reset();
                app.tap(r[0]);
                failureShown();
                ShadowToast.reset();
                app.tap("top_btn_bj2");
                failureShown();
                app.back().back();
            }
        }
    }

    @Test
    public void filterScreenThatFailedToLoadKeepsTheFilter() {
        atHub();
        app.tap("ll_dra_0").tap("top_btn_bj2").pick("gv_drshopsa_1", 0).tap("top_extra");
        // Picking the first filter choice narrows the shop report to 48.00, the two sales.
        assertEquals("48.00", app.text("tv_drshopa_ss"));
        server.drop("get_shop_water_conditions");
        app.tap("top_btn_bj2").tap("top_extra");
        // When the filter screen fails to load, confirming it again keeps the 48.00 filter rather
        // than resetting it.
        assertEquals("48.00", app.text("tv_drshopa_ss"));
    }

    @Test
    public void pullToRefreshReloadsAShownReport() {
        atHub();
        app.tap("ll_dra_0");
        // 528.00 = 48.00 of sales + 200.00 top-up + 280.00 count charges.
        assertEquals("528.00", app.text("tv_drshopa_ss"));
        synchronized (store) {
            sale("NEW", "1", null, "Water", 1, "2.00", "2.00", today.atTime(0, 0, 5));
        }
        app.pull("lv_drshopa_list").waitFor(1.5);
        // After the pull, the added 2.00 sale gives 530.00 and a fifth row (S1, S2, NEW and the
        // two seed orders).
        assertEquals("530.00", app.text("tv_drshopa_ss"));
        assertEquals(5, ((android.widget.ListView) app.find("lv_drshopa_list")).getAdapter().getCount());
    }

    @Test
    public void salesReportLoadsMoreThanAPage() {
        atHub();
        synchronized (store) {
            for (int i = 0; i < 100; i++) {
                // With one row per goods, the 100 new goods fill the first page exactly.
                sale("G" + i, "1", null, "Goods " + i, 1, "1.00", "1.00", today.atTime(0, 0, 1));
            }
        }
        app.tap("ll_dra_10");
        android.widget.ListView list = (android.widget.ListView) app.find("lv_drsalesreporta_list");
        assertEquals(100, list.getAdapter().getCount());
        app.scroll("lv_drsalesreporta_list").waitFor(1.5);
        // Scrolling loads the next page: the two goods of S1 and S2, for 102 rows.
        assertEquals(102, list.getAdapter().getCount());
    }

    @Test
    public void hubOpensEachReportWithTheMonthsTotals() {
        atHub();
        assertEquals("DataReportActivity", screen());
        String[][] reports = {
                {"ll_dra_0", "DataReportShopActivity", "tv_drshopa_ss", "528.00", "tv_drshopa_ys", "550.00"},
                {"ll_dra_1", "DataReportIntegralActivity", "tv_drintegrala_zs", "30", "tv_drintegrala_sh", "0"},
                {"ll_dra_2", "DataReportRechargeActivity", "tv_drrechargea_cz", "200.00", "tv_drrechargea_xf", "18.00"},
                {"ll_dra_3", "DataReportChargingtimeActivity", "tv_drchargingtimea_ss", "280.00", "tv_drchargingtimea_ys", "300.00"},
                {"ll_dra_4", "DataReportCollectmoneyActivity", "tv_drcollectmoneya_all", "528.00", null, null},
                {"ll_dra_5", "DataReportSaleActivity", "tv_drsalea_ss", "48.00", "tv_drsalea_ys", "50.00"},
                {"ll_dra_10", "DataReportSalesreportActivity", "tv_drsalesreporta_all", "3", null, null},
                {"ll_dra_11", "DataReportReceivingActivity", "tv_drreceivinga_all", "528.00", null, null},
                {"ll_dra_12", "DataReportAchievementActivity", "tv_drachievementa_all", "328.00", null, null},
        };
        for (String[] r : reports) {
            app.tap(r[0]);
            assertEquals(r[1], screen());
            // The report's class name is passed as the assertion message, so a failure names the
            // report. Points: the 30 given for S1. Recharge: the 200.00 top-up, and the 18.00
            // spent by method 5. Goods sales: 2 + 1 = 3 pieces. Achievement: 328.00, which is
            // 528.00 without the 200.00 top-up.
            assertTrue(r[1], app.text(r[2]).contains(r[3]));
            if (r[4] != null) {
                assertTrue(r[1], app.text(r[4]).contains(r[5]));
            }
            app.back();
        }
        // Grouped reports: one row per pay method, per goods, per credited employee.
        app.tap("ll_dra_11");
        String shown = app.show();
        // 230.00 is S1's 30.00 together with the 200.00 top-up, 280.00 is the count charges, and
        // 18.00 is S2.
        assertTrue(shown, shown.contains("230.00") && shown.contains("280.00") && shown.contains("18.00"));
    }

    @Test
    public void shopLedgerShowsTheMonthAndLoadsMoreByPages() {
        atHub();
        synchronized (store) {
            for (int i = 0; i < 9; i++) {
                sale("P" + i, "1", null, "Water", 1, "2.00", "2.00", today.atTime(8, i));
            }
        }
        app.tap("ll_dra_0");
        assertEquals(period(today.withDayOfMonth(1), today), app.text("tv_drshopa_date"));
        // Nine more 2.00 sales give 528.00 + 18.00 = 546.00.
        assertEquals("546.00", app.text("tv_drshopa_ss"));
        // The ledger shows 10 rows per page. Scrolling adds the remaining 3 of the 13 orders: nine
        // new sales, S1, S2 and the two seed orders.
        assertEquals(10, ((android.widget.ListView) app.find("lv_drshopa_list")).getAdapter().getCount());
        app.scroll("lv_drshopa_list").waitFor(1.5);
        assertEquals(13, ((android.widget.ListView) app.find("lv_drshopa_list")).getAdapter().getCount());
        assertTrue(app.show().contains("P0"));
    }

    @Test
    public void pullToRefreshFetchesAnEmptyReportAgain() {
        atHub();
        app.tap("ll_dra_2");
        // No order falls in January 2020, so the report opens empty. The added sale must arrive
        // through the pull alone.
        app.tap("ll_drrechargea_date").dates(2020, 1, 1, 2020, 1, 31).button(0);
        assertEquals("2020-1-1 to 2020-1-31", app.text("tv_drrechargea_date"));
        assertEquals("0.00", app.text("tv_drrechargea_cz"));
        synchronized (store) {
            sale("OLD", "5", store.members.values().iterator().next(), "Milk Tea", 1, "20.00", "20.00",
                    LocalDate.of(2020, 1, 5).atTime(12, 0));
        }
        app.pull("lv_drrechargea_list").waitFor(1.5);
        // The 20.00 paid by method 5 on 2020-1-5 shows as spending once the report is pulled
        // again.
        assertEquals("20.00", app.text("tv_drrechargea_xf"));
        assertTrue(app.show().contains("OLD"));
    }

    @Test
    public void filterChoiceGoesBackAndTheReportFollows() {
        atHub();
        app.tap("ll_dra_4").tap("top_btn_bj2");
        assertEquals("DataReportCollectmoneyScreenActivity", screen());
        String shown = app.show();
        assertTrue(shown, shown.contains("现金") && shown.contains("Main Street") && shown.contains("13800000001"));
        // Choice 1 limits the report to S1's pay method: 230.00, with S1 but not S2.
        app.pick("gv_drcollectmoneysa_1", 1).tap("top_extra");
        assertEquals("DataReportCollectmoneyActivity", screen());
        assertEquals("230.00", app.text("tv_drcollectmoneya_all"));
        shown = app.show();
        assertTrue(shown, shown.contains("S1") && !shown.contains("S2"));
        // The amount and the method each in their own place.
        assertTrue(shown, shown.contains("支付金额：230.00") || shown.contains("支付金额：30.00"));

        // The goods-name filter survives confirming the filter screen again.
        app.back().tap("ll_dra_10").tap("top_btn_bj2").type("et_drsalesreportsa_name", "Green").tap("top_extra");
        // The name filter "Green" keeps only Green Tea's 2 pieces.
        assertEquals("2", app.text("tv_drsalesreporta_all"));
        app.tap("top_btn_bj2");
        assertEquals("Green", app.text("et_drsalesreportsa_name"));
        app.tap("top_extra");
        assertEquals("2", app.text("tv_drsalesreporta_all"));
    }

    @Test
    public void rowOpensItsDetails() {
        atHub();
        app.tap("ll_dra_0").pick("lv_drshopa_list", 0);
        assertEquals("DataReportDetailsActivity", screen());
        String shown = app.show();
        // The details screen shows S1's code, its 30.00, and the member's name.
        assertTrue(shown, shown.contains("S1") && shown.contains("30.00") && shown.contains("Wang Fang")
                && shown.contains("现金") && shown.contains("消费收银"));
    }

    @Test
    public void titlePopupSwitchesReport() {
        atHub();
        // Row 2 of the title popup opens a different report depending on where it is opened:
        // recharge from the shop report, achievement from the sales report. Back returns to the
        // hub in both cases, not to the report the popup was opened from.
        app.tap("ll_dra_0").tap("ll_title2").pick("lv_pdrl_list", 2);
        assertEquals("DataReportRechargeActivity", screen());
        app.back();
        assertEquals("DataReportActivity", screen());
        app.tap("ll_dra_10").tap("ll_title2").pick("lv_pdrl_list", 2);
        assertEquals("DataReportAchievementActivity", screen());
        app.back();
        assertEquals("DataReportActivity", screen());
    }

    @Test
    public void reportsAndTheirFiltersShowANetworkFailure() {
        atHub();
        String[][] reports = {
                {"ll_dra_1", "get_points_water"},
                {"ll_dra_3", "get_acharge_water"},
                {"ll_dra_4", "get_cashier_water"},
                {"ll_dra_11", "get_cashier_statistical"},
                {"ll_dra_12", "get_results_reports"},
        };
        for (String[] r : reports) {
            // The filter screen first, while the report itself still loads; then the report.
            for (String route : new String[]{r[1] + "_conditions", r[1]}) {
                server.garble(route);
                failureShownOn(r[0], route);
                server.drop(route); // takes the place of the garbled answer
                failureShownOn(r[0], route);
            }
        }
    }

    /** Opens report TAP from the hub, and its filter screen if ROUTE is the filter's; sees the failure; back to the hub. */
    private void failureShownOn(String tap, String route) {
        // Clearing the toasts first keeps an earlier failure from passing the check.
        ShadowToast.reset();
        app.tap(tap);
        // A route ending in "_conditions" belongs to the filter screen. That screen must be opened
        // after the report and left again before it, so the helper always ends on the hub.
        boolean filter = route.endsWith("_conditions");
        if (filter) {
            app.tap("top_btn_bj2");
        }
        failureShown();
        app.back();
        if (filter) {
            app.back();
        }
        // The route is the assertion message, so a failure names the route that left the app off
        // the hub.
        assertEquals(route, "DataReportActivity", screen());
    }

    @Test
    public void achievementReportLoadsTheEmployeesPastTheFirstHundred() {
        atHub();
        synchronized (store) {
            for (int i = 0; i < 101; i++) {
                Store.User u = new Store.User();
                u.id = store.newId();
                u.traderId = owner.traderId;
                // The names run 13900001000, 13900001001 and on, so they cannot clash with the
                // owner's.
                u.username = "1390000" + (1000 + i);
                u.name = "Clerk " + i;
                u.type = Store.User.EMPLOYEE;
                u.shopIds.add(owner.shopId);
                store.users.put(u.id, u);
                sale("E" + i, "1", null, "Water", 1, "2.00", "2.00", today.atTime(7, 0)).userId = u.id;
            }
        }
        app.tap("ll_dra_12");
        android.widget.ListView list = (android.widget.ListView) app.find("lv_drachievementa_list");
        assertEquals(100, list.getAdapter().getCount());
        app.scroll("lv_drachievementa_list").waitFor(1.5);
        // There are 101 clerks plus the owner, so 102 employees. The first page shows 100 of them
        // and scrolling loads the last 2.
        assertEquals(102, list.getAdapter().getCount());
    }
}
