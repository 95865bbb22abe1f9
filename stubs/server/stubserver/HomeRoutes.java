// Stands in for the merchant's back-end server (not part of the app): what the home page shows
// (trader, current shop, takings) and the app version check.
package stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "trader_info", HomeRoutes::traderInfo);
        routes.put(Route.API + "get_shop_details", HomeRoutes::getShopDetails);
        routes.put(Route.API + "get_trader_profit", HomeRoutes::getTraderProfit);
        routes.put(Route.API + "get_appversion_info", HomeRoutes::getAppversionInfo);
    }

    private static Reply traderInfo(Req req) {
        Store.Trader trader = req.store.traders.get(req.user().traderId);
        return req.ok("获取成功", "OK").with("trader", Reply.obj(
                "trader_name", trader.name,
                "ver_name", trader.verName));
    }

    private static Reply getShopDetails(Req req) {
        Store.Shop shop = req.shop();
        return req.ok("获取成功", "OK").with("shop", Reply.obj(
                "shop_name", shop.name,
                "shop_address", shop.address,
                "shop_tel", shop.tel,
                "shop_img", shop.img));
    }

    /** Takings of the shop's paid orders per period; weeks start on Monday. */
    private static Reply getTraderProfit(Req req) {
        Store.Shop shop = req.shop();
        LocalDate today = LocalDate.now();
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        LocalDate first = today.withDayOfMonth(1);
        return req.ok("获取成功", "OK").with("profit", Reply.obj(
                "today_profit", paid(req.store, shop, today, today.plusDays(1)),
                "yesterday_profit", paid(req.store, shop, today.minusDays(1), today),
                "the_week_profit", paid(req.store, shop, monday, monday.plusWeeks(1)),
                "last_week_profit", paid(req.store, shop, monday.minusWeeks(1), monday),
                "this_month_profit", paid(req.store, shop, first, first.plusMonths(1)),
                "last_month_profit", paid(req.store, shop, first.minusMonths(1), first)));
    }

    /** The sum paid in [from, to), as the home page parses it: "0" for zero, else two decimals. */
    private static String paid(Store store, Store.Shop shop, LocalDate from, LocalDate to) {
        BigDecimal sum = BigDecimal.ZERO;
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end = to.atStartOfDay();
        for (Store.Order o : store.orders) {
            if (shop.id.equals(o.shopId) && o.payTime != null && !o.payTime.isBefore(start) && o.payTime.isBefore(end)) {
                sum = sum.add(o.payMoney);
            }
        }
        return sum.signum() == 0 ? "0" : sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static Reply getAppversionInfo(Req req) {
        Store.AppVersion v = req.store.appVersion;
        return req.ok("获取成功", "OK")
                .with("app_version_id", v.id)
                .with("app_version_num", v.num)
                .with("app_version_capacity", v.capacity)
                .with("app_version_content", v.content)
                .with("app_version_url", v.url);
    }
}
