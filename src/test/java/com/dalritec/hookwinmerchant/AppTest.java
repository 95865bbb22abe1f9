package com.dalritec.hookwinmerchant;

import android.app.ProgressDialog;

import com.dalritec.hookwinmerchant.activity.WelcomeAct;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.math.BigDecimal;
import java.util.List;

import stubserver.AppDriver;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Each test drives the app like a user, through the console's driver, against a fresh back-end replacement. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected StubServer server;
    protected AppDriver app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        app = new AppDriver(server);
    }

    @After
    public void stopServer() {
        server.stop();
        assertEquals("requests sent over plain http", List.of(), server.cleartext());
    }

    /** After a request that failed: no waiting dialog is left showing, and the screen said the network failed. */
    protected void failureShown() {
        assertFalse("waiting dialog still showing", app.topDialog() instanceof ProgressDialog);
        assertEquals(app.top().getString(R.string.wangluoyc), app.toast());
    }

    protected String screen() {
        return app.top().getClass().getSimpleName();
    }

    /** From the first start: registers MOBILE with PASSWORD as merchant NAME, and stops on the first-shop screen. */
    protected void register(String mobile, String password, String name) {
        app.launch(WelcomeAct.class).tap("btn_guide_start").tap("login_register");
        app.type("register1_user", mobile).tap("tv_register1_yzm");
        app.type("et_register1_yzm", server.lastSmsCode(mobile));
        app.type("register1_pwd", password).type("register1_confirm_pwd", password).tap("register1_next_button");
        app.type("register2_user", name).tap("register2_hy").pick("lv_popupwindow_industry", 0);
        app.tap("register2_next_button").tap("register3_next_button");
    }

    /** A member level of the merchant's trader, as add_member_level makes it: no discount, a point a yuan. */
    protected Store.MemberLevel level(String name) {
        Store store = server.store();
        synchronized (store) {
            Store.MemberLevel l = new Store.MemberLevel();
            l.id = store.newId();
            l.traderId = store.userByUsername("13800000001").traderId;
            l.name = name;
            l.money = BigDecimal.ZERO;
            l.pointsRate = BigDecimal.ONE;
            l.discount = BigDecimal.TEN;
            store.memberLevels.put(l.id, l);
            return l;
        }
    }

    /** A member of the merchant's shop, as add_member makes it. */
    protected Store.Member member(Store.MemberLevel level, String name, String mobile, String cardNo) {
        Store store = server.store();
        synchronized (store) {
            Store.User merchant = store.userByUsername("13800000001");
            Store.Member m = new Store.Member();
            m.id = store.newId();
            m.traderId = merchant.traderId;
            m.shopId = merchant.shopId;
            m.levelId = level.id;
            m.name = name;
            m.mobile = mobile;
            m.cardNo = cardNo;
            store.members.put(m.id, m);
            return m;
        }
    }

    /** Registers and creates the first shop: the state a merchant's login leaves, on the home screen. */
    protected void merchantAtHome() {
        register("13800000001", "secret1", "Tea House");
        app.type("initshop_shopname", "Main Street").type("initshop_name", "Li Lei");
        app.type("initshop_phone", "13900000002").type("initshop_address", "1 Main Street").tap("top_extra");
    }
}
