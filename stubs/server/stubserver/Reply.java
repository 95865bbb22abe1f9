// Stands in for the merchant's back-end server (not part of the app): a JSON answer of it.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

/** The JSON object an endpoint answers, keys in the order put. */
final class Reply extends LinkedHashMap<String, Object> {

    Reply(String status, String info) {
        put("status", status);
        put("info", info);
    }

    Reply with(String key, Object value) {
        put(key, value);
        return this;
    }

    /** An amount as the app shows it: two decimals. */
    static String money(BigDecimal m) {
        return m.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A nested JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }
}
