// Stands in for the merchant's back-end server (not part of the app): its in-memory database.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server knows. Records live in maps keyed by id, in the order made. The server
 * handles each request while holding this object's monitor; readers on other threads should
 * do the same.
 */
public final class Store {

    public static final class Trader {
        public String id;
        public String name;
        public String industry;
        /** The plan label shown as ver_name. */
        public String verName;
    }

    public static final class User {
        /** user_type of the merchant's owner, made by user_reg. */
        public static final String OWNER = "1";
        /** user_type of an employee, made by add_user. */
        public static final String EMPLOYEE = "2";

        public String id;
        public String traderId;
        /** Login name: the mobile for owners. */
        public String username;
        public String password;
        public final List<String> mobiles = new ArrayList<>();
        /** user_cname. */
        public String name = "";
        public String type;
        public final List<String> shopIds = new ArrayList<>();
        /** The shop user_login returns as shop_id, "" while the user has none. */
        public String shopId = "";
        public String headerImg = "";
        /** Employees (add_user): role_id, cutlevel_id ("" for none) and user_status ("1" active, "2" frozen, "3" disabled). */
        public String roleId = "";
        public String cutlevelId = "";
        public String status = "1";
    }

    public static final class Shop {
        public String id;
        public String traderId;
        public String name;
        public String linkman;
        public String tel;
        public String address;
        /** "1" enabled, "2" disabled. */
        public String status;
        public String img = "";
    }

    /** A member level of a trader (add_member_level, get_member_level). */
    public static final class MemberLevel {
        public String id;
        public String traderId;
        public String name;
        /** level_money: the money (spending or top-ups) in yuan a member needs for the level. */
        public BigDecimal money;
        /** level_points: a purchase's points are multiplied by this (1 = as the settings say). */
        public BigDecimal pointsRate;
        /** level_discount: the price is multiplied by discount / 10 (10 = no discount, 8.5 = 15% off). */
        public BigDecimal discount;
    }

    /** A member (customer) of a trader (add_member, update_member, get_member_list, get_member_info). */
    public static final class Member {
        public String id;
        public String traderId;
        /** The shop that added the member; other shops see it only while the trader shares members. */
        public String shopId;
        /** Its MemberLevel's id (memberLevels). */
        public String levelId;
        public String name;
        public String mobile;
        public String cardNo;
        public String idCard = "";
        /** As the app sends it: "Y-M-D" without zero padding, or "". */
        public String birthday = "";
        /** "男" male, "女" female or "-" unknown, whatever the language the app sent it in. */
        public String sex = "-";
        /** The member's own password for card and points payments ("" = none). */
        public String password = "";
        /** The mobile of the member who referred this one ("" = none). */
        public String referMobile = "";
        /** "1" normal, "2" frozen, "3" disabled. */
        public String status = "1";
        public int points;
    }

    /**
     * A sale at the cashier: choosing a payment method creates it unpaid (from the cart get_pay_data
     * priced), paying it completes it (markPaid).
     */
    public static final class Order {
        /** state while waiting for the payment. */
        public static final String UNPAID = "1";
        /** state once paid. */
        public static final String PAID = "2";

        /** The order number; also the pay_id the app pays it by. */
        public String code;
        public String traderId;
        public String shopId;
        /** The cashier: id of the user who made it. */
        public String userId;
        /** The buying member's id; "" for a walk-in customer. */
        public String memberId = "";
        /** An OrderType id (data.json "order_types"). */
        public String type;
        /** The cart's goods, as sent. */
        public final List<OrderLine> lines = new ArrayList<>();
        /** The sum of price times number over the lines. */
        public BigDecimal originalMoney = BigDecimal.ZERO;
        /** Taken off originalMoney: the member level's discount, or the cashier's concession in its place. */
        public BigDecimal concession = BigDecimal.ZERO;
        /** A PayMethod id (data.json "pay_methods"): the method chosen last. */
        public String payMethod;
        /** Points the member gets once it is paid (givenpoints); 0 for a walk-in customer. */
        public int givenPoints;
        /** Points the member paid with (a points payment); 0 otherwise. */
        public int pointsUsed;
        /** UNPAID or PAID. */
        public String state = UNPAID;
        /** The get_pay_data nonce it was made with: choosing another method for the same cart reuses the order. */
        public String random;
        public LocalDateTime createTime;
        /** The amount due (dief_money): originalMoney minus concession; what was paid once payTime is set. */
        public BigDecimal payMoney = BigDecimal.ZERO;
        /** When it was paid; null while unpaid. */
        public LocalDateTime payTime;
    }

