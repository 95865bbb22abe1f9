/*
 * End-to-end tests of employee management: the list and its search, the data screen with its
 * sub-screens for password, phones, shops, post, commission and state, and failed requests.
 * Helpers put shops and employees straight into the stub server's store. Each test then opens the
 * list from the second entry of the home drawer and checks both the screens and the stored user.
 * Assertions read fields of store objects the test holds, which the server updates in place when
 * it saves.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dalritec.hookwinmerchant.activity.WelcomeAct;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import stubserver.Store;

public class EmployeeTest extends AppTest {

    /**
     * The owner is the merchant that merchantAtHome registers.
     */
    private Store.User owner() {
        return server.store().userByUsername("13800000001");
    }

    /** A shop of the merchant made in the store, as the back office would. */
    private Store.Shop shop(String name) {
        Store.Shop s = new Store.Shop();
        s.id = server.store().newId();
        s.traderId = owner().traderId;
        s.name = name;
        s.status = "1";
        server.store().shops.put(s.id, s);
        return s;
    }

    /** An employee made in the store: active, post 1, no commission level, working in SHOP. */
    private Store.User employee(String username, String name, String mobile, Store.Shop shop) {
        Store.User u = new Store.User();
        u.id = server.store().newId();
        u.traderId = owner().traderId;
        u.username = username;
        // The password is pw followed by the username; the edit test checks that it stays
        // unchanged.
        u.password = "pw" + username;
        u.name = name;
        u.type = Store.User.EMPLOYEE;
        u.mobiles.add(mobile);
        u.roleId = "1";
        // One shop id, so the data screen's shop field shows the count 1.
        u.shopIds.add(shop.id);
        u.shopId = shop.id;
        server.store().users.put(u.id, u);
        return u;
    }

    private ListView list() {
        return (ListView) app.find("lv_eaa_list");
    }

    private String str(int id) {
        return app.app().getString(id);
    }

    @Test
    public void employeeListShowsTheTradersEmployeesAndSearches() {
        merchantAtHome();
        Store.Shop main = server.store().shops.get(owner().shopId);
        Store.User wang = employee("wang", "Wang Fang", "13700000003", main);
        // The commission level is set directly in the store, so the data screen must show that
        // level's name from the store.
        wang.cutlevelId = "2";
        Store.User zhao = employee("zhao", "Zhao Lei", "13700000005", main);
        zhao.status = "3";
        // Drawer entry 1 opens employee administration.
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1);
        assertEquals("EmployeeAdministrationActivity", screen());
        // Only the two employees are listed, not the owner.
        assertEquals(2, list().getCount());
        String shown = app.show();
        assertTrue(shown, shown.contains("Wang Fang ( 13700000003 )"));
        assertTrue(shown, shown.contains("店长"));
        assertTrue(shown, shown.contains(str(R.string.jih)));
        // State 3 reads as on the state screen.
        assertTrue(shown, shown.contains(str(R.string.jingy)));

        // Searching by phone number narrows the list to one row, and the clear button restores the
        // full list.
        app.type("et_eaa_name", "13700000005").tap("img_eaa_search");
        assertEquals(1, list().getCount());
        assertTrue(app.show().contains("Zhao Lei"));
        app.tap("tv_eaa_x");
        assertEquals(2, list().getCount());

        app.pick("lv_eaa_list", 0);
        assertEquals("EmployeeDataActivity", screen());
        assertEquals("wang", app.text("et_eda_username"));
        assertEquals("13700000003", app.text("tv_eda_phone"));
        assertEquals(server.store().cutlevels.get("2").name, app.text("tv_eda_commission"));
        // The shop field shows how many shops the employee works in, not a name.
        assertEquals("1", app.text("tv_eda_shop"));
    }

    @Test
    public void newEmployeeIsSavedListedAndLogsIn() {
        merchantAtHome();
        Store.Shop second = shop("River Road");
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1).tap("top_extra");
        assertEquals("EmployeeDataActivity", screen());
        app.type("et_eda_username", "clerk1").type("et_eda_name", "Wang Fang");
        // Each sub-screen is confirmed with top_extra, which returns to the data screen with the
        // value.
        app.tap("ll_eda_password").type("et_epasswordca_password", "pw123").tap("top_extra");
        app.tap("ll_eda_phone").type("et_ephoneca_1", "13700000003").type("et_ephoneca_2", "13700000004").tap("top_extra");
        // Picking rows 0 and 1 selects both shops, shown as the count 2.
        app.tap("ll_eda_shop").pick("lv_eshopca_list", 0).pick("lv_eshopca_list", 1).tap("top_extra");
        assertEquals("2", app.text("tv_eda_shop"));
        // Post row 1 is saved as role 2, and the post list closes on the pick without a confirm.
        app.tap("ll_eda_post").pick("lv_epostca_list", 1);
        assertEquals("收银员", app.text("tv_eda_post"));
        // Commission row 0 is saved as level 1.
        app.tap("ll_eda_commission").pick("lv_ecommissionca_list", 0).tap("top_extra");
        // The last top_extra saves the new employee and returns to the list.
        app.tap("top_extra");
        assertEquals("员工已添加", app.toast());
        assertEquals("EmployeeAdministrationActivity", screen());
        assertEquals(1, list().getCount());
        assertTrue(app.show().contains("Wang Fang ( 13700000003 )"));

        Store.User u = server.store().userByUsername("clerk1");
        assertEquals("pw123", u.password);
        assertEquals(Arrays.asList("13700000003", "13700000004"), u.mobiles);
        assertEquals(Arrays.asList(owner().shopId, second.id), u.shopIds);
        assertEquals("2", u.roleId);
        assertEquals("1", u.cutlevelId);
        assertEquals("1", u.status);

        MemberUtil.clearMember(app.app());
        app.launch(WelcomeAct.class).waitFor(2.5);
        // The new employee logs in with the chosen username, and the stored shop id is the main
        // shop, the first of the employee's two shops.
        app.type("login_phone", "clerk1").type("login_password", "pw123").tap("login_button");
        assertEquals("HomePager", screen());
        assertEquals(u.id, PreferencesUtils.getString(app.app(), "user_id"));
        assertEquals(owner().shopId, PreferencesUtils.getString(app.app(), "user_shop_ids"));
    }

    @Test
    public void changingAnEmployeeKeepsAnEmptyPassword() {
        merchantAtHome();
        Store.Shop main = server.store().shops.get(owner().shopId);
        Store.Shop second = shop("River Road");
        Store.User u = employee("wang", "Wang Fang", "13700000003", main);
        u.cutlevelId = "1";
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1).pick("lv_eaa_list", 0);
        assertEquals(str(R.string.yuangzl), app.text("top_title"));
        app.type("et_eda_name", "Wang Li");
        app.tap("ll_eda_phone").type("et_ephoneca_1", "13700000009").tap("top_extra");
        // Post row 2 is saved as role 3.
        app.tap("ll_eda_post").pick("lv_epostca_list", 2);
        // Tapping the chosen level again leaves none.
        app.tap("ll_eda_commission").pick("lv_ecommissionca_list", 0).tap("top_extra");
        // With no level the field shows the none text, and the saved cutlevelId is empty.
        assertEquals(str(R.string.wu), app.text("tv_eda_commission"));
        // Tapping rows 0 and 1 unticks the main shop and ticks the second one, which leaves only
        // the second shop.
        app.tap("ll_eda_shop").pick("lv_eshopca_list", 0).pick("lv_eshopca_list", 1).tap("top_extra");
        // State row 1 is saved as status 2.
        app.tap("ll_eda_state").pick("lv_estateca_list", 1);
        assertEquals(str(R.string.dongj), app.text("tv_eda_state"));
        app.tap("top_extra");
        assertEquals("员工资料已保存", app.toast());
        assertEquals("EmployeeAdministrationActivity", screen());
        String shown = app.show();
        assertTrue(shown, shown.contains("Wang Li ( 13700000009 )"));
        assertTrue(shown, shown.contains(str(R.string.dongj)));

        assertEquals("Wang Li", u.name);
        // The password screen was never opened, so the stored password is kept.
        assertEquals("pwwang", u.password);
        assertEquals(Arrays.asList("13700000009"), u.mobiles);
        assertEquals("3", u.roleId);
        assertEquals("", u.cutlevelId);
        assertEquals(Arrays.asList(second.id), u.shopIds);
        // The current shop follows the only shop that remains.
        assertEquals(second.id, u.shopId);
        assertEquals("2", u.status);

        // Setting a password on a later edit does change it.
        app.pick("lv_eaa_list", 0).tap("ll_eda_password").type("et_epasswordca_password", "newpw").tap("top_extra");
        app.tap("top_extra");
        assertEquals("newpw", u.password);
    }

    @Test
    public void missingDataBadPhonesAndTakenUsernamesAreRefused() {
        merchantAtHome();
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1).tap("top_extra");
        // Saving an empty form reports the first missing field, and each field that is filled in
        // moves the message on to the next check.
        app.tap("top_extra");
        assertEquals(str(R.string.yonghmbnwk), app.toast());
        app.type("et_eda_username", "13800000001").tap("top_extra");
        assertEquals(str(R.string.xingmbnwk), app.toast());
        app.type("et_eda_name", "Wang Fang").tap("top_extra");
        assertEquals(str(R.string.dianhbnwk), app.toast());

        app.tap("ll_eda_phone").tap("top_extra");
        assertEquals(str(R.string.bixtxyghm), app.toast());
        // A malformed number is refused on the phone screen itself, which stays open.
        app.type("et_ephoneca_1", "12345").tap("top_extra");
        assertEquals(str(R.string.qingsrzqdsjh), app.toast());
        assertEquals("EmployeePhoneChangeActivity", screen());
        app.type("et_ephoneca_1", "13700000003").tap("top_extra");
        app.tap("top_extra");
        assertEquals(str(R.string.denglmmbnwk), app.toast());

        app.tap("ll_eda_password").tap("top_extra");
        assertEquals(str(R.string.mimbnwk), app.toast());
        app.type("et_epasswordca_password", "pw123").tap("top_extra");
        app.tap("top_extra");
        assertEquals(str(R.string.qingxzzw), app.toast());
        app.tap("ll_eda_post").pick("lv_epostca_list", 0).tap("top_extra");
        assertEquals(str(R.string.qingxzdp), app.toast());
        // Confirming the shop screen with nothing ticked is refused there too.
        app.tap("ll_eda_shop").tap("top_extra");
        assertEquals(str(R.string.qingxzdp), app.toast());
        app.pick("lv_eshopca_list", 0).tap("top_extra");

        // The owner's login name is taken.
        app.tap("top_extra");
        assertEquals("该用户名已存在", app.toast());
        // A taken username keeps the data screen open.
        assertEquals("EmployeeDataActivity", screen());
    }

    @Test
    public void theShopPickerKeepsShopsBeyondTheFirstFifty() {
        merchantAtHome();
        Store.Shop last = null;
        // Fifty more shops plus the main shop make 51, more than the first fifty that the picker
        // must get past.
        for (int i = 0; i < 50; i++) {
            last = shop("Shop " + i);
        }
        // The employee works in the last shop, which lies beyond the first fifty.
        Store.User u = employee("wang", "Wang Fang", "13700000003", last);
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1).pick("lv_eaa_list", 0).tap("ll_eda_shop");
        assertEquals(51, ((ListView) app.find("lv_eshopca_list")).getCount());
        // Adding row 0 gives two shops, and the save keeps the shop that lies past fifty.
        app.pick("lv_eshopca_list", 0).tap("top_extra");
        assertEquals("2", app.text("tv_eda_shop"));
        app.tap("top_extra");
        assertEquals(Arrays.asList(owner().shopId, last.id), u.shopIds);
    }

    @Test
    public void failedRequestsCloseTheDialogAndSaySo() {
        merchantAtHome();
        employee("wang", "Wang Fang", "13700000003", server.store().shops.get(owner().shopId));
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 1).tap("top_extra");
        app.type("et_eda_username", "clerk1").type("et_eda_name", "Li Na");
        app.tap("ll_eda_password").type("et_epasswordca_password", "pw123").tap("top_extra");
        app.tap("ll_eda_phone").type("et_ephoneca_1", "13700000004").tap("top_extra");
        app.tap("ll_eda_shop").pick("lv_eshopca_list", 0).tap("top_extra");
        app.tap("ll_eda_post").pick("lv_epostca_list", 1);
        // Each request's answer comes garbled, then not at all.
        List<Consumer<String>> ways = List.of(server::garble, server::drop);
        for (Consumer<String> way : ways) {
            way.accept("add_user");
            app.tap("top_extra");
            failureShown();
        }
        // Goes back to the list and opens the existing employee for the update, role and shop
        // requests.
        app.back().pick("lv_eaa_list", 0);
        // Each pair is a route and the tap that sends it.
        for (String[] step : new String[][] {{"update_user", "top_extra"}, {"get_role_list", "ll_eda_post"}, {"get_shop_list", "ll_eda_shop"}}) {
            for (Consumer<String> way : ways) {
                way.accept(step[0]);
                app.tap(step[1]);
                failureShown();
                // A failed list request may leave its picker open, so back returns to the data
                // screen before the next step.
                if (!screen().equals("EmployeeDataActivity")) app.back();
            }
        }
        assertEquals("EmployeeDataActivity", screen());
    }
}
