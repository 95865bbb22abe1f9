// Stands in for the merchant's back-end server (not part of the app): the trader's shops.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ShopRoutes {

    private ShopRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "add_shop", ShopRoutes::addShop);
        routes.put(Route.API + "get_shop_list", ShopRoutes::getShopList);
        routes.put(Route.API + "update_shop", ShopRoutes::updateShop);
        routes.put(Route.API + "delete_shop", ShopRoutes::deleteShop);
    }

    private static Reply addShop(Req req) {
        Store store = req.store;
        Store.User user = req.user();
        String name = req.param("shop_name").trim();
        if (name.isEmpty()) {
            throw req.refuse("请输入店铺名称", "Please enter the shop name");
        }
        String status = req.fields.getOrDefault("shop_status", "1");
        if (!status.equals("1") && !status.equals("2")) {
            throw req.refuse("店铺状态错误", "Wrong shop status");
        }
        Store.Shop shop = new Store.Shop();
        shop.id = store.newId();
        shop.traderId = user.traderId;
        shop.name = name;
        shop.linkman = req.param("shop_linkman");
        shop.tel = req.param("shop_tel");
        shop.address = req.param("shop_address");
        shop.status = status;
        store.shops.put(shop.id, shop);
        user.shopIds.add(shop.id);
        // The first shop becomes the one user_login hands out.
        if (user.shopId.isEmpty()) {
            user.shopId = shop.id;
        }
        return req.ok("店铺已创建", "The shop has been created").with("shop_id", shop.id);
    }

    /** The trader's shops in the order made; limit "" means all. */
    private static Reply getShopList(Req req) {
        Store.User user = req.user();
        List<Store.Shop> all = new ArrayList<>();
        for (Store.Shop s : req.store.shops.values()) {
            if (s.traderId.equals(user.traderId)) {
                all.add(s);
            }
        }
        int offset = req.number("offset");
        int end = req.param("limit").isEmpty() ? all.size() : Math.min(all.size(), offset + req.number("limit"));
        List<Object> page = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            Store.Shop s = all.get(i);
            page.add(Reply.obj(
                    "shop_id", s.id,
                    "shop_name", s.name,
                    "shop_tel", s.tel,
                    "shop_address", s.address,
                    "shop_linkman", s.linkman,
                    "status_id", s.status));
        }
        return req.ok("获取成功", "OK").with("count", String.valueOf(all.size())).with("shop", page);
    }

    private static Reply updateShop(Req req) {
        Store.Shop shop = traderShop(req, "update_shop_id");
        String name = req.param("shop_name").trim();
        String linkman = req.param("shop_linkman").trim();
        if (name.isEmpty()) {
            throw req.refuse("请输入店铺名称", "Please enter the shop name");
        }
        if (linkman.isEmpty()) {
            throw req.refuse("请输入联系人姓名", "Please enter the contact's name");
        }
        String status = req.param("shop_status");
        if (!status.equals("1") && !status.equals("2")) {
            throw req.refuse("店铺状态错误", "Wrong shop status");
        }
        shop.name = name;
        shop.linkman = linkman;
        shop.tel = req.param("shop_tel");
        shop.address = req.param("shop_address");
        shop.status = status;
        return req.ok("店铺已保存", "The shop has been saved");
    }

    /** Deletes a shop of the trader; the one the app works in (shop_id) stays. */
    private static Reply deleteShop(Req req) {
        Store.Shop shop = traderShop(req, "del_shop_id");
        if (shop.id.equals(req.param("shop_id"))) {
            throw req.refuse("不能删除当前店铺", "The current shop cannot be deleted");
        }
        req.store.shops.remove(shop.id);
        for (Store.User u : req.store.users.values()) {
            u.shopIds.remove(shop.id);
            if (u.shopId.equals(shop.id)) {
                u.shopId = u.shopIds.isEmpty() ? "" : u.shopIds.get(0);
            }
        }
        return req.ok("店铺已删除", "The shop has been deleted");
    }

    /** The shop named by the field, which must belong to the requesting user's trader. */
    private static Store.Shop traderShop(Req req, String field) {
        Store.User user = req.user();
        Store.Shop shop = req.store.shops.get(req.param(field));
        if (shop == null || !shop.traderId.equals(user.traderId)) {
            throw req.refuse("店铺不存在", "No such shop");
        }
        return shop;
    }

}
