// Stands in for the merchant's back-end server (not part of the app): the trader's employees, the
// posts and commission levels they can have.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EmployeeRoutes {

    private EmployeeRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_user_list", EmployeeRoutes::getUserList);
        routes.put(Route.API + "add_user", EmployeeRoutes::addUser);
        routes.put(Route.API + "update_user", EmployeeRoutes::updateUser);
        routes.put(Route.API + "get_role_list", EmployeeRoutes::getRoleList);
        routes.put(Route.API + "get_cutlevel_list", EmployeeRoutes::getCutlevelList);
    }

    /** The trader's employees whose name, username or a mobile contains select_content ("" = all). */
    private static Reply getUserList(Req req) {
        Store store = req.store;
        String traderId = req.user().traderId;
        String search = req.param("select_content").trim();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.User u : store.users.values()) {
            if (!u.traderId.equals(traderId) || !Store.User.EMPLOYEE.equals(u.type)) {
                continue;
            }
            String mobiles = String.join(",", u.mobiles);
            if (!u.name.contains(search) && !u.username.contains(search) && !mobiles.contains(search)) {
                continue;
            }
            Store.Role role = store.roles.get(u.roleId);
            Store.CutLevel level = store.cutlevels.get(u.cutlevelId);
            list.add(Reply.obj(
                    "user_id", u.id,
                    "user_cname", u.name,
                    "user_name", u.username,
                    "mobile", mobiles,
                    "role_id", u.roleId,
                    "role_name", role == null ? "" : role.name,
                    "user_status", u.status,
                    "cutlevel_id", u.cutlevelId,
                    "cutlevel_name", level == null ? "" : level.name,
                    "shop_ids", String.join(",", u.shopIds),
                    "header_img_url", u.headerImg));
        }
        return req.ok("获取成功", "OK").with("user_list", list);
    }

    private static Reply addUser(Req req) {
        Store store = req.store;
        String traderId = req.user().traderId;
        String username = req.param("user_name").trim();
        if (username.isEmpty()) {
            throw req.refuse("请输入用户名", "Please enter the username");
        }
        if (store.userByUsername(username) != null) {
            throw req.refuse("该用户名已存在", "This username is already taken");
        }
        if (req.param("password").isEmpty()) {
            throw req.refuse("请输入密码", "Please enter a password");
        }
        Store.User u = new Store.User();
        u.id = store.newId();
        u.traderId = traderId;
        u.username = username;
        u.type = Store.User.EMPLOYEE;
        fill(req, u);
        store.users.put(u.id, u);
        return req.ok("员工已添加", "The employee has been added");
    }

    /** Changes an employee; the username stays, and an empty password keeps the old one. */
    private static Reply updateUser(Req req) {
        String traderId = req.user().traderId;
        Store.User u = req.store.users.get(req.param("update_user_id"));
        if (u == null || !u.traderId.equals(traderId) || !Store.User.EMPLOYEE.equals(u.type)) {
            throw req.refuse("员工不存在", "No such employee");
        }
        fill(req, u);
        return req.ok("员工资料已保存", "The employee's data has been saved");
    }

    /** Checks the data add_user and update_user share, then sets it on the user. */
    private static void fill(Req req, Store.User u) {
        Store store = req.store;
        String name = req.param("user_cname").trim();
        String status = req.param("user_status");
        String roleId = req.param("role_id");
        String cutlevelId = req.param("cutlevel_id");
        List<String> mobiles = split(req.param("mobile"));
        List<String> shopIds = split(req.param("shop_ids"));
        if (name.isEmpty()) {
            throw req.refuse("请输入姓名", "Please enter the name");
        }
        if (mobiles.isEmpty()) {
            throw req.refuse("请输入手机号码", "Please enter a mobile number");
        }
        if (!store.roles.containsKey(roleId)) {
            throw req.refuse("请选择职位", "Please choose a post");
        }
        if (!cutlevelId.isEmpty() && !store.cutlevels.containsKey(cutlevelId)) {
            throw req.refuse("提成等级不存在", "No such commission level");
        }
        if (!status.equals("1") && !status.equals("2") && !status.equals("3")) {
            throw req.refuse("员工状态错误", "Wrong employee state");
        }
        if (shopIds.isEmpty()) {
            throw req.refuse("请选择店铺", "Please choose the shops");
        }
        for (String id : shopIds) {
            Store.Shop shop = store.shops.get(id);
            if (shop == null || !shop.traderId.equals(u.traderId)) {
                throw req.refuse("店铺不存在", "No such shop");
            }
        }
        u.name = name;
        u.status = status;
        u.roleId = roleId;
        u.cutlevelId = cutlevelId;
        u.mobiles.clear();
        u.mobiles.addAll(mobiles);
        if (!req.param("password").isEmpty()) {
            u.password = req.param("password");
        }
        u.shopIds.clear();
        u.shopIds.addAll(shopIds);
        // user_login hands out the shop the employee had, while it is still one of theirs.
        if (!u.shopIds.contains(u.shopId)) {
            u.shopId = u.shopIds.get(0);
        }
    }

    private static Reply getRoleList(Req req) {
        req.user();
        if (req.store.roles.isEmpty()) {
            // The app then sends the user to the back office, where posts are made.
            throw req.refuse("还没有职位", "There are no posts yet");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.Role r : page(req, new ArrayList<>(req.store.roles.values()))) {
            list.add(Reply.obj("role_id", r.id, "role_name", r.name));
        }
        return req.ok("获取成功", "OK").with("role", list);
    }

    private static Reply getCutlevelList(Req req) {
        req.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.CutLevel c : page(req, new ArrayList<>(req.store.cutlevels.values()))) {
            list.add(Reply.obj("cutlevel_id", c.id, "cutlevel_name", c.name));
        }
        return req.ok("获取成功", "OK").with("cutlevel", list);
    }

    /** The rows from offset, at most limit of them ("" = all). */
    private static <T> List<T> page(Req req, List<T> all) {
        int from = Math.min(Integer.parseInt(req.param("offset")), all.size());
        String limit = req.param("limit");
        int to = limit.isEmpty() ? all.size() : Math.min(all.size(), from + Integer.parseInt(limit));
        return all.subList(from, to);
    }

    /** The non-empty items of a comma list. */
    private static List<String> split(String csv) {
        List<String> items = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }
}
