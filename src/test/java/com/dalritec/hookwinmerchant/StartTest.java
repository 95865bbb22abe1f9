/*
 * Checks how WelcomeAct routes on start. A first launch shows the guide, and its start button
 * leads to login. Later launches show WelcomeAct for a delay, then route to login, language choice
 * or home, depending on the saved member, the shop ids and the language preference.
 */
package com.dalritec.hookwinmerchant;

import static org.junit.Assert.assertEquals;

import com.dalritec.hookwinmerchant.activity.WelcomeAct;
import com.dalritec.hookwinmerchant.util.MemberUtil;
import com.dalritec.hookwinmerchant.util.PreferencesUtils;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartShowsTheGuideOnceThenTheLogin() {
        app.launch(WelcomeAct.class);
        assertEquals("Guide", screen());
        app.tap("btn_guide_start");
        assertEquals("LoginActivity", screen());

        app.launch(WelcomeAct.class);
        assertEquals("WelcomeAct", screen());
        // The welcome screen moves on only after a delay, so the wait must outlast it.
        app.waitFor(2.5);
        assertEquals("LoginActivity", screen());
    }

    @Test
    public void laterStartsRouteByLoginShopAndLanguage() {
        app.launch(WelcomeAct.class).tap("btn_guide_start");
        MemberUtil.saveMember(app.app(), "2", "1", "13800000001", "", "", "", "0", "0", "1");
        app.launch(WelcomeAct.class).waitFor(2.5);
        assertEquals("LoginActivity", screen());

        // With a member but no shop ids, the start lands on login. Storing shop ids moves it on to
        // language choice, and storing a language moves it on to home.
        PreferencesUtils.putString(app.app(), "user_shop_ids", "3");
        app.launch(WelcomeAct.class).waitFor(2.5);
        assertEquals("LanguageActivity", screen());

        PreferencesUtils.putString(app.app(), "language", "en");
        app.launch(WelcomeAct.class).waitFor(2.5);
        assertEquals("HomePager", screen());
    }
}
