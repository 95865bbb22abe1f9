// Stands in for the merchant's back-end server (not part of the app): the data reports (nine ledgers and
// statistics computed from the store's orders, payments, points and balance changes) and their filter choices.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ReportRoutes {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-M-d");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The nine reports: path, row array, the form field of the report's own filter, the keys of the two totals
     * (sums of Fact.a and Fact.b), for the grouped ones the row keys of the two sums, and whether the sums are
     * counts (points, pieces) rather than money.
     */
    private enum Kind {
        SHOP("get_shop_water", "shop_water", "order_type", "moneys", "original_moneys", null, null, false),
        POINTS("get_points_water", "points_water", "points_type", "giving_total", "back_total", null, null, true),
        TOPUP("get_topup_water", "money_water", "money_type", "topup_total", "consumption_total", null, null, false),
        CHARGE("get_acharge_water", "charge_water", null, "all_sf_money", "all_yf_money", null, null, false),
        CASHIER("get_cashier_water", "cashier_water", "pays_method", "all_money", null, null, null, false),
        SALE("get_goodssales_water", "goodssales_water", null, "all_sf_money", "all_yf_money", null, null, false),
        SALES("get_sales_reports", "sales_reports", "goods_type_ids", "all_amount", null, "num", null, true),
        RECEIVING("get_cashier_statistical", "cashier_statistical", "pays_method", "all_money", null, "pay_money", null, false),
        RESULTS("get_results_reports", "results_reports", "cutdetail_user_id", "all_money", null, "user_results", "user_commission", false);

        final String path, array, filter, totalA, totalB, sumA, sumB;
        final boolean counts;

        Kind(String path, String array, String filter, String totalA, String totalB, String sumA, String sumB, boolean counts) {
            this.path = path;
            this.array = array;
            this.filter = filter;
            this.totalA = totalA;
            this.totalB = totalB;
            this.sumA = sumA;
            this.sumB = sumB;
            this.counts = counts;
        }
    }

    /** One thing a report counts (an order, payment, goods line, points or balance change), as its row shows it. */
    private static final class Fact {
        final LocalDateTime time;
        final String shopId;
        /** The cashier who took it ("" for none). */
        final String userId;
        /** The ids the report's own filter matches: order type, points type, money type, pay method, goods type or staff. */
        final Set<String> tags = new HashSet<>();
        /** The goods name the sales report's name filter looks in. */
        String name = "";
        /** What the grouped reports sum by. */
        String group;
        BigDecimal a = BigDecimal.ZERO, b = BigDecimal.ZERO;
        final Map<String, Object> row = new LinkedHashMap<>();

        Fact(LocalDateTime time, String shopId, String userId) {
            this.time = time;
            this.shopId = shopId;
            this.userId = userId;
        }
    }

    private ReportRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        for (Kind k : Kind.values()) {
            routes.put(Route.API + k.path, req -> report(req, k));
            routes.put(Route.API + k.path + "_conditions", req -> conditions(req, k));
        }
    }

    private static Reply report(Req req, Kind k) {
        Store.User user = req.user();
        Set<String> shops = ids(req.fields.get("shop_ids"));
        Set<String> visible = visibleShops(req.store, user);
        if (shops.isEmpty()) {
            shops = visible;
        }
        shops.retainAll(visible);
        Set<String> users = ids(req.fields.get("user_ids"));
        Set<String> own = ids(k.filter == null ? null : req.fields.get(k.filter));
        // The shop ledger starts with order_type "all": no filter either.
        own.remove("all");
        String goodsName = req.fields.getOrDefault("goods_name", "").trim();
        LocalDateTime from, to;
        int offset, limit;
        try {
            from = LocalDate.parse(req.param("start_date"), DAY).atStartOfDay();
            to = LocalDate.parse(req.param("end_date"), DAY).plusDays(1).atStartOfDay();
            offset = Integer.parseInt(req.param("offset"));
            limit = Integer.parseInt(req.param("limit"));
        } catch (DateTimeParseException | NumberFormatException e) {
            throw req.refuse("参数错误", "Wrong parameters");
        }
        if (offset < 0 || limit < 0) {
            throw req.refuse("参数错误", "Wrong parameters");
        }

        List<Fact> facts = new ArrayList<>();
        for (Fact f : facts(req, k, user.traderId)) {
            if (!f.time.isBefore(from) && f.time.isBefore(to) && shops.contains(f.shopId)
                    && (users.isEmpty() || users.contains(f.userId))
                    && (own.isEmpty() || !Collections.disjoint(own, f.tags))
                    && f.name.contains(goodsName)) {
                facts.add(f);
            }
        }
        facts.sort(Comparator.comparing((Fact f) -> f.time).reversed());
        if (k.sumA != null) {
            facts = grouped(facts);
        }
        BigDecimal a = BigDecimal.ZERO, b = BigDecimal.ZERO;
        for (Fact f : facts) {
            a = a.add(f.a);
            b = b.add(f.b);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Fact f : facts.subList(Math.min(offset, facts.size()), Math.min(offset + limit, facts.size()))) {
            if (k.sumA != null) {
                f.row.put(k.sumA, number(f.a, k.counts));
            }
            if (k.sumB != null) {
                f.row.put(k.sumB, number(f.b, k.counts));
            }
            rows.add(f.row);
        }
        Reply reply = req.ok("获取成功", "OK").with("count", facts.size()).with(k.totalA, number(a, k.counts));
        if (k.totalB != null) {
            reply.with(k.totalB, number(b, k.counts));
        }
        return reply.with(k.array, rows);
    }

    /** Facts of the same group as one, with their sums; the first (newest) one's row stands for the group. */
    private static List<Fact> grouped(List<Fact> facts) {
        Map<String, Fact> groups = new LinkedHashMap<>();
        for (Fact f : facts) {
            Fact g = groups.get(f.group);
            if (g == null) {
                groups.put(f.group, f);
            } else {
                g.a = g.a.add(f.a);
                g.b = g.b.add(f.b);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /** A paid order of the trader as the reports see it: a sale at the cashier or a seed order. */
    private static final class Paid {
        String code, shopId, userId, typeId, payMethod;
        LocalDateTime time;
        Store.Member member;
        BigDecimal original, money;
        List<Store.OrderLine> lines = Collections.emptyList();
        int givenPoints, pointsUsed;
    }

    /** The trader's paid orders: the cashier's, and the seed orders of its members. */
    private static List<Paid> paid(Store store, String traderId) {
        List<Paid> out = new ArrayList<>();
        for (Store.Order o : store.orders) {
            if (traderId.equals(o.traderId) && Store.Order.PAID.equals(o.state) && o.payTime != null) {
                Paid p = new Paid();
                p.code = o.code;
                p.shopId = o.shopId;
                p.userId = o.userId;
                p.typeId = o.type;
                p.payMethod = o.payMethod;
                p.time = o.payTime;
                p.member = store.members.get(o.memberId);
                p.original = o.originalMoney;
                p.money = o.payMoney;
                p.lines = o.lines;
                p.givenPoints = o.givenPoints;
                p.pointsUsed = o.pointsUsed;
                out.add(p);
            }
        }
        for (Store.SeedOrder seed : store.seedOrders) {
            for (Store.Member m : store.members.values()) {
                if (traderId.equals(m.traderId) && seed.memberMobile.equals(m.mobile)) {
                    Store.User cashier = store.userByMobile(seed.cashierMobile);
                    Paid p = new Paid();
                    p.code = seed.code;
                    p.shopId = m.shopId;
                    p.userId = cashier != null && cashier.traderId.equals(traderId) ? cashier.id : "";
                    p.typeId = seed.type;
                    p.payMethod = seed.payMethod;
                    p.time = seed.payTime;
                    p.member = m;
                    p.original = seed.originalMoney;
                    p.money = seed.payMoney;
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** Every fact of the trader the report counts, before the filters. */
    private static List<Fact> facts(Req req, Kind k, String traderId) {
        Store store = req.store;
        List<Fact> out = new ArrayList<>();
        for (Paid p : paid(store, traderId)) {
            Store.OrderType type = store.orderType(p.typeId);
            Store.PayMethod method = store.payMethod(p.payMethod);
            String kind = type == null ? "" : type.kind;
            String methodName = method == null ? "" : req.t(method.name, method.nameEn);
            String memberName = p.member == null ? "" : p.member.name;
            String shopName = store.shops.containsKey(p.shopId) ? store.shops.get(p.shopId).name : "";
            Store.User cashier = store.users.get(p.userId);
            String date = p.time.format(SHOWN);
            Fact f = new Fact(p.time, p.shopId, p.userId);
            switch (k) {
                case SHOP:
                    Store.User staff = staff(store, p);
                    f.tags.add(p.typeId);
                    f.a = p.money;
                    f.b = p.original;
                    f.row.putAll(Reply.obj("date", date, "order_code", p.code,
                            "member", p.member == null ? req.t("散客", "Walk-in") : memberName,
                            "original_money", Reply.money(p.original), "money", Reply.money(p.money),
                            "type", type == null ? "" : req.t(type.name, type.nameEn),
                            "user", cashier == null ? "" : name(cashier),
                            "cutdetail_user", staff == null ? "" : name(staff), "pay_method", methodName));
                    out.add(f);
                    break;
                case POINTS:
                    if (p.givenPoints > 0) {
                        out.add(points(req, p, "1", p.givenPoints, memberName, shopName));
                    }
                    if (p.pointsUsed > 0) {
                        out.add(points(req, p, "2", p.pointsUsed, memberName, shopName));
                    }
                    break;
                case TOPUP:
                    boolean topUp = kind.equals("topup");
                    if (topUp || method != null && method.kind.equals("card")) {
                        f.tags.add(topUp ? "1" : "2");
                        if (topUp) {
                            f.a = p.money;
                        } else {
                            f.b = p.money;
                        }
                        f.row.putAll(Reply.obj("date", date, "order_code", p.code, "money", Reply.money(p.money),
                                "member_name", memberName, "money_type", moneyType(req, topUp ? "1" : "2"), "shop", shopName));
                        out.add(f);
                    }
                    break;
                case CHARGE:
                case SALE:
                    if (kind.equals(k == Kind.CHARGE ? "charge" : "sale")) {
                        f.a = p.money;
                        f.b = p.original;
                        f.row.putAll(Reply.obj("date", date, "order_code", p.code, "ys_money", Reply.money(p.original),
                                "ss_money", Reply.money(p.money), "user", cashier == null ? "" : name(cashier),
                                "pay_method", methodName, "shop", shopName, "member_name", memberName));
                        out.add(f);
                    }
                    break;
                case CASHIER:
                case RECEIVING:
                    f.tags.add(p.payMethod);
                    f.group = p.payMethod;
                    f.a = p.money;
                    if (k == Kind.CASHIER) {
                        f.row.putAll(Reply.obj("date", date, "order_code", p.code,
                                "member", p.member == null ? req.t("散客", "Walk-in") : memberName,
                                "user", cashier == null ? "" : name(cashier), "paymethod", methodName,
                                "pay_money", Reply.money(p.money), "shop", shopName));
                    } else {
                        f.row.put("paymethod", methodName);
                    }
                    out.add(f);
                    break;
                case SALES:
                    for (Store.OrderLine line : p.lines) {
                        Store.Goods goods = store.goods.get(line.goodsId);
                        Fact l = new Fact(p.time, p.shopId, p.userId);
                        if (goods != null) {
                            l.tags.add(goods.typeId);
                        }
                        l.name = line.name;
                        l.group = line.goodsId.isEmpty() ? "name:" + line.name : line.goodsId;
                        l.a = BigDecimal.valueOf(line.num);
                        l.row.put("goods_names", line.name);
                        out.add(l);
                    }
                    break;
                case RESULTS:
                    Store.User credited = staff(store, p);
                    if (credited != null && (kind.equals("sale") || kind.equals("charge"))) {
                        Store.CutLevel level = store.cutlevels.get(credited.cutlevelId);
                        Store.Role role = store.roles.get(credited.roleId);
                        f.tags.add(credited.id);
                        f.group = credited.id;
                        f.a = p.money;
                        f.b = level == null ? BigDecimal.ZERO : p.money.multiply(level.rate);
                        f.row.putAll(Reply.obj("user_name", name(credited), "user_role", role == null ? "" : role.name));
                        out.add(f);
                    }
                    break;
            }
        }
        return out;
    }

    private static Fact points(Req req, Paid p, String type, int points, String memberName, String shopName) {
        Fact f = new Fact(p.time, p.shopId, p.userId);
        f.tags.add(type);
        if (type.equals("1")) {
            f.a = BigDecimal.valueOf(points);
        } else {
            f.b = BigDecimal.valueOf(points);
        }
        f.row.putAll(Reply.obj("date", p.time.format(SHOWN), "order_code", p.code, "points", String.valueOf(points),
                "member_name", memberName, "points_type", pointsType(req, type), "shop", shopName));
        return f;
    }

    /** The employee credited with an order: the one data.json's sale_credits names for its cashier, else the cashier. */
    private static Store.User staff(Store store, Paid p) {
        Store.User cashier = store.users.get(p.userId);
        if (cashier == null) {
            return null;
        }
        for (String mobile : cashier.mobiles) {
            Store.User credited = store.userByMobile(store.saleCredits.getOrDefault(mobile, ""));
            if (credited != null && credited.traderId.equals(cashier.traderId)) {
                return credited;
            }
        }
        return cashier;
    }

    /** Points given ("1", with a paid order) or taken back ("2", paid with). */
    private static String pointsType(Req req, String id) {
        return id.equals("1") ? req.t("赠送", "Given") : req.t("收回", "Taken back");
    }

    /** Money put on a member's card ("1") or paid from it ("2"). */
    private static String moneyType(Req req, String id) {
        return id.equals("1") ? req.t("充值", "Top-up") : req.t("消费", "Card payment");
    }

    private static Reply conditions(Req req, Kind k) {
        Store store = req.store;
        Store.User user = req.user();
        List<Map<String, Object>> shops = new ArrayList<>();
        for (String id : visibleShops(store, user)) {
            shops.add(Reply.obj("shop_ids", id, "shop_names", store.shops.get(id).name));
        }
        Reply reply = req.ok("获取成功", "OK").with("shop_lists", shops);
        if (k != Kind.POINTS && k != Kind.TOPUP && k != Kind.RESULTS) {
            List<Map<String, Object>> users = new ArrayList<>();
            for (Store.User u : store.users.values()) {
                if (u.traderId.equals(user.traderId)) {
                    users.add(Reply.obj("user_ids", u.id, "user_names", name(u)));
                }
            }
            reply.with("users_lists", users);
        }
        List<Map<String, Object>> own = new ArrayList<>();
        switch (k) {
            case SHOP:
                for (Store.OrderType t : store.orderTypes) {
                    own.add(Reply.obj("order_type", t.id, "order_name", req.t(t.name, t.nameEn)));
                }
                reply.with("order_types", own);
                break;
            case POINTS:
                for (String id : new String[]{"1", "2"}) {
                    own.add(Reply.obj("points_type", id, "points_name", pointsType(req, id)));
                }
                reply.with("points_types", own);
                break;
            case TOPUP:
                for (String id : new String[]{"1", "2"}) {
                    own.add(Reply.obj("money_type", id, "money_name", moneyType(req, id)));
                }
                reply.with("money_types", own);
                break;
            case CASHIER:
            case RECEIVING:
                for (Store.PayMethod m : store.payMethods) {
                    own.add(Reply.obj("order_pay_method", m.id, "order_pay_method_name", req.t(m.name, m.nameEn)));
                }
                reply.with("order_pay_methods", own);
                break;
            case SALES:
                for (Store.GoodsType t : store.goodsTypes.values()) {
                    if (t.traderId.equals(user.traderId)) {
                        own.add(Reply.obj("type_id", t.id, "type_name", t.name));
                    }
                }
                reply.with("goods_types", own);
                break;
            default:
                break;
        }
        if (k == Kind.RESULTS) {
            List<Map<String, Object>> staff = new ArrayList<>();
            for (Store.User u : store.users.values()) {
                if (u.traderId.equals(user.traderId)) {
                    staff.add(Reply.obj("cutdetail_user_id", u.id, "cutdetail_user_name", name(u)));
                }
            }
            reply.with("cutdetail_user", staff);
        }
        return reply;
    }

    /** The trader's shops the user may see: all for the owner, else the user's own. */
    private static Set<String> visibleShops(Store store, Store.User user) {
        Set<String> out = new LinkedHashSet<>();
        for (Store.Shop s : store.shops.values()) {
            if (s.traderId.equals(user.traderId) && (Store.User.OWNER.equals(user.type) || user.shopIds.contains(s.id))) {
                out.add(s.id);
            }
        }
        return out;
    }

    private static String name(Store.User u) {
        return u.name.isEmpty() ? u.username : u.name;
    }

    /** The ids of a comma list; empty for "" or a missing field. */
    private static Set<String> ids(String list) {
        Set<String> out = new LinkedHashSet<>();
        if (list != null) {
            for (String id : list.split(",")) {
                if (!id.trim().isEmpty()) {
                    out.add(id.trim());
                }
            }
        }
        return out;
    }


    private static String number(BigDecimal n, boolean counts) {
        return counts ? n.setScale(0, RoundingMode.HALF_UP).toPlainString() : Reply.money(n);
    }
}