    /** One goods line of an order. */
    public static final class OrderLine {
        /** The goods' id; "" for an amount typed on the keypad (no-barcode item). */
        public String goodsId;
        public String name;
        /** Picture URL, "" for none. */
        public String img;
        /** Unit price as the cart had it. */
        public BigDecimal price;
        public int num;
    }

    /** A payment method the back office enables (data.json "pay_methods"). */
    public static final class PayMethod {
        public String id;
        /** The name the app shows and compares (always Chinese: 现金, 银联卡, 微信支付, 支付宝, 积分抵现, 会员卡). */
        public String name;
        public String nameEn;
        /** What the server does with it: "cash", "bank", "wechat", "alipay", "points" or "card"; the last two need a member. */
        public String kind;
    }

    /** A kind of order (data.json "order_types"). */
    public static final class OrderType {
        public String id;
        public String name;
        public String nameEn;
        /** "sale" for the cashier's orders, "topup" for a member's card top-up. */
        public String kind;
    }

    /**
     * A paid order no screen makes (data.json "seed_orders"), such as a member's card top-up or a count-charge
     * (visit package): it belongs to the member with memberMobile and that member's trader and shop, and was taken
     * by the trader's user with cashierMobile ("" or unknown = none).
     */
    public static final class SeedOrder {
        public String code;
        /** An OrderType id. */
        public String type;
        public String memberMobile;
        public String cashierMobile;
        public BigDecimal originalMoney;
        public BigDecimal payMoney;
        /** A PayMethod id. */
        public String payMethod;
        public LocalDateTime payTime;
    }

    /** A trader's settlement account, where its withdrawals go (add_settlement_bank). */
    public static final class BankAccount {
        public String id;
        public String traderId;
        /** The bank's name, one of bankTypes. */
        public String bankType;
        /** The account holder's name. */
        public String holder;
        public String card;
        /** The opening branch. */
        public String branch;
    }

    /** Money a trader withdrew to a settlement account (withdraw_cash); it stays frozen, as no back office pays it out. */
    public static final class Withdrawal {
        public String id;
        public String traderId;
        public String bankId;
        public BigDecimal money;
        public LocalDateTime time;
    }

    /** A goods unit the back office offers every trader (data.json "goods_units"). */
    public static final class GoodsUnit {
        public String id;
        public String name;
    }

    /** A trader's goods category (add_goods_type); ids are whole numbers, parentId "0" at the top level. */
    public static final class GoodsType {
        public String id;
        public String traderId;
        public String parentId;
        public String name;
    }

    /** A trader's goods (add_goods, update_goods); the catalogue is the trader's, shopId is where it was made. */
    public static final class Goods {
        /** status: on sale ("1", normal) or not ("2"). */
        public static final String ON_SALE = "1";

        public String id;
        public String traderId;
        public String shopId;
        public String typeId;
        /** The category's parent, "0" for a top-level category. */
        public String parentId;
        public String name;
        /** goods_nick: another name, may be "". */
        public String nick = "";
        /** goods_code: the barcode. */
        public String code = "";
        /** goods_size: the specification, may be "". */
        public String size = "";
        /** goods_price: the selling price (pay_price in get_goods_info). */
        public BigDecimal price;
        /** goods_listprice, goods_member_price, goods_min_price: null when not given. */
        public BigDecimal listPrice, memberPrice, minPrice;
        public String unitId;
        public String status = ON_SALE;
        /** Picture URLs, the first one is shown in lists. */
        public final List<String> pictures = new ArrayList<>();
    }

