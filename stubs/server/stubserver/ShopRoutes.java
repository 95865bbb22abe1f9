// Stands in for the merchant's back-end server (not part of the app): the trader's shops.
package stubserver;

import java.util.Map;

final class ShopRoutes {

    private ShopRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "add_shop", ShopRoutes::addShop);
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
}
