// Stands in for the merchant's back-end server (not part of the app): its in-memory database.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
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

    public static final class Order {
        public String code;
        public String traderId;
        public String shopId;
        public BigDecimal payMoney = BigDecimal.ZERO;
        /** When it was paid; null while unpaid. */
        public LocalDateTime payTime;
    }

    /** The app version the back office publishes (data.json "app_version"). */
    public static final class AppVersion {
        public String id;
        public String num;
        public String capacity;
        public String content;
        public String url;
    }

    // Made by the back office (data.json).
    public final List<String> industries = new ArrayList<>();
    /** The plan label every new trader gets. */
    public String planLabel;
    public final AppVersion appVersion = new AppVersion();

    // Made through the app.
    public final Map<String, Trader> traders = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Shop> shops = new LinkedHashMap<>();
    public final List<Order> orders = new ArrayList<>();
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