    /** The app version the back office publishes (data.json "app_version"). */
    public static final class AppVersion {
        public String id;
        public String num;
        public String capacity;
        public String content;
        public String url;
    }

    /** A post an employee holds (data.json "roles"). */
    public static final class Role {
        public String id;
        public String name;
    }

    /** A commission level (data.json "cutlevels"): the share of the takings credited to an employee paid as commission. */
    public static final class CutLevel {
        public String id;
        public String name;
        public BigDecimal rate;
    }

    /**
     * One trader's system settings and points rules, made from data.json "settings" when first asked
     * for. The app reads and writes them by their parameter names (get_sys_param,
     * update_member_set_param, update_order_set, update_point_set) through get/set; the other parts
     * of the server read the fields.
     */
    public static final class Settings {
        /** isMemberPayPassword ("2" on, "1" off): a member-card payment needs the member's password or a code. */
        public boolean memberPayPassword;
        /** isMemberPointsPassword ("2" on, "1" off): a points payment needs the member's password or a code. */
        public boolean memberPointsPassword;
        /** branchMemberIsShare ("2" on, "1" off): every shop of the trader sees all its members; else each shop only its own. */
        public boolean membersShared;
        /** orderDeadline: an unpaid order closes itself after this many seconds (more than 0). */
        public int orderDeadline;
        /** points_xf: a purchase earns 1 point per this many yuan paid, times the member level's level_points (more than 0). */
        public BigDecimal yuanPerPointBuy;
        /** points_cz: a top-up earns 1 point per this many yuan (more than 0). */
        public BigDecimal yuanPerPointTopUp;
        /** points_to_money: this many points pay 1 yuan in a points payment (more than 0). */
        public BigDecimal pointsPerYuan;
        /** Points given once for: points_zc registering, points_wszl completing the profile, points_wxgz following the WeChat account. */
        public int pointsRegister, pointsProfile, pointsWechatFollow;
        /** Points given for: points_wxbk binding the WeChat card, points_wxbuy a WeChat mall purchase, points_applogin an app login, points_appbuy an app purchase. */
        public int pointsWechatCard, pointsWechatBuy, pointsAppLogin, pointsAppBuy;

        /** The value of a parameter as the app shows it; null for an unknown name. */
        public String get(String param) {
            switch (param) {
                case "isMemberPayPassword": return memberPayPassword ? "2" : "1";
                case "isMemberPointsPassword": return memberPointsPassword ? "2" : "1";
                case "branchMemberIsShare": return membersShared ? "2" : "1";
                case "orderDeadline": return String.valueOf(orderDeadline);
                case "points_xf": return yuanPerPointBuy.toPlainString();
                case "points_cz": return yuanPerPointTopUp.toPlainString();
                case "points_to_money": return pointsPerYuan.toPlainString();
                case "points_zc": return String.valueOf(pointsRegister);
                case "points_wszl": return String.valueOf(pointsProfile);
                case "points_wxgz": return String.valueOf(pointsWechatFollow);
                case "points_wxbk": return String.valueOf(pointsWechatCard);
                case "points_wxbuy": return String.valueOf(pointsWechatBuy);
                case "points_applogin": return String.valueOf(pointsAppLogin);
                case "points_appbuy": return String.valueOf(pointsAppBuy);
                default: return null;
            }
        }

        /** Sets a parameter from the app's text; IllegalArgumentException for an unknown name or a value out of its range. */
        public void set(String param, String value) {
            switch (param) {
                case "isMemberPayPassword": memberPayPassword = onOff(value); break;
                case "isMemberPointsPassword": memberPointsPassword = onOff(value); break;
                case "branchMemberIsShare": membersShared = onOff(value); break;
                case "orderDeadline": orderDeadline = count(value, 1); break;
                case "points_xf": yuanPerPointBuy = ratio(value); break;
                case "points_cz": yuanPerPointTopUp = ratio(value); break;
                case "points_to_money": pointsPerYuan = ratio(value); break;
                case "points_zc": pointsRegister = count(value, 0); break;
                case "points_wszl": pointsProfile = count(value, 0); break;
                case "points_wxgz": pointsWechatFollow = count(value, 0); break;
                case "points_wxbk": pointsWechatCard = count(value, 0); break;
                case "points_wxbuy": pointsWechatBuy = count(value, 0); break;
                case "points_applogin": pointsAppLogin = count(value, 0); break;
                case "points_appbuy": pointsAppBuy = count(value, 0); break;
                default: throw new IllegalArgumentException(param);
            }
        }

