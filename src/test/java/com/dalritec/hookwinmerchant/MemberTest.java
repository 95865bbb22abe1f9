/*
 * Tests the member screens: the member list with paging, search and the setting that shares
 * members between shops; adding and editing members; creating a level from the level picker; and
 * choosing a member for a sale at the cashier. Members and levels are seeded straight into the
 * stub store, and saved values are read back from the same store objects. The failure tests make
 * each route answer text that is not JSON and then nothing at all. Since a dropped route stays
 * dropped, routes fail in an order where no later step needs an earlier one.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubserver.Store;

public class MemberTest extends AppTest {

    /**
     * Read from the store again on each call, so values the server saved are seen.
     */
    private Store.User merchant() {
        return server.store().userByUsername("13800000001");
    }

    /**
     * Walks the store's members in order and returns the first with this name, or null when none
     * has it.
     */
    private Store.Member memberByName(String name) {
        for (Store.Member m : server.store().members.values()) {
            if (m.name.equals(name)) return m;
        }
        return null;
    }

    /**
     * Counts the adapter's rows, which include rows added by later pages.
     */
    private int rows(String list) {
        return ((ListView) app.find(list)).getAdapter().getCount();
    }

    /**
     * Resolves the resource through the application rather than through a screen.
     */
    private String str(int id) {
        return app.app().getString(id);
    }

    @Test
    public void memberListPagesSearchesAndOpensAMember() {
        merchantAtHome();
        Store.MemberLevel gold = level("Gold");
        for (int i = 1; i <= 12; i++) {
            // Twelve members in the home shop: for i = 2 that is Member 2, with mobile
            // 13900000002, card C102 and 2 points.
            member(gold, "Member " + i, String.format("139000000%02d", i), "C" + (100 + i)).points = i;
        }
        memberByName("Member 2").sex = "女";
        // A second shop of the same trader, and one member placed in it.
        Store.Shop other = new Store.Shop();
        other.id = server.store().newId();
        other.traderId = merchant().traderId;
        server.store().shops.put(other.id, other);
        member(gold, "Other Shop", "13900000099", "X1").shopId = other.id;
        app.tap("homepager_img6").waitFor(1.5);
        assertEquals("UserManage", screen());
        // The first page holds 10 of the 12 home-shop members.
        assertEquals(10, rows("usermanage_xListView"));
        assertTrue(app.show(), app.show().contains("row 1: Member 2  女 | " + str(R.string.shoujhm) + ":13900000002 | "
                + str(R.string.h5_huiykh) + ":C102 | " + str(R.string.jif) + ":2 |"));

        // Scrolling to the end adds the last 2 rows, and a pull keeps all 12.
        app.scroll("usermanage_xListView").waitFor(1.5);
        assertEquals(12, rows("usermanage_xListView"));
        app.pull("usermanage_xListView").waitFor(1.5);
        assertEquals(12, rows("usermanage_xListView"));

        // A member of the trader's other shop shows only while the trader shares members between shops.
        app.type("usermanage_edit", "Other").tap("usermanage_search");
        assertEquals(0, rows("usermanage_xListView"));
        server.store().settings(merchant().traderId).membersShared = true;
        app.tap("usermanage_search");
        assertEquals(1, rows("usermanage_xListView"));

        // "Member 1" matches the names Member 1, 10, 11 and 12, so the search shows four rows.
        app.type("usermanage_edit", "Member 1").tap("usermanage_search");
        assertEquals(4, rows("usermanage_xListView"));
        // Searches also match a mobile or a card number; C105 finds Member 5, whose details then
        // open.
        app.type("usermanage_edit", "13900000007").tap("usermanage_search");
        assertEquals(1, rows("usermanage_xListView"));
        app.type("usermanage_edit", "C105").tap("usermanage_search");
        assertEquals(1, rows("usermanage_xListView"));
        app.pick("usermanage_xListView", 0);
        assertEquals("UserInfo", screen());
        assertEquals("Member 5", app.text("userinfo_name"));
    }

    @Test
    public void newMemberIsSavedWithEveryField() {
        merchantAtHome();
        level("Gold");
        app.tap("homepager_img2");
        assertEquals("NewUser", screen());
        // Every field of the form is filled before saving.
        app.type("newuser_cardnum", "C001").type("newuser_name", "Han Meimei").type("newuser_phone1", "13900000011");
        app.type("new_user_idcard", "110101199005170022").type("newuser_phone2", "13900000012").type("newuser_pwd", "card-pw");
        app.tap("newuser_level_layout");
        assertEquals("SelectUserLevel", screen());
        app.pick("selectuserlevel_xListView", 0);
        assertEquals("Gold", app.text("newuser_level"));
        // Female sex and status row 1 are chosen, and row 1 is stored as "2". The date dialog
        // writes the birth date without zero padding.
        app.tap("newuser_female").pick("newuser_state", 1);
        app.tap("newuser_birth_layout").date(1990, 5, 17).button(0);
        assertEquals("1990-5-17", app.text("newuser_birth"));
        app.tap("top_extra");

        // Saving returns home, and the new member belongs to the merchant's shop and starts with
        // the trader's registration points.
        assertEquals("HomePager", screen());
        assertEquals("会员已添加", app.toast());
        Store.Member m = memberByName("Han Meimei");
        assertEquals("C001", m.cardNo);
        assertEquals("13900000011", m.mobile);
        assertEquals("110101199005170022", m.idCard);
        assertEquals("13900000012", m.referMobile);
        assertEquals("card-pw", m.password);
        assertEquals("Gold", server.store().memberLevels.get(m.levelId).name);
        assertEquals("女", m.sex);
        assertEquals("2", m.status);
        assertEquals("1990-5-17", m.birthday);
        assertEquals(merchant().shopId, m.shopId);
        assertEquals(server.store().settings(m.traderId).pointsRegister, m.points);
    }

    @Test
    public void newMemberNeedsNameMobileCardAndLevelAndAFreeCardNumber() {
        merchantAtHome();
        member(level("Gold"), "Li Lei", "13900000001", "C001");
        app.tap("homepager_img2");
        // The request count must not change while name, mobile (12345 fails), card number and
        // level are checked in that order, so all four checks run in the app.
        long before = server.requestCount();
        app.tap("top_extra");
        assertEquals(str(R.string.qingsrhyxm), app.toast());
        app.type("newuser_name", "Han Meimei").tap("top_extra");
        assertEquals(str(R.string.qingsrhysjh), app.toast());
        app.type("newuser_phone1", "12345").tap("top_extra");
        assertEquals(str(R.string.qingsrhysjh), app.toast());
        app.type("newuser_phone1", "13900000011").tap("top_extra");
        assertEquals(str(R.string.qingsrhykh), app.toast());
        app.type("newuser_cardnum", "C001").tap("top_extra");
        assertEquals(str(R.string.qingsrhyjb), app.toast());
        assertEquals(before, server.requestCount());

        // Once a level is picked the request goes out, and the server refuses card C001, which Li
        // Lei holds. The form stays open and no member is added.
        app.tap("newuser_level_layout").pick("selectuserlevel_xListView", 0).tap("top_extra");
        assertEquals("NewUser", screen());
        assertEquals("该会员卡号已存在", app.toast());
        assertNull(memberByName("Han Meimei"));
    }

    @Test
    public void memberDetailsAreShownAndSavedKeepingAnEmptyPassword() {
        merchantAtHome();
        Store.MemberLevel gold = level("Gold");
        level("Silver");
        Store.Member m = member(gold, "Li Lei", "13900000001", "C001");
        m.idCard = "110101199005170011";
        m.birthday = "1990-5-17";
        m.sex = "女";
        m.status = "2";
        m.password = "card-pw";
        m.referMobile = "13900000099";
        // In English: the sex the Chinese screens stored shows and saves in English.
        PreferencesUtils.putString(app.app(), "language", "en");
        // Language en is set before the list opens.
        app.tap("homepager_img6").waitFor(1.5).pick("usermanage_xListView", 0);
        assertEquals("UserInfo", screen());
        assertEquals("C001", app.text("userinfo_cardnum"));
        assertEquals("13900000001", app.text("userinfo_phone1"));
        assertEquals("110101199005170011", app.text("userinfo_idcard"));
        assertEquals("1990-5-17", app.text("userinfo_birth"));
        assertEquals("Gold", app.text("userinfo_level"));
        // Status "2" appears as spinner position 1, and the password field is shown empty even
        // though a password is stored.
        assertEquals(1, ((Spinner) app.find("userinfo_state")).getSelectedItemPosition());
        assertEquals("", app.text("userinfo_pwd"));
        assertTrue(app.show().contains("userinfo_female TextView \"Female\""));
        // The stored sex is marked by the female tile's background colour.
        assertEquals(0xffe64e40, ((android.graphics.drawable.ColorDrawable) app.find("userinfo_female").getBackground()).getColor());

        // Name, mobile, card, level, sex and status change, while the password and referrer fields
        // stay as shown.
        app.type("userinfo_name", "Li Lei Jr").type("userinfo_phone1", "13900000002").type("userinfo_cardnum", "C002");
        app.tap("userinfo_level_layout").pick("selectuserlevel_xListView", 1);
        app.tap("userinfo_male").pick("userinfo_state", 0).tap("top_extra");

        // Saving returns to the list, which reloads with the new name and "Male". The store holds
        // "男" and status "1", and the empty password field leaves "card-pw" in place.
        assertEquals("UserManage", screen());
        assertEquals("The member has been saved", app.toast());
        app.waitFor(1.5);
        assertTrue(app.show().contains("Li Lei Jr  Male"));
        assertEquals("13900000002", m.mobile);
        assertEquals("C002", m.cardNo);
        assertEquals("Silver", server.store().memberLevels.get(m.levelId).name);
        assertEquals("男", m.sex);
        assertEquals("1", m.status);
        assertEquals("card-pw", m.password);
        assertEquals("13900000099", m.referMobile);
    }

    @Test
    public void aNewLevelGoesBackToTheFormThatAskedForIt() {
        merchantAtHome();
        app.tap("homepager_img2").type("newuser_name", "Han Meimei");
        // In the level picker, the top button opens level creation. The name typed on the form
        // must still be there after the round trip.
        app.tap("newuser_level_layout").tap("top_extra");
        assertEquals("CreateUserLevel", screen());
        app.tap("top_extra");
        assertEquals(str(R.string.qingsrjbmc), app.toast());
        // Name, money, points rate and discount are stored as typed, and the decimals are compared
        // by value.
        app.type("createuserlevel_name", "Silver").type("createuserlevel_money", "500");
        app.type("createuserlevel_jifen", "2").type("createuserlevel_zhekou", "8.5").tap("top_extra");

        // Saving returns straight to the new-member form with the new level selected.
        assertEquals("NewUser", screen());
        assertEquals("Han Meimei", app.text("newuser_name"));
        assertEquals("Silver", app.text("newuser_level"));
        Store.MemberLevel l = server.store().memberLevels.values().iterator().next();
        assertEquals("Silver", l.name);
        assertEquals(0, new BigDecimal("500").compareTo(l.money));
        assertEquals(0, new BigDecimal("2").compareTo(l.pointsRate));
        assertEquals(0, new BigDecimal("8.5").compareTo(l.discount));

        // The member is saved with the new level's id, and the picker now lists that level.
        app.type("newuser_phone1", "13900000011").type("newuser_cardnum", "C001").tap("top_extra");
        assertEquals(l.id, memberByName("Han Meimei").levelId);
        app.tap("homepager_img2").tap("newuser_level_layout");
        assertTrue(app.show().contains("row 0: Silver |"));
    }

    @Test
    public void pickingAMemberForASaleListsActiveMembersAndReturnsOneToTheCart() {
        merchantAtHome();
        Store.MemberLevel gold = level("Gold");
        // Gold gives discount 8.5 and points rate 2, and the trader's yuanPerPointBuy is 1.
        gold.discount = new BigDecimal("8.5");
        gold.pointsRate = new BigDecimal("2");
        server.store().settings(merchant().traderId).yuanPerPointBuy = BigDecimal.ONE;
        member(gold, "Li Lei", "13900000001", "C001").points = 35;
        // Lily has status "2" and must not appear in the picker, which leaves Li Lei and Lucy.
        member(gold, "Lily", "13900000002", "C002").status = "2";
        member(gold, "Lucy", "13900000003", "C003");
        // The keypad keys 1, 0, 0 enter a sale of 100.
        app.tap("homepager_img3").tap("collect_money_img1").tap("collect_money_img0").tap("collect_money_img0");
        app.tap("collect_money_confirm");
        assertEquals("AccountsDetails", screen());
        app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(1.5);
        assertEquals("SelectUser", screen());
        assertEquals(2, rows("selectuser_xListView"));
        assertFalse(app.show().contains("Lily"));
        app.type("selectuser_edit", "C001").tap("selectuser_search").waitFor(1.5);
        assertEquals(1, rows("selectuser_xListView"));
        app.pick("selectuser_xListView", 0);

        assertEquals("AccountsDetails", screen());
        assertEquals("Li Lei", app.text("accountsDetails_username"));
        assertEquals("13900000001", app.text("accountsDetails_phone"));
        assertEquals("35", app.text("accountsDetails_integral"));
        assertEquals("C001", app.text("accountsDetails_cardNum"));

        // The member's level sets the price and the points at the cashier.
        app.tap("accountsDetails_confirm").button(0);
        assertEquals("Payfor", screen());
        // 100 at discount 8.5 is 85.00 with 15.00 off, and 85 × 2 gives 170 points.
        assertEquals("85.00", app.text("payfor_price2"));
        assertEquals("15.00", app.text("payfor_discount"));
        assertEquals("170", app.text("payfor_count"));
    }

    /** N members of a level Gold, named Member 1 to Member N. */
    private void members(int n) {
        Store.MemberLevel gold = level("Gold");
        for (int i = 1; i <= n; i++) {
            // Same numbering as the list test: Member i has mobile 139000000 plus i in two digits
            // and card C(100 + i).
            member(gold, "Member " + i, String.format("139000000%02d", i), "C" + (100 + i));
        }
    }

    /** From home, a sale of 10 yuan up to the screen that picks its member. */
    private void toPicker() {
        // The keypad keys 1, 0 make a sale of 10.
        app.tap("homepager_img3").tap("collect_money_img1").tap("collect_money_img0").tap("collect_money_confirm");
        app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(1.5);
    }

    /**
     * ROUTE answers a page that is no JSON, then nothing at all: each time ACT ends with no waiting dialog and the
     * network error shown, and a screen that ACT opened is left again.
     */
    private void failsTwice(String route, Runnable act) {
        for (int i = 0; i < 2; i++) {
            // The first pass garbles the route, and the second drops it for the rest of the test.
            if (i == 0) server.garble(route); else server.drop(route);
            // The starting screen is noted, so that back returns to it when the action opened
            // another screen.
            String from = screen();
            // Toasts are cleared, so the failure check sees only this pass's toasts.
            ShadowToast.reset();
            act.run();
            failureShown();
            if (!screen().equals(from)) app.back();
        }
    }

    @Test
    public void everyMemberScreenSaysWhenTheNetworkFails() {
        merchantAtHome();
        member(level("Gold"), "Li Lei", "13900000001", "C001");
        app.tap("homepager_img2").type("newuser_name", "Han Meimei").type("newuser_phone1", "13900000011");
        app.type("newuser_cardnum", "C002").tap("newuser_level_layout").pick("selectuserlevel_xListView", 0);
        // Saving fails first, while the form is filled. The level list fails next, then update,
        // then member info, and the member list goes last because both member steps open it.
        failsTwice("add_member", () -> app.tap("top_extra"));
        failsTwice("get_member_level", () -> app.tap("newuser_level_layout"));
        app.back().tap("homepager_img6").waitFor(1.5).pick("usermanage_xListView", 0);
        // The member opened above with get_member_info still working; only saving fails here.
        failsTwice("update_member", () -> app.tap("top_extra"));
        app.back();
        failsTwice("get_member_info", () -> app.waitFor(1.5).pick("usermanage_xListView", 0));
        failsTwice("get_member_list", () -> app.back().tap("homepager_img6").waitFor(1.5));
    }

    @Test
    public void thePickerSaysWhenTheNetworkFails() {
        merchantAtHome();
        members(1);
        // The picker opens once with its route working, then back leaves it, so each pass starts
        // from payment details.
        toPicker();
        app.back();
        failsTwice("get_member_list", () -> app.tap("accountsDetails_layout").tap("dialog_selectuser_layout1").waitFor(2));
    }

    @Test
    public void thePickerReloadsOnAPullAndPagesASearchToItsLastPartPage() {
        merchantAtHome();
        members(15);
        toPicker();
        // The rename is made only in the store, so only the pull can show it.
        memberByName("Member 1").name = "Member 1 renamed";
        app.pull("selectuser_xListView").waitFor(1.5);
        assertTrue(app.show(), app.show().contains("Member 1 renamed"));

        // A search asks for one page, and scrolling to its end for the five members left.
        app.type("selectuser_edit", "Member").tap("selectuser_search").waitFor(1.5);
        // Fifteen members match: the first page has 10 rows, and scrolling adds the last 5.
        assertEquals(10, rows("selectuser_xListView"));
        app.scroll("selectuser_xListView").waitFor(1.5);
        assertEquals(15, rows("selectuser_xListView"));
    }

    @Test
    public void aSearchTappedTwiceListsEachMemberOnce() {
        merchantAtHome();
        members(12);
        app.tap("homepager_img6").waitFor(1.5);
        // Two clicks come before any answer arrives. The list must hold the first page once, 10
        // rows and not 20.
        app.find("usermanage_search").performClick();
        app.find("usermanage_search").performClick();
        app.waitFor(1.5);
        assertEquals(10, rows("usermanage_xListView"));
    }
}
