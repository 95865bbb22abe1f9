// Stands in for the merchant's back-end server (not part of the app): login, registration and
// password reset.
package stubserver;

import java.util.Map;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "user_login", AccountRoutes::userLogin);
        routes.put(Route.API + "get_reg_sms", AccountRoutes::getRegSms);
        routes.put(Route.API + "get_industry_list", AccountRoutes::getIndustryList);
        routes.put(Route.API + "user_reg", AccountRoutes::userReg);
        routes.put(Route.API + "send_user_captcha", AccountRoutes::sendUserCaptcha);
        routes.put(Route.API + "user_data_proving", AccountRoutes::userDataProving);
        routes.put(Route.API + "find_user_password", AccountRoutes::findUserPassword);
    }

    private static Reply userLogin(Req req) {
        Store.User u = req.store.userByUsername(req.param("username"));
        if (u == null || !u.password.equals(req.param("password"))) {
            throw req.refuse("用户名或密码错误", "Wrong account or password");
        }
        return req.ok("登录成功", "Logged in").with("user", Reply.obj(
                "user_id", u.id,
                "trader_id", u.traderId,
                "user_name", u.username,
                "user_cname", u.name,
                "user_type", u.type,
                "shop_id", u.shopId,
                "header_img", u.headerImg,
                // No SMS credit is kept.
                "sms_number", "0",
                "member_number", String.valueOf(req.store.members.values().stream()
                        .filter(m -> m.traderId.equals(u.traderId)).count())));
    }

    private static Reply getRegSms(Req req) {
        String mobile = req.param("mobile");
        if (registered(req.store, mobile)) {
            throw req.refuse("该手机号已注册", "This mobile number is already registered");
        }
        req.server.sendSmsCode(mobile);
        // user_reg checks the code the user types; the reply does not carry it.
        return req.ok("验证码已发送", "The code has been sent");
    }

    private static Reply getIndustryList(Req req) {
        return req.ok("获取成功", "OK").with("industry", String.join(",", req.store.industries));
    }

    private static Reply userReg(Req req) {
        Store store = req.store;
        String mobile = req.param("mobile");
        String password = req.param("password");
        String name = req.param("name").trim();
        String industry = req.param("industry");
        if (!req.param("reg_code").equals(store.smsCodes.get(mobile))) {
            throw req.refuse("短信验证码错误", "Wrong SMS code");
        }
        if (registered(store, mobile)) {
            throw req.refuse("该手机号已注册", "This mobile number is already registered");
        }
        if (password.isEmpty() || name.isEmpty()) {
            throw req.refuse("请填写完整的注册信息", "Please fill in all registration details");
        }
        if (!store.industries.contains(industry)) {
            throw req.refuse("请选择行业", "Please choose an industry");
        }
        store.smsCodes.remove(mobile);

        Store.Trader trader = new Store.Trader();
        trader.id = store.newId();
        trader.name = name;
        trader.industry = industry;
        trader.verName = store.planLabel;
        store.traders.put(trader.id, trader);

        Store.User owner = new Store.User();
        owner.id = store.newId();
        owner.traderId = trader.id;
        owner.username = mobile;
        owner.password = password;
        owner.mobiles.add(mobile);
        owner.type = Store.User.OWNER;
        store.users.put(owner.id, owner);
        return req.ok("注册成功", "Registered");
    }

    private static Reply sendUserCaptcha(Req req) {
        String mobile = req.param("mobile");
        if (req.store.userByMobile(mobile) == null) {
            throw req.refuse("该手机号未注册", "This mobile number is not registered");
        }
        req.server.sendSmsCode(mobile);
        return req.ok("验证码已发送", "The code has been sent");
    }

    private static Reply userDataProving(Req req) {
        Store store = req.store;
        String mobile = req.param("mobile");
        String username = req.param("username");
        Store.User u = username.isEmpty() ? store.userByMobile(mobile) : store.userByUsername(username);
        if (u == null || !u.mobiles.contains(mobile)) {
            throw req.refuse("该手机号未注册", "This mobile number is not registered");
        }
        if (!req.param("code").equals(store.smsCodes.get(mobile))) {
            throw req.refuse("短信验证码错误", "Wrong SMS code");
        }
        store.smsCodes.remove(mobile);
        String token = req.server.newToken();
        store.resetTokens.put(token, u.id);
        return req.ok("验证成功", "Verified").with("random", token);
    }

    private static Reply findUserPassword(Req req) {
        Store store = req.store;
        String password = req.param("password");
        String userId = store.resetTokens.get(req.param("random"));
        if (userId == null) {
            throw req.refuse("验证已失效，请重新获取验证码", "The verification has expired; please get a new code");
        }
        if (password.isEmpty()) {
            throw req.refuse("请输入密码", "Please enter a password");
        }
        store.resetTokens.remove(req.param("random"));
        store.users.get(userId).password = password;
        return req.ok("密码已重置", "The password has been reset");
    }

    /** True when an account logs in with, or lists, this mobile. */
    private static boolean registered(Store store, String mobile) {
        return store.userByUsername(mobile) != null || store.userByMobile(mobile) != null;
    }
}