        private static boolean onOff(String value) {
            if (!value.equals("1") && !value.equals("2")) {
                throw new IllegalArgumentException(value);
            }
            return value.equals("2");
        }

        private static int count(String value, int least) {
            int n = Integer.parseInt(value.trim());
            if (n < least) {
                throw new IllegalArgumentException(value);
            }
            return n;
        }

        private static BigDecimal ratio(String value) {
            BigDecimal d = new BigDecimal(value.trim());
            if (d.signum() <= 0) {
                throw new IllegalArgumentException(value);
            }
            return d;
        }
    }

    // Made by the back office (data.json).
    public final List<String> industries = new ArrayList<>();
    /** The plan label every new trader gets. */
    public String planLabel;
    public final AppVersion appVersion = new AppVersion();
    /** The payment methods, in the order the payment screen lists them. */
    public final List<PayMethod> payMethods = new ArrayList<>();
    public final List<OrderType> orderTypes = new ArrayList<>();
    public final List<SeedOrder> seedOrders = new ArrayList<>();
    /** Cashier mobile -> mobile of the employee credited with (earning commission on) that cashier's sales (data.json "sale_credits"); a cashier not named is credited himself. */
    public final Map<String, String> saleCredits = new HashMap<>();
    /** The banks a settlement account can be at (data.json "bank_types"). */
    public final List<String> bankTypes = new ArrayList<>();
    public final Map<String, Role> roles = new LinkedHashMap<>();
    public final Map<String, CutLevel> cutlevels = new LinkedHashMap<>();
    /** The settings every new trader starts with: parameter name -> value as the app sends it. */
    private final JSONObject settingsDefaults;

    public final Map<String, GoodsUnit> goodsUnits = new LinkedHashMap<>();

