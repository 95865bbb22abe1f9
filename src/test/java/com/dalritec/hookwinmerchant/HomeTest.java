/*
 * Drives the merchant app's home screen and the screens it opens, checking them against a stub
 * server whose in-memory store the tests both seed and inspect. Each test starts from
 * merchantAtHome, taps, types and swipes views by id name, then asserts screen names, view texts,
 * toasts and store records. A test changes the store directly and then makes the app ask again,
 * for example with a pull or by reopening a screen. In the failure test a dropped route stays
 * dropped, so its steps run in an order where no later step needs an earlier route.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import com.dalritec.hookwinmerchant.activity.HomePager;
import com.dalritec.hookwinmerchant.model.GoodsModel;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;

import stubserver.Store;

public class HomeTest extends AppTest {

    /**
     * Resolves the resource through the activity on top rather than through the application.
     */
    private String s(int id) {
        return app.top().getString(id);
    }

    /**
     * Looked up again on each call, so values the server saved since the last call are seen.
     */
    private Store.User owner() {
        return server.store().userByUsername("13800000001");
    }

    /**
     * Stores an order that is already paid, with a fresh code, for the owner's trader and the
     * given shop. The add holds the store's lock, as the other store writes in these tests do.
     */
    private Store.Order paid(String shopId, String money, LocalDateTime when) {
        Store.Order o = new Store.Order();
        o.code = server.store().newId();
        o.traderId = owner().traderId;
        o.shopId = shopId;
        o.payMoney = new BigDecimal(money);
        o.payTime = when;
        o.state = Store.Order.PAID;
        synchronized (server.store()) {
            server.store().orders.add(o);
        }
        return o;
    }

    /** A line of an unfinished cart, as the cashier keeps it. */
    private static GoodsModel cartLine() {
        // Only text fields are set, so the line stands for one item at 5.00.
        GoodsModel g = new GoodsModel();
        g.setGoods_id("1");
        g.setName("Tea");
        g.setGoods_price("5.00");
        g.setGoods_buynum("1");
        g.setImg("");
        return g;
    }

    @Test
    public void homeShowsMerchantShopAndTakingsPullReloadsAndBackTwiceLeaves() {
        // A fresh login shows the seeded merchant and shop and no takings, and a comparison
        // against nothing is shown as a bare 0%.
        merchantAtHome();
        assertEquals("Tea House", app.text("homepager_merchant_name"));
        assertEquals(s(R.string.dianh) + "：13900000002", app.text("homepager_phone"));
        assertEquals(s(R.string.diz) + "：1 Main Street", app.text("homepager_address"));
        assertEquals("Main Street", app.text("homepager_name"));
        assertEquals(String.format(s(R.string.yuan), "0"), app.text("homepager_today_profit"));
        assertEquals(s(R.string.bizr) + " 0%", app.text("homepager_today_more"));

        // Seeds 30 today in the home shop, 45 at noon on the first of last month, and 99 today in
        // another shop, which must not be counted.
        String shop = owner().shopId;
        Store.Order today = paid(shop, "30", LocalDateTime.now());
        paid(shop, "45", LocalDate.now().withDayOfMonth(1).minusMonths(1).atTime(12, 0));
        paid("other", "99", LocalDateTime.now());
        server.store().traders.get(owner().traderId).name = "Tea Garden";
        // A downward pull reloads the merchant details and the takings, so the renamed trader
        // appears too.
        app.swipe("homepager_refresh_layout", -1, "down");
        assertEquals("Tea Garden", app.text("homepager_merchant_name"));
        assertEquals(String.format(s(R.string.yuan), "30.00"), app.text("homepager_today_profit"));
        // With nothing yesterday, today's 30 shows as a 100% rise, and the week shows the same.
        assertEquals(s(R.string.bizr) + " 100%", app.text("homepager_today_more"));
        assertEquals(s(R.string.bisz) + " 100%", app.text("homepager_week_more"));
        assertEquals(String.format(s(R.string.yuan), "30.00"), app.text("homepager_this_month_profit"));
        // This month's 30 against last month's 45 gives (30 - 45) / 45 = -33.33%, and the other
        // shop's 99 is left out.
        assertEquals(s(R.string.bisy) + " -33.33%", app.text("homepager_month_more"));

        // nothing today against something yesterday is a fall of 100%
        today.payTime = LocalDateTime.now().minusDays(1);
        app.waitFor(2).swipe("homepager_refresh_layout", -1, "down");
        // The 30 now falls yesterday, so (0 - 30) / 30 is shown with two decimals, unlike the bare
        // 100% against an empty base.
        assertEquals(s(R.string.bizr) + " -100.00%", app.text("homepager_today_more"));

        android.app.Activity home = app.top();
        // The first back press only shows the toast and keeps home open.
        app.back();
        assertEquals(s(R.string.zhaiayctc), app.toast());
        // After 2.5 seconds a press counts as a first press again and home stays. Only the press
        // straight after it closes the activity kept above.
        app.waitFor(2.5).back();
        assertEquals("HomePager", screen());
        app.back();
        assertTrue(home.isDestroyed());
    }

    @Test
    public void tilesOpenTheirScreensAndTheCashTileOffersTheUnfinishedCart() {
        merchantAtHome();
        // Tiles homepager_img1 to homepager_img8 open these screens in order, and each screen is
        // left again with back.
        String[] screens = {"NewGoods", "NewUser", "CollectMoney", "IndentCategoryActivity", "GoodsManage",
                "UserManage", "GetMoney", "DataReportActivity"};
        for (int i = 0; i < screens.length; i++) {
            app.tap("homepager_img" + (i + 1));
            assertEquals(screens[i], screen());
            app.back();
            assertEquals("HomePager", screen());
        }
        // A stored cart line makes the cash tile ask first instead of opening the keypad.
        DataSupport.saveAll(Collections.singletonList(cartLine()));
        app.tap("homepager_img3");
        assertEquals(s(R.string.shangcsywwc), ((android.widget.TextView) app.topDialog().findViewById(android.R.id.message)).getText().toString());
        // Button 0 resumes the stored cart at the payment details screen.
        app.button(0);
        assertEquals("AccountsDetails", screen());
        app.back();
        assertEquals("HomePager", screen());
        // Button 1 starts a new sale: the keypad opens and the stored line is deleted.
        app.tap("homepager_img3").button(1);
        assertEquals("CollectMoney", screen());
        assertNull(DataSupport.findFirst(GoodsModel.class));
    }

    @Test
    public void drawerRowsOpenTheirScreensAndLogoutAsksFirst() {
        merchantAtHome();
        // The drawer's list is not on screen until the drawer is opened.
        assertFalse(app.has("homepager_left_listview"));
        app.tap("homepager_open_drawerlayout");
        String[] screens = {"BusinessInformationActivity", "EmployeeAdministrationActivity", "SystemSettingsActivity",
                "IntegralPatternActivity", "PersonalDataActivity", "LanguageActivity"};
        for (int i = 0; i < screens.length; i++) {
            app.pick("homepager_left_listview", i);
            assertEquals(screens[i], screen());
            app.back();
            assertEquals("HomePager", screen());
        }
        // The logout row asks first. Button 1 cancels and keeps is_login true, while button 0 goes
        // to the login screen and sets it false.
        app.tap("homepager_leftlayout6");
        app.button(1);
        assertEquals("HomePager", screen());
        assertTrue(PreferencesUtils.getBoolean(app.app(), "is_login"));
        app.tap("homepager_leftlayout6").button(0);
        assertEquals("LoginActivity", screen());
        assertFalse(PreferencesUtils.getBoolean(app.app(), "is_login"));
    }

    @Test
    public void theMerchantNameIsChangedOnTheServerAndShownThereAndAtHome() {
        merchantAtHome();
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 0);
        // Business information shows the name from the server, and its version label ends with the
        // store's plan label.
        assertEquals(s(R.string.shanghmc) + ":Tea House", app.text("tv_bia_name"));
        assertTrue(app.text("tv_bia_vername").endsWith(server.store().planLabel));
        app.tap("tv_bia_name");
        assertEquals("Tea House", app.text("et_mnca_name"));
        // A name of only spaces is refused with a toast, and the edit screen stays open.
        app.type("et_mnca_name", "  ").tap("top_extra");
        assertEquals("MerchantNameChangeActivity", screen());
        assertEquals(s(R.string.shanghmbnwk), app.toast());
        // A valid name is saved to the store and shown on business information. Going back then
        // shows it on home and in the drawer header.
        app.type("et_mnca_name", "Tea Garden").tap("top_extra");
        assertEquals("BusinessInformationActivity", screen());
        assertEquals(s(R.string.shanghmc) + ":Tea Garden", app.text("tv_bia_name"));
        assertEquals("Tea Garden", server.store().traders.get(owner().traderId).name);
        app.back();
        assertEquals("Tea Garden", app.text("homepager_merchant_name"));
        assertEquals("Tea Garden", app.text("homepager_left_merchantname"));
    }

    @Test
    public void shopsAreCreatedEditedSwitchedToAndDeleted() {
        merchantAtHome();
        app.tap("homepager_exChange");
        // Each row of the shop list shows the shop's name, phone and address.
        assertTrue(app.show(), app.show().contains("row 0: Main Street | " + s(R.string.dianh) + "：13900000002 | "
                + s(R.string.diz) + "：1 Main Street |"));

        // The first tap opens an empty shop form and the second tries to save it. The shop name is
        // checked first, then the contact name.
        app.tap("top_extra").tap("top_extra");
        assertEquals(s(R.string.qingsrdpmc), app.toast());
        app.type("editshop_shopname", "North Road").tap("top_extra");
        assertEquals(s(R.string.qingsrlxrxm), app.toast());
        // With every field filled, saving returns to the list and stores the shop as the owner's
        // second shop, with status "1".
        app.type("editshop_username", "Han Mei").type("editshop_phone", "13900000003")
                .type("editshop_address", "2 North Road").tap("top_extra");
        assertEquals("ShopExchange", screen());
        app.back();
        assertEquals("HomePager", screen());
        Store.Shop north = server.store().shops.get(owner().shopIds.get(1));
        assertEquals("Han Mei", north.linkman);
        assertEquals("1", north.status);

        // Swiping row 1 left shows its actions, and action 0 edits the shop.
        app.tap("homepager_exChange").swipe("shopexchange_listview", 1, "left").tapRow("shopexchange_listview", 1, 0);
        assertEquals("EditShop", screen());
        assertEquals("North Road", app.text("editshop_shopname"));
        // Tapping the state control moves the status from "1" to "2", which is saved along with
        // the new address.
        app.tap("editshop_state").type("editshop_address", "3 North Road").tap("top_extra");
        assertEquals("ShopExchange", screen());
        assertEquals("2", north.status);
        assertEquals("3 North Road", north.address);

        // Picking a shop while a cart line is stored shows that shop at home, stores its id under
        // user_shop_ids and deletes the line.
        DataSupport.saveAll(Collections.singletonList(cartLine()));
        app.pick("shopexchange_listview", 1);
        assertEquals("HomePager", screen());
        assertEquals("North Road", app.text("homepager_name"));
        assertEquals(north.id, PreferencesUtils.getString(app.app(), "user_shop_ids"));
        assertNull(DataSupport.findFirst(GoodsModel.class));

        // Deleting the shop in use is refused with a toast, and the store keeps it.
        app.tap("homepager_exChange").swipe("shopexchange_listview", 1, "left").tapRow("shopexchange_listview", 1, 1);
        assertEquals("不能删除当前店铺", app.toast());
        assertTrue(server.store().shops.containsKey(north.id));
        // Deleting the other shop leaves North Road as the owner's only shop, and the list redraws
        // with one row.
        app.swipe("shopexchange_listview", 0, "left").tapRow("shopexchange_listview", 0, 1);
        assertEquals("店铺已删除", app.toast());
        assertEquals(Collections.singletonList(north.id), owner().shopIds);
        assertTrue(app.show(), app.show().contains("row 0: North Road |"));
        assertFalse(app.show().contains("row 1:"));
    }

    @Test
    public void personalDataKeepsTheNameAndCheckedPhones() {
        merchantAtHome();
        // Drawer row 4 is personal data, where both the username and the phone start as the login
        // number.
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 4);
        assertEquals("13800000001", app.text("tv_pda_username"));
        assertEquals("13800000001", app.text("tv_pda_phone"));
        app.tap("ll_pda_phone");
        assertEquals("13800000001", app.text("et_pphomeca_1"));
        // An empty first phone is refused, then a second phone of 12345, each with its own toast.
        // After that the phone screen saves and returns.
        app.type("et_pphomeca_1", "").tap("top_extra");
        assertEquals(s(R.string.bixtxyghm), app.toast());
        app.type("et_pphomeca_1", "13800000001").type("et_pphomeca_2", "12345").tap("top_extra");
        assertEquals(s(R.string.qingsrzqdsjh), app.toast());
        app.type("et_pphomeca_2", "13700000003").tap("top_extra");
        assertEquals("PersonalDataActivity", screen());
        // Saving the name goes home with a toast, and the store then holds the name and both
        // mobiles in order.
        app.type("et_pda_name", "Li Lei").tap("top_extra");
        assertEquals("HomePager", screen());
        assertEquals("保存成功", app.toast());
        assertEquals("Li Lei", owner().name);
        assertEquals(java.util.Arrays.asList("13800000001", "13700000003"), owner().mobiles);
    }

    @Test
    public void passwordChangeChecksTheOldOneAndTheNewOneLogsIn() {
        merchantAtHome();
        app.tap("homepager_open_drawerlayout").pick("homepager_left_listview", 4).tap("ll_pda_password");
        // Three checks come in order: an empty old password, then a confirmation that differs from
        // the new one, then a wrong old password, which the server refuses with its own toast.
        app.tap("top_extra");
        assertEquals(s(R.string.jiummbnwk), app.toast());
        app.type("et_ppasswordca_1", "wrong").type("et_ppasswordca_2", "new1").type("et_ppasswordca_3", "new2")
                .tap("top_extra");
        assertEquals(s(R.string.chongfxmm), app.toast());
        app.type("et_ppasswordca_3", "new1").tap("top_extra");
        assertEquals("PersonalPasswordChangeActivity", screen());
        assertEquals("旧密码错误", app.toast());
        // With the right old password the change is stored and the screen returns to personal
        // data.
        app.type("et_ppasswordca_1", "secret1").tap("top_extra");
        assertEquals("PersonalDataActivity", screen());
        assertEquals("new1", owner().password);

        // After logout the old password no longer logs in, and the new one does.
        app.back().tap("homepager_open_drawerlayout").tap("homepager_leftlayout6").button(0);
        app.type("login_phone", "13800000001").type("login_password", "secret1").tap("login_button");
        assertEquals("LoginActivity", screen());
        app.type("login_password", "new1").tap("login_button");
        assertEquals("HomePager", screen());
    }

    @Test
    public void aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        merchantAtHome();
        // No update row is shown while the server offers no newer version.
        assertFalse(app.has("tv_version_bb"));

        // The served bytes are kept before the version changes, so the downloaded file can be
        // compared with them.
        byte[] apk = server.store().files.get("app_update"); // served from the start
        synchronized (server.store()) {
            server.store().appVersion.id = "2";
            server.store().appVersion.num = "1.1";
        }
        // The phone reads the downloaded file as this app, signed with the same key.
        String pkg = app.app().getPackageName();
        PackageManager pm = app.app().getPackageManager();
        // Robolectric's package manager is given one signature for the installed app, and the same
        // signature for the archive at the download path under external storage.
        Signature key = new Signature("0a0b0c");
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signatures = new Signature[]{key};
        File file = new File(Environment.getExternalStorageDirectory(), "hkwsh/app_update");
        PackageInfo archive = new PackageInfo();
        archive.packageName = pkg;
        archive.signatures = new Signature[]{key};
        shadowOf(pm).setPackageArchiveInfo(file.getAbsolutePath(), archive);

        // Opening home again runs the version check against the raised version 1.1.
        app.open(new Intent(app.app(), HomePager.class));
        assertEquals("1.1", app.text("tv_version_bb"));
        assertEquals(server.store().appVersion.content, app.text("tv_version_nr"));
        // Button 0 starts the download. A second later the file must match the served bytes, and
        // exactly one outside intent, a VIEW, must have been started.
        app.button(0).waitFor(1);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(1, app.startedOutside().size());
        assertTrue(app.startedOutside().get(0), app.startedOutside().get(0).contains("android.intent.action.VIEW"));
    }

    /** From now on ROUTE gets no answer; the toasts so far are forgotten. */
    private void fails(String route) {
        server.drop(route);
        ShadowToast.reset();
    }

    @Test
    public void homeShopAndPersonalRequestsThatFailCloseTheDialogAndSaySo() {
        // Routes fail in this order: shop delete, shop list, password, data save, data load, and
        // last the home routes, since home must still open for the earlier steps.
        merchantAtHome();
        app.tap("homepager_exChange").swipe("shopexchange_listview", 0, "left");
        fails("delete_shop");
        app.tapRow("shopexchange_listview", 0, 1);
        failureShown();
        fails("get_shop_list");
        // Leaving the shop list and opening it again now fails to load.
        app.back().tap("homepager_exChange");
        failureShown();

        app.back().tap("homepager_open_drawerlayout").pick("homepager_left_listview", 4).tap("ll_pda_password");
        app.type("et_ppasswordca_1", "secret1").type("et_ppasswordca_2", "new1").type("et_ppasswordca_3", "new1");
        fails("update_my_password");
        app.tap("top_extra");
        failureShown();
        fails("update_my_data");
        // Back on personal data, saving fails without update_my_data.
        app.back().tap("top_extra");
        failureShown();
        fails("get_my_data");
        // Opening personal data again fails on get_my_data.
        app.back().tap("homepager_open_drawerlayout").pick("homepager_left_listview", 4);
        failureShown();

        app.back();
        // Each home route is dropped in turn and home is reopened. Earlier drops stay in force, so
        // the last pass runs with all three routes failing.
        for (String route : new String[]{"get_shop_details", "trader_info", "get_trader_profit"}) {
            fails(route);
            app.open(new Intent(app.app(), HomePager.class));
            failureShown();
        }
    }

    @Test
    public void aShopIsSwitchedToAfterTheAppWasRestarted() throws Exception {
        merchantAtHome();
        app.tap("homepager_exChange");
        // Clears HomePager's static instance by reflection. Picking a shop must still lead back to
        // a home screen.
        Field instance = HomePager.class.getDeclaredField("instance"); // as a new process leaves it
        instance.setAccessible(true);
        instance.set(null, null);
        app.pick("shopexchange_listview", 0);
        assertEquals("HomePager", screen());
    }
}
