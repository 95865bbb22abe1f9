/*
 * End-to-end account tests that drive the app's screens through the shared driver against the stub
 * server, then check both the screen reached and the server's store. They cover registration,
 * first-shop setup, login checks, password reset, the language choice, failed requests, and
 * screens that finish after their static instances are lost. Each test starts from a fresh server.
 * Most tests reach their starting point by registering through the UI with the inherited helper.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalritec.hookwinmerchant.activity.FindPwd1;
import com.dalritec.hookwinmerchant.activity.FindPwd2;
import com.dalritec.hookwinmerchant.activity.LoginActivity;
import com.dalritec.hookwinmerchant.activity.Register1;
import com.dalritec.hookwinmerchant.activity.Register2;
import com.dalritec.hookwinmerchant.activity.WelcomeAct;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.Store;

public class AccountTest extends AppTest {

    @Test
    public void registeringCreatesTheAccountLogsInAndAsksForTheFirstShop() {
        register("13800000001", "secret1", "Tea House");
        assertEquals("InitShop", screen());
        Store.User u = server.store().userByUsername("13800000001");
        assertEquals("secret1", u.password);
        assertEquals("Tea House", server.store().traders.get(u.traderId).name);
        assertEquals(server.store().industries.get(0), server.store().traders.get(u.traderId).industry);
        // Registration ends logged in: the login flag and the new user's id are stored in
        // preferences.
        assertTrue(PreferencesUtils.getBoolean(app.app(), "is_login"));
        assertEquals(u.id, PreferencesUtils.getString(app.app(), "user_id"));
    }

    @Test
    public void registerRefusesAWrongCodeAndUnequalPasswords() {
        app.launch(WelcomeAct.class).tap("btn_guide_start").tap("login_register");
        app.type("register1_user", "13800000001").tap("tv_register1_yzm");
        // Requesting a code starts a countdown in the button's text, and two seconds later it must
        // have moved off 90.
        assertTrue(app.text("tv_register1_yzm").endsWith("(90)"));
        app.waitFor(2);
        // The regex keeps only the text from the last opening parenthesis, so only the countdown
        // part is compared.
        assertNotEquals("(90)", app.text("tv_register1_yzm").replaceAll(".*\\(", "("));
        app.type("register1_pwd", "a").type("register1_confirm_pwd", "b");
        // A wrong code keeps the user on the first form.
        app.type("et_register1_yzm", "000000x").tap("register1_next_button");
        assertEquals("Register1", screen());
        // With the right code, the unequal passwords still keep the form open and show the
        // mismatch message.
        app.type("et_register1_yzm", server.lastSmsCode("13800000001")).tap("register1_next_button");
        assertEquals("Register1", screen());
        assertEquals(app.app().getString(R.string.qinglcsrdmmbxyz), app.toast());
    }

    @Test
    public void firstShopIsCreatedKeptAndHomeOpens() {
        merchantAtHome();
        assertEquals("HomePager", screen());
        Store.User u = server.store().userByUsername("13800000001");
        Store.Shop shop = server.store().shops.get(u.shopId);
        assertEquals("Main Street", shop.name);
        assertEquals("Li Lei", shop.linkman);
        // The new shop's id is stored as the user's shop list.
        assertEquals(shop.id, PreferencesUtils.getString(app.app(), "user_shop_ids"));
        app.back().back();
        assertNull(app.top()); // leaving home leaves the app: no first-shop form behind it
    }

    @Test
    public void loginGoesToTheFirstShopOrHomeAndRefusesBadInput() {
        register("13800000001", "secret1", "Tea House");
        app.launch(WelcomeAct.class).waitFor(2.5);
        assertEquals("LoginActivity", screen());

        // The two empty-field checks must send no request, which the unchanged request count
        // proves.
        long before = server.requestCount();
        app.tap("login_button");
        assertEquals(app.app().getString(R.string.qingsrzh), app.toast());
        app.type("login_phone", "13800000001").tap("login_button");
        assertEquals(app.app().getString(R.string.qingsrmm), app.toast());
        assertEquals(before, server.requestCount());

        app.type("login_password", "wrong").tap("login_button");
        assertEquals("LoginActivity", screen());
        assertEquals("用户名或密码错误", app.toast());

        app.type("login_password", "secret1").tap("login_button");
        // A user without a shop is sent to the first-shop screen after login, and saving that
        // screen with no shop name is refused.
        assertEquals("InitShop", screen());
        app.tap("top_extra");
        assertEquals(app.app().getString(R.string.qingsrdpmc), app.toast());
        app.type("initshop_shopname", "Main Street").type("initshop_name", "Li Lei").tap("top_extra");

        // Clearing the member data logs out, so the next start shows the login screen; this user
        // now has a shop and goes straight home.
        MemberUtil.clearMember(app.app());
        app.launch(WelcomeAct.class).waitFor(2.5);
        app.type("login_phone", "13800000001").type("login_password", "secret1").tap("login_button");
        assertEquals("HomePager", screen());
    }

    @Test
    public void passwordResetTakesTheSmsCodeAndTheNewPasswordLogsIn() {
        register("13800000002", "oldpass", "Tea House");
        app.launch(WelcomeAct.class).waitFor(2.5);
        MemberUtil.clearMember(app.app());
        app.launch(WelcomeAct.class).waitFor(2.5).tap("login_find_pwd");
        app.type("findpwd_phone", "13800000002").tap("findpwd_bn_sms");
        app.type("findpwd_et_sms", "111111x").tap("findpwd_next_button");
        assertEquals("FindPwd1", screen());
        app.type("findpwd_et_sms", server.lastSmsCode("13800000002")).tap("findpwd_next_button");
        assertEquals("FindPwd2", screen());
        app.type("findpwd2_pwd", "newpass").type("findpwd2_confirm_pwd", "newpass").tap("findpwd2_next_button");
        app.tap("findpwd3_next_button");
        assertEquals("LoginActivity", screen());

        // The old password is refused after the reset.
        app.type("login_phone", "13800000002").type("login_password", "oldpass").tap("login_button");
        assertEquals("LoginActivity", screen());
        app.type("login_password", "newpass").tap("login_button");
        assertEquals("InitShop", screen());
    }

    @Test
    public void theLanguageChoiceIsStoredAndFollowedByScreensAndRequests() {
        merchantAtHome();
        // A null language makes the next start show the language picker.
        PreferencesUtils.putString(app.app(), "language", null);
        app.launch(WelcomeAct.class).waitFor(2.5);
        assertEquals("LanguageActivity", screen());
        // Picking item 1 stores en and goes on to home.
        app.pick("lv_la_list", 1);
        assertEquals("en", PreferencesUtils.getString(app.app(), "language"));
        assertEquals("HomePager", screen());
        // The screen dump must contain the English text of the resource, and the last request must
        // carry the language as a query parameter.
        assertTrue(app.show().contains("\"" + app.top().getString(R.string.shujbb) + "\""));
        assertEquals("Reports", app.top().getString(R.string.shujbb));
        String last = server.log().get(server.log().size() - 1);
        assertTrue(last, last.contains("?language=en"));
    }

    /** From the login screen: fills both registration forms for MOBILE with CODE (null: the code sent), up to "next". */
    private void fillRegistration(String mobile, String code) {
        app.tap("login_register").type("register1_user", mobile).tap("tv_register1_yzm");
        app.type("et_register1_yzm", code != null ? code : server.lastSmsCode(mobile));
        app.type("register1_pwd", "secret1").type("register1_confirm_pwd", "secret1").tap("register1_next_button");
        // Stops before the second form's next button, so callers choose when the registration
        // request goes out.
        app.type("register2_user", "Tea House").tap("register2_hy").pick("lv_popupwindow_industry", 0);
    }

    /** From the first start to the password reset's second screen, for a registered merchant. */
    private void toFindPwd2() {
        register("13800000001", "secret1", "Tea House");
        MemberUtil.clearMember(app.app());
        app.launch(WelcomeAct.class).waitFor(2.5).tap("login_find_pwd");
        app.type("findpwd_phone", "13800000001").tap("findpwd_bn_sms");
        app.type("findpwd_et_sms", server.lastSmsCode("13800000001")).tap("findpwd_next_button");
    }

    @Test
    public void aWrongRegistrationCodeIsRefusedByTheServer() {
        app.launch(WelcomeAct.class).tap("btn_guide_start");
        fillRegistration("13800000001", "000000x");
        // The wrong code gets past the first form but is refused by the server at registration,
        // which returns to the first form and creates no user.
        app.tap("register2_next_button");
        assertEquals("Register1", screen());
        assertEquals("短信验证码错误", app.toast());
        assertNull(server.store().userByUsername("13800000001"));
    }

    @Test
    public void accountRequestsThatFailCloseTheDialogAndSaySo() {
        toFindPwd2();
        // With this route answering nothing, the reset request must fail with the dialog closed
        // and the network message shown.
        server.drop("find_user_password");
        app.type("findpwd2_pwd", "newpass").type("findpwd2_confirm_pwd", "newpass").tap("findpwd2_next_button");
        failureShown();

        // login, and the login that ends a registration: a reply that is not JSON, then none
        for (int i = 0; i < 2; i++) {
            if (i == 0) server.garble("user_login"); else server.drop("user_login");
            ShadowToast.reset();
            app.launch(WelcomeAct.class).waitFor(2.5);
            app.type("login_phone", "13800000001").type("login_password", "secret1").tap("login_button");
            failureShown();
            // (2 + i) gives a fresh number each round, because the previous round's registration
            // had already reached the server before its login failed.
            fillRegistration("1380000000" + (2 + i), null);
            app.tap("register2_next_button");
            // Toasts are reset before the step under test, so failureShown reads only that step's
            // toast.
            ShadowToast.reset();
            app.tap("register3_next_button");
            failureShown();
        }

        app.launch(WelcomeAct.class).waitFor(2.5);
        fillRegistration("13800000004", null);
        // routes[i] is dropped just before taps[i], the tap that sends that request; the steps go
        // backwards through the forms.
        String[] routes = {"user_reg", "get_industry_list", "get_reg_sms"};
        String[] taps = {"register2_next_button", "register2_hy", "tv_register1_yzm"};
        for (int i = 0; i < 3; i++) {
            server.drop(routes[i]);
            ShadowToast.reset();
            if (i == 1) app.back().tap("register1_next_button"); // a new form, its industries not loaded
            // Goes back to the login screen to open a fresh first form for a new number.
            if (i == 2) app.back().back().tap("login_register").type("register1_user", "13800000005");
            app.tap(taps[i]);
            failureShown();
        }
    }

    /** Forgets the screens' static instances, as a new process does while a later screen is on top. */
    private static void forget(Class<?>... screens) throws Exception {
        for (Class<?> c : screens) {
            // Reflection clears the private static field named instance on each class; a class
            // without that field throws NoSuchFieldException.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void resetAndRegistrationEndWellAfterTheAppWasRestarted() throws Exception {
        toFindPwd2();
        app.type("findpwd2_pwd", "newpass").type("findpwd2_confirm_pwd", "newpass").tap("findpwd2_next_button");
        // With the reset screens forgotten, the last reset step must still close without staying
        // on its own screen.
        forget(FindPwd1.class, FindPwd2.class);
        app.tap("findpwd3_next_button");
        assertNotEquals("FindPwd3", screen());

        app.launch(WelcomeAct.class).waitFor(2.5);
        fillRegistration("13800000002", null);
        app.tap("register2_next_button");
        // Registration is tested the same way: with the earlier screens' instances gone, finishing
        // must still log in and reach the first-shop screen.
        forget(Register1.class, Register2.class, LoginActivity.class);
        app.tap("register3_next_button");
        assertEquals("InitShop", screen());
    }
}