    // Made through the app.
    public final Map<String, GoodsType> goodsTypes = new LinkedHashMap<>();
    public final Map<String, Goods> goods = new LinkedHashMap<>();
    public final Map<String, Trader> traders = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Shop> shops = new LinkedHashMap<>();
    public final Map<String, MemberLevel> memberLevels = new LinkedHashMap<>();
    public final Map<String, Member> members = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
    public final Map<String, BankAccount> bankAccounts = new LinkedHashMap<>();
    /** In the order made. */
    public final List<Withdrawal> withdrawals = new ArrayList<>();
    /** trader id -> its settings; use settings(traderId). */
    private final Map<String, Settings> settings = new HashMap<>();
    /** mobile -> the code last sent to it and not used yet. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** one-time password-reset token -> user id. */
    public final Map<String, String> resetTokens = new HashMap<>();
    /** Served files (uploaded pictures) by name, at http://shop.merchant.example/files/NAME. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();

    private int lastId;

    Store(JSONObject data) {
        industries.addAll(data.getJSONArray("industries").toJavaList(String.class));
        planLabel = data.getString("plan_label");
        JSONObject v = data.getJSONObject("app_version");
        appVersion.id = v.getString("id");
        appVersion.num = v.getString("num");
        appVersion.capacity = v.getString("capacity");
        appVersion.content = v.getString("content");
        appVersion.url = v.getString("url");
        for (JSONObject m : data.getJSONArray("pay_methods").toJavaList(JSONObject.class)) {
            PayMethod method = new PayMethod();
            method.id = m.getString("id");
            method.name = m.getString("name");
            method.nameEn = m.getString("name_en");
            method.kind = m.getString("kind");
            payMethods.add(method);
        }
        for (JSONObject t : data.getJSONArray("order_types").toJavaList(JSONObject.class)) {
            OrderType type = new OrderType();
            type.id = t.getString("id");
            type.name = t.getString("name");
            type.nameEn = t.getString("name_en");
            type.kind = t.getString("kind");
            orderTypes.add(type);
        }
        for (JSONObject u : data.getJSONArray("goods_units").toJavaList(JSONObject.class)) {
            GoodsUnit unit = new GoodsUnit();
            unit.id = u.getString("id");
            unit.name = u.getString("name");
            goodsUnits.put(unit.id, unit);
        }
        bankTypes.addAll(data.getJSONArray("bank_types").toJavaList(String.class));
        for (JSONObject r : data.getJSONArray("roles").toJavaList(JSONObject.class)) {
            Role role = new Role();
            role.id = r.getString("id");
            role.name = r.getString("name");
            roles.put(role.id, role);
        }
        for (JSONObject c : data.getJSONArray("cutlevels").toJavaList(JSONObject.class)) {
            CutLevel level = new CutLevel();
            level.id = c.getString("id");
            level.name = c.getString("name");
            level.rate = c.getBigDecimal("rate");
            cutlevels.put(level.id, level);
        }
        settingsDefaults = data.getJSONObject("settings");
        for (JSONObject o : data.getJSONArray("seed_orders").toJavaList(JSONObject.class)) {
            SeedOrder seed = new SeedOrder();
            seed.code = o.getString("code");
            seed.type = o.getString("type");
            seed.memberMobile = o.getString("member_mobile");
            seed.cashierMobile = o.getString("cashier_mobile");
            seed.originalMoney = o.getBigDecimal("original_money");
            seed.payMoney = o.getBigDecimal("money");
            seed.payMethod = o.getString("pay_method");
            // days_ago days before the server started, at time
            seed.payTime = LocalDate.now().minusDays(o.getIntValue("days_ago")).atTime(LocalTime.parse(o.getString("time")));
            seedOrders.add(seed);
        }
        for (JSONObject c : data.getJSONArray("sale_credits").toJavaList(JSONObject.class)) {
            saleCredits.put(c.getString("cashier_mobile"), c.getString("employee_mobile"));
        }
    }

    /** The trader's settings, made from the defaults the first time. */
    public Settings settings(String traderId) {
        Settings s = settings.get(traderId);
        if (s == null) {
            s = new Settings();
            for (String name : settingsDefaults.keySet()) {
                s.set(name, settingsDefaults.getString(name));
            }
            settings.put(traderId, s);
        }
        return s;
    }

    /** Completes the payment of an unpaid order: paid now, and the member gets the order's givenPoints. */
    public void markPaid(Order o) {
        o.state = Order.PAID;
        o.payTime = LocalDateTime.now();
        Member m = members.get(o.memberId);
        if (m != null) {
            m.points += o.givenPoints;
        }
    }

    /** Money on the member's card, in yuan: the top-up orders of data.json "seed_orders" for the member's mobile less the card payments. */
    public BigDecimal cardBalance(Member m) {
        BigDecimal balance = BigDecimal.ZERO;
        for (SeedOrder seed : seedOrders) {
            OrderType t = orderType(seed.type);
            if (t != null && t.kind.equals("topup") && seed.memberMobile.equals(m.mobile)) {
                balance = balance.add(seed.payMoney);
            }
        }
        for (Order o : orders) {
            PayMethod p = payMethod(o.payMethod);
            if (p != null && p.kind.equals("card") && o.memberId.equals(m.id) && Order.PAID.equals(o.state)) {
                balance = balance.subtract(o.payMoney);
            }
        }
        return balance;
    }

    /** The order type with that id, or null. */
    public OrderType orderType(String id) {
        for (OrderType t : orderTypes) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The payment method with that id, or null. */
    public PayMethod payMethod(String id) {
        for (PayMethod m : payMethods) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** A new id, unique across all records. */
    public String newId() {
        return String.valueOf(++lastId);
    }

    public User userByUsername(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    public User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (u.mobiles.contains(mobile)) {
                return u;
            }
        }
        return null;
    }
}
