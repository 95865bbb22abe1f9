/*
 * Drives the merchant app's settings screens through the UI and checks each change against the
 * stub server's store, which every test reads fresh. Drawer row 2 opens the system switches and
 * order close time, and row 3 opens the points rules, each edited on its own screen. One test then
 * checks that the cashier obeys the changed rules. The last test makes each save and load route
 * fail, first garbled and then dropped, and expects the failure to be reported.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import stubserver.Store;

public class SettingsTest extends AppTest {

    /**
     * Looks up the trader of the logged-in user 13800000001 on every call, so assertions see what
     * the last save wrote rather than a stale copy.
     */
    private Store.Settings settings() {
        return server.store().settings(server.store().userByUsername("13800000001").traderId);
    }

    private boolean checked(String id) {
        return ((CheckBox) app.find(id)).isChecked();
    }

    /**
     * Row 2 of the left list leads to SystemSettingsActivity and row 3 to IntegralPatternActivity,
     * as the tests assert after each call.
     */
    private void openDrawerItem(int n) {
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", n);
    }

    @Test
    public void systemSettingsShowTheStoredSwitchesAndSaveChanges() {
        merchantAtHome();
        openDrawerItem(2);
        assertEquals("SystemSettingsActivity", screen());
        assertTrue(checked("cb_ssa_money"));
        assertTrue(checked("cb_ssa_integral"));
        assertFalse(checked("cb_ssa_hygx"));
        assertEquals("1800" + app.app().getString(R.string.miaohzdgb2), app.text("tv_ssa_time"));

        // Tapping a row toggles its checkbox, so money goes on to off and hygx goes off to on, and
        // top_extra saves. The assertions below show the mapping: cb_ssa_money is
        // memberPayPassword, cb_ssa_integral is memberPointsPassword and cb_ssa_hygx is
        // membersShared.
        app.tap("ll_ssa_money").tap("ll_ssa_hygx").tap("top_extra");
        assertEquals(app.app().getString(R.string.xiugcg), app.toast());
        assertEquals("HomePager", screen());
        assertFalse(settings().memberPayPassword);
        assertTrue(settings().memberPointsPassword);
        assertTrue(settings().membersShared);

        // Reopening the screen reloads the switches from the server, which proves the save
        // round-trips and is not only local checkbox state.
        openDrawerItem(2);
        assertFalse(checked("cb_ssa_money"));
        assertTrue(checked("cb_ssa_integral"));
        assertTrue(checked("cb_ssa_hygx"));
    }

    @Test
    public void orderCloseTimeIsSavedAndShownBackAndMayNotBeEmpty() {
        merchantAtHome();
        openDrawerItem(2);
        app.tap("ll_ssa_time");
        assertEquals("SystemOrderCloseTimeActivity", screen());
        assertEquals("1800", app.text("et_socta_time"));
        // An empty time is refused with a toast and the screen stays open, so nothing reaches the
        // server.
        app.type("et_socta_time", "").tap("top_extra");
        assertEquals(app.app().getString(R.string.shijbnwk), app.toast());
        assertEquals("SystemOrderCloseTimeActivity", screen());

        app.type("et_socta_time", "600").tap("top_extra");
        assertEquals("SystemSettingsActivity", screen());
        assertEquals("600" + app.app().getString(R.string.miaohzdgb2), app.text("tv_ssa_time"));
        assertEquals(600, settings().orderDeadline);
    }

    @Test
    public void pointsRulesAreShownAndAnEditedRuleIsSavedAndShownBack() {
        merchantAtHome();
        openDrawerItem(3);
        assertEquals("IntegralPatternActivity", screen());
        assertEquals(String.format(app.app().getString(R.string.yuans1gjf), "1"), app.text("tv_ipa_1"));
        assertEquals(String.format(app.app().getString(R.string.gejf), "10"), app.text("tv_ipa_2"));
        assertEquals(String.format(app.app().getString(R.string.gejfkdx1y), "100"), app.text("tv_ipa_9"));

        app.tap("ll_ipa_1");
        assertEquals("IntegralSetUpActivity", screen());
        assertEquals("1", app.text("et_isua_s"));
        // BigDecimal.equals compares scale too, so the stored value must be exactly 2.5, not 2.50.
        app.type("et_isua_s", "2.5").tap("top_extra");
        assertEquals("修改成功", app.toast());
        assertEquals("IntegralPatternActivity", screen());
        assertEquals(String.format(app.app().getString(R.string.yuans1gjf), "2.5"), app.text("tv_ipa_1"));
        assertEquals(new BigDecimal("2.5"), settings().yuanPerPointBuy);
    }

    @Test
    public void aPointsRuleMayNotBeEmptyOrZero() {
        merchantAtHome();
        openDrawerItem(3);
        // Row 9 edits the rule stored as pointsPerYuan. Empty and zero are each refused with their
        // own message, and the stored 100 is unchanged.
        app.tap("ll_ipa_9").type("et_isua_s", "").tap("top_extra");
        assertEquals(app.app().getString(R.string.shuzbnwk), app.toast());
        app.type("et_isua_s", "0").tap("top_extra");
        assertEquals("请输入正确的数值", app.toast());
        assertEquals("IntegralSetUpActivity", screen());
        assertEquals(new BigDecimal("100"), settings().pointsPerYuan);
    }

    @Test
    public void theCashierFollowsThePointsRulesAndThePointsPasswordSetting() {
        merchantAtHome();
        Store.Member m = member(level("Silver"), "Han Mei", "13900000009", "C1");
        m.points = 1000;
        openDrawerItem(3);
        // After these edits a point costs 2 yuan to earn and 50 points pay 1 yuan. The toggle
        // turns the points password off, because it started on.
        app.tap("ll_ipa_1").type("et_isua_s", "2").tap("top_extra");
        app.tap("ll_ipa_9").type("et_isua_s", "50").tap("top_extra").back();
        openDrawerItem(2);
        app.tap("ll_ssa_integral").tap("top_extra");
        assertFalse(settings().memberPointsPassword);

        // 9 yuan at 2 yuan a point earn 4 points; 450 points pay 9 yuan, with no password asked.
        app.tap("homepager_img3").tap("collect_money_img9").tap("collect_money_confirm");
        // The wait lets the member list load before row 0, the only member, is picked.
        app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(1.5).pick("selectuser_xListView", 0);
        app.tap("accountsDetails_confirm").button(0);
        assertEquals("4", app.text("payfor_count"));
        // Row 5 of the pay modes opens the points dialog whose fields are checked next. 450 points
        // divided by 50 points a yuan gives 9.00.
        app.pick("payfor_mode", 5).type("dialog_payfor_integral_et1", "450");
        assertEquals("9.00", app.text("dialog_payfor_integral_tv3"));
        assertFalse(app.has("dialog_payfor_integral_et2"));
        app.tap("dialog_payfor_integral_btnConfirm").waitFor(1);
        assertEquals("HomePager", screen());
        // m is the store's own object, so the server's update shows on it directly: 1000 - 450
        // spent + 4 earned = 554.
        assertEquals(1000 - 450 + 4, m.points);
    }

    /** Saves on the showing screen while ROUTE answers garbled, then not at all (the ways a request fails). */
    private void saveFails(String route, List<Consumer<String>> ways) {
        // The screen stays open after each failure, so the next way retries the same save and the
        // caller can go on from that screen.
        for (Consumer<String> way : ways) {
            way.accept(route);
            app.tap("top_extra");
            failureShown();
        }
    }

    @Test
    public void failedLoadsAndSavesCloseTheDialogAndSaySo() {
        merchantAtHome();
        List<Consumer<String>> ways = List.of(server::garble, server::drop);
        openDrawerItem(2);
        saveFails("update_member_set_param", ways);
        app.tap("ll_ssa_time").type("et_socta_time", "600");
        saveFails("update_order_set", ways);
        // Backs out of the close-time screen and then the settings screen to reach home.
        app.back().back();
        openDrawerItem(3);
        app.tap("ll_ipa_1").type("et_isua_s", "2");
        saveFails("update_point_set", ways);
        app.back().back();
        // With get_sys_param failing, each of the three screens that loads it must report the
        // failure: system settings, the points rules and the rule editor.
        for (Consumer<String> way : ways) {
            way.accept("get_sys_param");
            openDrawerItem(2);
            failureShown();
            app.back();
            openDrawerItem(3);
            failureShown();
            app.tap("ll_ipa_1");
            failureShown();
            app.back().back();
        }
    }
}
