// Stands in for the merchant's back-end server (not part of the app): the goods catalogue, its
// categories and the goods units.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GoodsRoutes {

    private GoodsRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_goods_type", GoodsRoutes::getGoodsType);
        routes.put(Route.API + "add_goods_type", GoodsRoutes::addGoodsType);
        routes.put(Route.API + "get_goods_unit_list", GoodsRoutes::getGoodsUnitList);
        routes.put(Route.API + "get_goods_list", GoodsRoutes::getGoodsList);
        routes.put(Route.API + "get_goods_info", GoodsRoutes::getGoodsInfo);
        routes.put(Route.API + "add_goods", GoodsRoutes::addGoods);
        routes.put(Route.API + "update_goods", GoodsRoutes::updateGoods);
    }

    /** The trader's categories: all of them, or with type_id only the children of that one ("0": the top level). */
    private static Reply getGoodsType(Req req) {
        String traderId = req.user().traderId;
        String parent = req.fields.get("type_id");
        List<Object> types = new ArrayList<>();
        for (Store.GoodsType t : req.store.goodsTypes.values()) {
            if (t.traderId.equals(traderId) && (parent == null || parent.equals(t.parentId))) {
                types.add(Reply.obj("type_id", Integer.parseInt(t.id), "parent_id", Integer.parseInt(t.parentId),
                        "type_name", t.name));
            }
        }
        return req.ok("获取成功", "OK").with("types", types);
    }

    private static Reply addGoodsType(Req req) {
        String traderId = req.shop().traderId;
        String name = req.param("type_name").trim();
        String parentId = req.param("parent_id");
        if (name.isEmpty()) {
            throw req.refuse("请输入分类名称", "Please enter the category's name");
        }
        if (!parentId.equals("0") && type(req, traderId, parentId) == null) {
            throw req.refuse("上级分类不存在", "No such parent category");
        }
        Store.GoodsType t = new Store.GoodsType();
        t.id = req.store.newId();
        t.traderId = traderId;
        t.parentId = parentId;
        t.name = name;
        req.store.goodsTypes.put(t.id, t);
        return req.ok("新增分类成功", "Category added");
    }

    private static Reply getGoodsUnitList(Req req) {
        req.user();
        List<Object> units = new ArrayList<>();
        for (Store.GoodsUnit u : req.store.goodsUnits.values()) {
            units.add(Reply.obj("unit_id", u.id, "unit_name", u.name));
        }
        return req.ok("获取成功", "OK").with("unit", units);
    }

    /**
     * A page (offset, limit) of the trader's goods in the order made: of category type_id and its
     * sub-categories ("" for all), and whose name, other name or code holds select_content when sent.
     */
    private static Reply getGoodsList(Req req) {
        String traderId = req.param("trader_id");
        if (req.fields.containsKey("user_id")) {
            req.user();
        } else if (!req.store.traders.containsKey(traderId)) {
            throw req.refuse("商户不存在", "No such merchant");
        }
        String typeId = req.param("type_id");
        String text = req.fields.getOrDefault("select_content", "");
        int offset = Integer.parseInt(req.param("offset"));
        int limit = Integer.parseInt(req.param("limit"));
        List<Object> page = new ArrayList<>();
        int count = 0;
        for (Store.Goods g : req.store.goods.values()) {
            if (g.traderId.equals(traderId) && (typeId.isEmpty() || within(req.store, g.typeId, typeId))
                    && (g.name.contains(text) || g.nick.contains(text) || g.code.contains(text))) {
                if (count >= offset && page.size() < limit) {
                    page.add(Reply.obj("goods_id", g.id, "goods_name", g.name, "goods_price", g.price.toPlainString(),
                            "goods_picture", g.pictures.isEmpty() ? "" : g.pictures.get(0)));
                }
                count++;
            }
        }
        return req.ok("获取成功", "OK").with("count", String.valueOf(count)).with("goods", page);
    }

    private static Reply getGoodsInfo(Req req) {
        String traderId = req.shop().traderId;
        Store.Goods g = goods(req, traderId);
        return req.ok("获取成功", "OK").with("types", Reply.obj(
                "goods_name", g.name,
                "goods_nick", g.nick,
                "goods_code", g.code,
                "goods_size", g.size,
                "pay_price", g.price.toPlainString(),
                "goods_listprice", text(g.listPrice),
                "goods_member_price", text(g.memberPrice),
                "goods_min_price", text(g.minPrice),
                "type_id", g.typeId,
                "type_name", req.store.goodsTypes.get(g.typeId).name,
                "unit_id", g.unitId,
                "unit_name", req.store.goodsUnits.get(g.unitId).name,
                "status", g.status,
                "picture_urls", String.join(",", g.pictures)));
    }

    private static Reply addGoods(Req req) {
        Store.Shop shop = req.shop();
        Store.Goods g = new Store.Goods();
        g.traderId = shop.traderId;
        g.shopId = shop.id;
        fill(req, g);
        g.id = req.store.newId();
        req.store.goods.put(g.id, g);
        return req.ok("新增商品成功", "Goods added");
    }

    /** Changes every field sent; the pictures only when picture_urls is sent. */
    private static Reply updateGoods(Req req) {
        Store.Goods g = goods(req, req.shop().traderId);
        Store.Goods changed = new Store.Goods();
        changed.traderId = g.traderId;
        fill(req, changed);
        g.typeId = changed.typeId;
        g.parentId = changed.parentId;
        g.name = changed.name;
        g.nick = changed.nick;
        g.code = changed.code;
        g.size = changed.size;
        g.price = changed.price;
        g.listPrice = changed.listPrice;
        g.memberPrice = changed.memberPrice;
        g.minPrice = changed.minPrice;
        g.unitId = changed.unitId;
        g.status = changed.status;
        if (req.fields.containsKey("picture_urls")) {
            g.pictures.clear();
            g.pictures.addAll(changed.pictures);
        }
        return req.ok("修改商品成功", "Goods changed");
    }

    /** Checks the goods fields of add_goods / update_goods and puts them in g (of g.traderId). */
    private static void fill(Req req, Store.Goods g) {
        g.name = req.param("goods_name").trim();
        if (g.name.isEmpty()) {
            throw req.refuse("请输入商品名称", "Please enter the goods' name");
        }
        Store.GoodsType type = type(req, g.traderId, req.param("type_id"));
        if (type == null) {
            throw req.refuse("请选择分类", "Please choose a category");
        }
        if (!req.store.goodsUnits.containsKey(req.param("unit_id"))) {
            throw req.refuse("请选择商品单位", "Please choose a unit");
        }
        String status = req.param("status");
        if (!status.equals("1") && !status.equals("2")) {
            throw req.refuse("商品状态不正确", "Invalid goods status");
        }
        g.price = price(req, req.param("goods_price"));
        if (g.price == null) {
            throw req.refuse("请输入商品售价", "Please enter the selling price");
        }
        g.listPrice = price(req, req.param("goods_listprice"));
        g.memberPrice = price(req, req.param("goods_member_price"));
        g.minPrice = price(req, req.param("goods_min_price"));
        g.typeId = type.id;
        g.parentId = type.parentId;
        g.nick = req.param("goods_nick").trim();
        g.code = req.param("goods_code").trim();
        g.size = req.param("goods_size").trim();
        g.unitId = req.param("unit_id");
        g.status = status;
        for (String url : req.fields.getOrDefault("picture_urls", "").split(",")) {
            if (!url.isEmpty()) {
                g.pictures.add(url);
            }
        }
    }

    /** An amount of money, null when empty; refused when it is no amount or below zero. */
    private static BigDecimal price(Req req, String text) {
        if (text.trim().isEmpty()) {
            return null;
        }
        try {
            BigDecimal p = new BigDecimal(text.trim());
            if (p.signum() >= 0) {
                return p;
            }
        } catch (NumberFormatException ignored) {
        }
        throw req.refuse("价格不正确：" + text, "Invalid price: " + text);
    }

    private static String text(BigDecimal price) {
        return price == null ? "" : price.toPlainString();
    }

    private static Store.GoodsType type(Req req, String traderId, String id) {
        Store.GoodsType t = req.store.goodsTypes.get(id);
        return t != null && t.traderId.equals(traderId) ? t : null;
    }

    private static Store.Goods goods(Req req, String traderId) {
        Store.Goods g = req.store.goods.get(req.param("goods_id"));
        if (g == null || !g.traderId.equals(traderId)) {
            throw req.refuse("商品不存在", "No such goods");
        }
        return g;
    }

    /** True when category typeId is category ancestorId or below it. */
    private static boolean within(Store store, String typeId, String ancestorId) {
        for (Store.GoodsType t = store.goodsTypes.get(typeId); t != null; t = store.goodsTypes.get(t.parentId)) {
            if (t.id.equals(ancestorId)) {
                return true;
            }
        }
        return false;
    }
}
