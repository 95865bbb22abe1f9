// Stands in for the merchant's back-end server (not part of the app): the trader's system settings
// and points rules.
package stubserver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class SettingsRoutes {

    private static final List<String> MEMBER_PARAMS =
            Arrays.asList("isMemberPayPassword", "isMemberPointsPassword", "branchMemberIsShare");

    private SettingsRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_sys_param", SettingsRoutes::getSysParam);
        routes.put(Route.API + "update_member_set_param", req -> update(req, MEMBER_PARAMS.contains(req.param("param_name"))));
        routes.put(Route.API + "update_order_set", req -> update(req, req.param("param_name").equals("orderDeadline")));
        routes.put(Route.API + "update_point_set", req -> update(req, req.param("param_name").startsWith("points_")));
    }

    /** The named parameters (sys_param, comma separated) in items; the points screens send no user_id. */
    private static Reply getSysParam(Req req) {
        String traderId = req.param("trader_id");
        if (req.fields.containsKey("user_id")) {
            req.user();
        } else if (!req.store.traders.containsKey(traderId)) {
            throw req.refuse("商户不存在", "No such merchant");
        }
        Store.Settings settings = req.store.settings(traderId);
        Map<String, Object> items = Reply.obj();
        for (String name : req.param("sys_param").split(",")) {
            String value = settings.get(name.trim());
            if (value == null) {
                throw req.refuse("参数不存在 " + name, "No such setting " + name);
            }
            items.put(name.trim(), value);
        }
        return req.ok("获取成功", "OK").with("items", items);
    }

    /** Sets param_name to param_value when the endpoint may change that name. */
    private static Reply update(Req req, boolean allowed) {
        Store.User user = req.user();
        String name = req.param("param_name");
        if (!allowed) {
            throw req.refuse("参数不存在 " + name, "No such setting " + name);
        }
        try {
            req.store.settings(user.traderId).set(name, req.param("param_value"));
        } catch (IllegalArgumentException e) {
            throw req.refuse("请输入正确的数值", "Please enter a valid value");
        }
        return req.ok("修改成功", "Saved");
    }
}
