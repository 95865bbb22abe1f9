// Stands in for the merchant's back-end server (not part of the app): the order types, the orders
// the cashier made and their details.
package stubserver;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class OrderRoutes {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The order list row shows at most this many goods pictures. */
    private static final int PICTURES = 4;

    private OrderRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_ordertype_list", OrderRoutes::getOrdertypeList);
        routes.put(Route.API + "get_order_list", OrderRoutes::getOrderList);
        routes.put(Route.API + "get_order_details", OrderRoutes::getOrderDetails);
    }

    private static Reply getOrdertypeList(Req req) {
        req.shop();
        List<Object> types = new ArrayList<>();
        for (Store.OrderType t : req.store.orderTypes) {
            types.add(Reply.obj("type_id", t.id, "type_name", req.t(t.name, t.nameEn)));
        }
        return req.ok("获取成功", "OK").with("ordertype_list", types);
    }

    /** The shop's orders of order_type, newest first, from offset, at most limit of them. */
    private static Reply getOrderList(Req req) {
        Store.Shop shop = req.shop();
        String type = req.param("order_type");
        List<Store.Order> all = new ArrayList<>();
        for (Store.Order o : req.store.orders) {
            if (o.shopId.equals(shop.id) && type.equals(o.type)) {
                all.add(0, o);
            }
        }
        int offset = req.number("offset");
        int end = Math.min(all.size(), offset + req.number("limit"));
        List<Object> rows = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            Store.Order o = all.get(i);
            List<String> pictures = new ArrayList<>();
            for (Store.OrderLine l : o.lines) {
                if (!l.img.isEmpty() && pictures.size() < PICTURES) {
                    pictures.add(l.img);
                }
            }
            // The row shows the first goods' name and price unless it shows two or more pictures.
            Store.OrderLine first = o.lines.isEmpty() ? null : o.lines.get(0);
            rows.add(Reply.obj(
                    "order_code", o.code,
                    "goods_name", first == null ? typeName(req, o) : first.name,
                    "goods_price", Reply.money(first == null ? o.originalMoney : first.price),
                    "goods_img", String.join(",", pictures),
                    "order_status", state(req, o),
                    "order_payment", Reply.money(paid(o))));
        }
        return req.ok("获取成功", "OK").with("count", all.size()).with("orderlist", rows);
    }

    private static Reply getOrderDetails(Req req) {
        Store.Shop shop = req.shop();
        Store.Order o = null;
        for (Store.Order each : req.store.orders) {
            if (each.code.equals(req.param("order_code")) && each.shopId.equals(shop.id)) {
                o = each;
            }
        }
        if (o == null) {
            throw req.refuse("订单不存在", "No such order");
        }
        Store.Member member = req.store.members.get(o.memberId);
        Store.PayMethod m = req.store.payMethod(o.payMethod);
        String method = m == null ? "" : req.t(m.name, m.nameEn);
        List<Object> goods = new ArrayList<>();
        for (Store.OrderLine l : o.lines) {
            goods.add(Reply.obj(
                    "goods_name", l.name,
                    "goods_num", String.valueOf(l.num),
                    "goods_price", Reply.money(l.price),
                    "goods_img", l.img));
        }
        return req.ok("获取成功", "OK")
                .with("order_time", TIME.format(o.payTime != null ? o.payTime : o.createTime))
                .with("order_member", member == null ? req.t("散客", "Walk-in customer") : member.name)
                .with("order_member_points", String.valueOf(o.givenPoints))
                .with("order_total", Reply.money(o.originalMoney))
                .with("order_payment", Reply.money(paid(o)))
                .with("order_pay_method", method)
                .with("order_status", state(req, o))
                .with("goods", goods);
    }

    private static String typeName(Req req, Store.Order o) {
        Store.OrderType t = req.store.orderType(o.type);
        return t == null ? "" : req.t(t.name, t.nameEn);
    }

    private static String state(Req req, Store.Order o) {
        return Store.Order.PAID.equals(o.state) ? req.t("已支付", "Paid") : req.t("待支付", "Unpaid");
    }

    /** What was paid: the amount due once paid, nothing before. */
    private static BigDecimal paid(Store.Order o) {
        return Store.Order.PAID.equals(o.state) ? o.payMoney : BigDecimal.ZERO;
    }


}
