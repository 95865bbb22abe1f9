// Stands in for the merchant's back-end server (not part of the app): the user's own data and
// password, and the merchant's name.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PersonalRoutes {

    private PersonalRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_my_data", PersonalRoutes::getMyData);
        routes.put(Route.API + "update_my_data", PersonalRoutes::updateMyData);
        routes.put(Route.API + "update_my_password", PersonalRoutes::updateMyPassword);
        routes.put(Route.API + "update_trader", PersonalRoutes::updateTrader);
    }

    private static Reply getMyData(Req req) {
        Store.User u = req.user();
        return req.ok("获取成功", "OK").with("data", Reply.obj(
                "user_cname", u.name,
                "user_name", u.username,
                "mobiles", String.join(",", u.mobiles)));
    }

    /** name, and mobile: the user's phones joined by commas. */
    private static Reply updateMyData(Req req) {
        Store.User u = req.user();
        List<String> mobiles = new ArrayList<>();
        for (String m : req.param("mobile").split(",")) {
            if (!m.trim().isEmpty() && !mobiles.contains(m.trim())) {
                mobiles.add(m.trim());
            }
        }
        if (mobiles.isEmpty()) {
            throw req.refuse("必须填写一个号码", "At least one phone number is needed");
        }
        for (String m : mobiles) {
            Store.User other = req.store.userByMobile(m);
            if (other != null && other != u) {
                throw req.refuse("手机号 " + m + " 已被使用", "The phone number " + m + " is in use");
            }
        }
        u.name = req.param("name").trim();
        u.mobiles.clear();
        u.mobiles.addAll(mobiles);
        return req.ok("保存成功", "Saved");
    }

    private static Reply updateMyPassword(Req req) {
        Store.User u = req.user();
        if (!u.password.equals(req.param("old_password"))) {
            throw req.refuse("旧密码错误", "The old password is wrong");
        }
        String password = req.param("new_password");
        if (password.isEmpty()) {
            throw req.refuse("新密码不能为空", "The new password cannot be empty");
        }
        u.password = password;
        return req.ok("密码已修改", "The password has been changed");
    }

    private static Reply updateTrader(Req req) {
        Store.User u = req.user();
        String name = req.param("trader_name").trim();
        if (name.isEmpty()) {
            throw req.refuse("商户名不能为空", "The merchant name cannot be empty");
        }
        req.store.traders.get(u.traderId).name = name;
        return req.ok("商户名已修改", "The merchant name has been changed");
    }
}
