// Stands in for the merchant's back-end server (not part of the app): one request to it.
package stubserver;

import java.util.List;
import java.util.Map;

/** A request to an endpoint: its form fields, uploaded files and language, with the common checks. */
final class Req {

    /** A file part of a multipart request. */
    static final class Upload {
        final String field;
        final String filename;
        final byte[] bytes;

        Upload(String field, String filename, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** Thrown to answer {"status":"n","info":info}. */
    static final class Refused extends RuntimeException {
        final String info;

        Refused(String info) {
            super(info, null, false, false);
            this.info = info;
        }
    }

    final StubServer server;
    final Store store;
    final Map<String, String> fields;
    final List<Upload> uploads;
    /** true when the query asked for language "en"; anything else is Chinese. */
    final boolean en;

    Req(StubServer server, Store store, Map<String, String> fields, List<Upload> uploads, boolean en) {
        this.server = server;
        this.store = store;
        this.fields = fields;
        this.uploads = uploads;
        this.en = en;
    }

    /** The text in the language asked for. */
    String t(String zh, String english) {
        return en ? english : zh;
    }

    Refused refuse(String zh, String english) {
        return new Refused(t(zh, english));
    }

    Reply ok(String zh, String english) {
        return new Reply("y", t(zh, english));
    }

    /** A form field the endpoint needs; refused when the app did not send it. */
    String param(String name) {
        String v = fields.get(name);
        if (v == null) {
            throw refuse("缺少参数 " + name, "Missing field " + name);
        }
        return v;
    }

    /** A whole-number field, 0 or more; refused otherwise. */
    int number(String name) {
        try {
            int n = Integer.parseInt(param(name));
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw refuse("参数有误 " + name, "Wrong field " + name);
    }

    /** The user named by user_id, who must belong to trader_id. */
    Store.User user() {
        Store.User u = store.users.get(param("user_id"));
        if (u == null || !u.traderId.equals(param("trader_id"))) {
            throw refuse("用户不存在", "No such user");
        }
        return u;
    }

    /** The shop named by shop_id, which must belong to trader_id (the user is checked too). */
    Store.Shop shop() {
        user();
        Store.Shop s = store.shops.get(param("shop_id"));
        if (s == null || !s.traderId.equals(param("trader_id"))) {
            throw refuse("店铺不存在", "No such shop");
        }
        return s;
    }
}
