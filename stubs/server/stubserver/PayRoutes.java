// Stands in for the merchant's back-end server (not part of the app): the cashier's checkout. It prices
// the cart, makes the order, takes the payment (cash, bank card, member card, points) and stands in for
// the WeChat and Alipay payment services, which serve a picture to scan and always answer "not paid".
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class PayRoutes {
    /** Where choosing a payment method makes the order (pay_url of every method). */
    static final String ORDER = Route.API + "cashier_order";
    /** Where a cash or bank card payment is confirmed (pay_url_two). */
    static final String CONFIRM = Route.API + "cashier_pay";
    static final String WECHAT_QUERY = Route.API + "weixin_pay/pay_query";
    static final String ALIPAY_QUERY = Route.API + "alipay_pay/pay_query";

    private static final DateTimeFormatter CODE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private PayRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_pay_data", PayRoutes::getPayData);
        routes.put(ORDER, PayRoutes::makeOrder);
        routes.put(CONFIRM, PayRoutes::confirm);
        routes.put(WECHAT_QUERY, PayRoutes::payQuery);
        routes.put(ALIPAY_QUERY, PayRoutes::payQuery);
        routes.put(Route.API + "member_card_pay", PayRoutes::memberCardPay);
        routes.put(Route.API + "member_points_pay", PayRoutes::memberPointsPay);
        routes.put(Route.API + "send_pay_captcha", PayRoutes::sendPayCaptcha);
    }

    /** The cart's price, the member level's discount, the bonus points, the points rules and the methods. */
    private static Reply getPayData(Req req) {
        Store.User user = req.user();
        Store.Settings settings = req.store.settings(user.traderId);
        Store.Member member = member(req);
        BigDecimal original = original(lines(req));
        Store.MemberLevel level = member == null ? null : req.store.memberLevels.get(member.levelId);
        BigDecimal pay = level == null ? original : original.multiply(level.discount).divide(BigDecimal.TEN, 2, RoundingMode.HALF_UP);
        BigDecimal rate = member == null ? BigDecimal.ZERO : level == null ? BigDecimal.ONE : level.pointsRate;
        List<Map<String, Object>> methods = new ArrayList<>();
        for (Store.PayMethod m : req.store.payMethods) {
            if (member != null || !memberOnly(m)) {
                methods.add(Reply.obj("pay_name", m.name, "pay_type_id", m.id, "pay_url", ORDER));
            }
        }
        return req.ok("获取成功", "OK")
                .with("original_money", Reply.money(original))
                .with("discount_money", Reply.money(original.subtract(pay)))
                .with("pay_price", Reply.money(pay))
                .with("points", String.valueOf(points(pay, settings.yuanPerPointBuy, rate)))
                .with("cfg_points_xf", settings.yuanPerPointBuy.toPlainString())
                .with("level_points", rate.toPlainString())
                .with("points_to_money", settings.pointsPerYuan.toPlainString())
                .with("member_card_money", Reply.money(member == null ? BigDecimal.ZERO : req.store.cardBalance(member)))
                .with("random", req.server.newToken())
                .with("pay_method", methods);
    }

    /**
     * Makes the unpaid order of the cart with the method chosen; choosing again for the same cart (the
     * same random) changes that order instead of making another.
     */
    private static Reply makeOrder(Req req) {
        Store.Shop shop = req.shop();
        Store.User user = req.user();
        Store.Settings settings = req.store.settings(user.traderId);
        Store.PayMethod method = req.store.payMethod(req.param("pay_method"));
        Store.Member member = member(req);
        if (method == null || (member == null && memberOnly(method))) {
            throw req.refuse("请选择正确的支付方式", "Please choose a valid payment method");
        }
        List<Store.OrderLine> lines = lines(req);
        BigDecimal original = original(lines);
        BigDecimal concession = amount(req, "discount");
        int given = member == null ? 0 : count(req, "givenpoints");
        if (concession.compareTo(original) > 0) {
            throw req.refuse("让利金额不能大于原价", "The concession cannot exceed the price");
        }
        String random = req.param("random");
        Store.Order o = null;
        for (Store.Order each : req.store.orders) {
            if (random.equals(each.random) && each.traderId.equals(user.traderId)) {
                o = each;
            }
        }
        if (o != null && !Store.Order.UNPAID.equals(o.state)) {
            throw req.refuse("该订单已支付", "This order is paid already");
        }
        if (o == null) {
            o = new Store.Order();
            o.code = LocalDateTime.now().format(CODE) + req.store.newId();
            o.traderId = user.traderId;
            o.random = random;
            o.createTime = LocalDateTime.now();
            for (Store.OrderType t : req.store.orderTypes) {
                if (t.kind.equals("sale")) {
                    o.type = t.id;
                }
            }
            req.store.orders.add(o);
        }
        o.shopId = shop.id;
        o.userId = user.id;
        o.memberId = member == null ? "" : member.id;
        o.lines.clear();
        o.lines.addAll(lines);
        o.originalMoney = original;
        o.concession = concession;
        o.payMoney = original.subtract(concession);
        o.payMethod = method.id;
        o.givenPoints = given;
        boolean scan = method.kind.equals("wechat") || method.kind.equals("alipay");
        boolean password = method.kind.equals("card") ? settings.memberPayPassword
                : method.kind.equals("points") && settings.memberPointsPassword;
        return req.ok("下单成功", "Order made").with("pay_data", Reply.obj(
                "pay_id", o.code,
                "original_money", Reply.money(o.originalMoney),
                "dief_money", Reply.money(o.payMoney),
                "code_url", scan ? qrPicture(req, method, o) : "",
                "pay_query", method.kind.equals("wechat") ? WECHAT_QUERY : method.kind.equals("alipay") ? ALIPAY_QUERY : "",
                "pay_url_two", method.kind.equals("cash") || method.kind.equals("bank") ? CONFIRM : "",
                "password", String.valueOf(password)));
    }

    /** Cash or bank card received: the order is paid with its own amount. */
    private static Reply confirm(Req req) {
        Store.Order o = unpaid(req);
        String kind = kind(req, o);
        if (!kind.equals("cash") && !kind.equals("bank")) {
            throw req.refuse("请选择正确的支付方式", "Please choose a valid payment method");
        }
        req.store.markPaid(o);
        return req.ok("支付成功", "Paid");
    }

    /** The payment services' answer: "n" until the order is paid (only a test marks it so). */
    private static Reply payQuery(Req req) {
        req.shop();
        Store.Order o = order(req);
        if (!Store.Order.PAID.equals(o.state)) {
            throw req.refuse("未支付", "Not paid");
        }
        return req.ok("支付成功", "Paid");
    }

    /** Pays the order from the member's card balance. */
    private static Reply memberCardPay(Req req) {
        Store.Order o = unpaid(req);
        Store.Member member = payer(req, o, "card");
        if (req.store.settings(o.traderId).memberPayPassword) {
            checkPassword(req, member);
        }
        if (amount(req, "pay_money").compareTo(o.payMoney) != 0) {
            throw req.refuse("支付金额应为 " + Reply.money(o.payMoney), "The amount to pay is " + Reply.money(o.payMoney));
        }
        if (req.store.cardBalance(member).compareTo(o.payMoney) < 0) {
            throw req.refuse("会员卡余额不足", "The card balance is too low");
        }
        req.store.markPaid(o);
        return req.ok("支付成功", "Paid");
    }

    /** Pays the order with the member's points, worth 1 yuan per points_to_money points. */
    private static Reply memberPointsPay(Req req) {
        Store.Order o = unpaid(req);
        Store.Member member = payer(req, o, "points");
        Store.Settings settings = req.store.settings(o.traderId);
        if (settings.memberPointsPassword) {
            checkPassword(req, member);
        }
        int points = count(req, "points_num");
        if (points > member.points) {
            throw req.refuse("会员积分不足", "The member has too few points");
        }
        if (new BigDecimal(points).divide(settings.pointsPerYuan, 2, RoundingMode.DOWN).compareTo(o.payMoney) < 0) {
            throw req.refuse("积分不足以支付本单", "These points do not cover the order");
        }
        member.points -= points;
        o.pointsUsed = points;
        req.store.markPaid(o);
        return req.ok("支付成功", "Paid");
    }

    /** Sends the member a code that stands for the member's password in this payment. */
    private static Reply sendPayCaptcha(Req req) {
        req.shop();
        Store.Member member = member(req);
        if (member == null) {
            throw req.refuse("会员不存在", "No such member");
        }
        req.server.sendSmsCode(member.mobile);
        return req.ok("验证码已发送", "The code was sent");
    }

    // ---- helpers -----------------------------------------------------------------------------------

    private static boolean memberOnly(Store.PayMethod m) {
        return m.kind.equals("card") || m.kind.equals("points");
    }

    /** The member named by member_id, of the user's trader; null for "" (a walk-in customer). */
    private static Store.Member member(Req req) {
        String id = req.param("member_id");
        if (id.isEmpty()) {
            return null;
        }
        Store.Member m = req.store.members.get(id);
        if (m == null || !m.traderId.equals(req.user().traderId)) {
            throw req.refuse("会员不存在", "No such member");
        }
        return m;
    }

    /** The order named by pay_id, of the user's trader. */
    private static Store.Order order(Req req) {
        String traderId = req.user().traderId;
        for (Store.Order o : req.store.orders) {
            if (o.code.equals(req.param("pay_id")) && o.traderId.equals(traderId)) {
                return o;
            }
        }
        throw req.refuse("订单不存在", "No such order");
    }

    private static Store.Order unpaid(Req req) {
        req.shop();
        Store.Order o = order(req);
        if (!Store.Order.UNPAID.equals(o.state)) {
            throw req.refuse("该订单已支付", "This order is paid already");
        }
        return o;
    }

    private static String kind(Req req, Store.Order o) {
        Store.PayMethod m = req.store.payMethod(o.payMethod);
        return m == null ? "" : m.kind;
    }

    /** The order's member, who pays it by the method of that kind. */
    private static Store.Member payer(Req req, Store.Order o, String kind) {
        Store.Member member = member(req);
        if (member == null || !member.id.equals(o.memberId) || !kind(req, o).equals(kind)) {
            throw req.refuse("请选择正确的支付方式", "Please choose a valid payment method");
        }
        return member;
    }

    /** member_password must be the member's password, or the code send_pay_captcha sent last (used once). */
    private static void checkPassword(Req req, Store.Member member) {
        String given = req.param("member_password");
        if (!given.isEmpty() && given.equals(req.store.smsCodes.get(member.mobile))) {
            req.store.smsCodes.remove(member.mobile);
        } else if (given.isEmpty() || !given.equals(member.password)) {
            throw req.refuse("密码或验证码错误", "Wrong password or code");
        }
    }

    /** The cart's lines with a number above 0 (goods: [{goods_id, name, img, goods_price, goods_buynum}]). */
    private static List<Store.OrderLine> lines(Req req) {
        List<Store.OrderLine> lines = new ArrayList<>();
        try {
            JSONArray goods = JSON.parseArray(req.param("goods"));
            for (int i = 0; goods != null && i < goods.size(); i++) {
                JSONObject g = goods.getJSONObject(i);
                Store.OrderLine line = new Store.OrderLine();
                line.goodsId = g.getString("goods_id") == null ? "" : g.getString("goods_id");
                line.name = g.getString("name");
                line.img = g.getString("img") == null ? "" : g.getString("img");
                line.price = new BigDecimal(g.getString("goods_price"));
                line.num = Integer.parseInt(g.getString("goods_buynum"));
                if (line.price.signum() < 0 || line.num < 0) {
                    throw new NumberFormatException();
                }
                if (line.num > 0) {
                    lines.add(line);
                }
            }
        } catch (RuntimeException e) {
            throw req.refuse("商品数据有误", "The goods are not valid");
        }
        if (lines.isEmpty()) {
            throw req.refuse("请先选择商品", "Please choose goods first");
        }
        return lines;
    }

    private static BigDecimal original(List<Store.OrderLine> lines) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Store.OrderLine l : lines) {
            sum = sum.add(l.price.multiply(BigDecimal.valueOf(l.num)));
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /** Points for paying this much: 1 per points_xf yuan, times the level's rate, rounded down. */
    private static int points(BigDecimal pay, BigDecimal yuanPerPoint, BigDecimal rate) {
        return pay.multiply(rate).divide(yuanPerPoint, 0, RoundingMode.DOWN).intValue();
    }

    /** A money field: a number of 0 or more. */
    private static BigDecimal amount(Req req, String name) {
        try {
            BigDecimal d = new BigDecimal(req.param(name).trim());
            if (d.signum() >= 0) {
                return d;
            }
        } catch (NumberFormatException ignored) {
        }
        throw req.refuse("请输入正确的金额", "Please enter a valid amount");
    }

    /** A whole number field of 0 or more. */
    private static int count(Req req, String name) {
        try {
            int n = Integer.parseInt(req.param(name).trim());
            if (n >= 0) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw req.refuse("请输入正确的积分", "Please enter a valid number of points");
    }


    /**
     * The picture the payment service shows for the customer to scan, kept among the served files: a
     * 21 x 21 grid of squares drawn from a hash of the method, order and amount (a stand-in that no
     * phone can read). Returns its path.
     */
    private static String qrPicture(Req req, Store.PayMethod method, Store.Order o) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (method.kind + ":" + o.code + ":" + Reply.money(o.payMoney)).getBytes(StandardCharsets.UTF_8));
            int cells = 21;
            int size = 8;
            BufferedImage img = new BufferedImage(cells * size, cells * size, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < cells * cells; i++) {
                boolean dark = ((hash[(i / 8) % hash.length] >> (i % 8)) & 1) == 1;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        img.setRGB((i % cells) * size + x, (i / cells) * size + y, dark ? 0x000000 : 0xFFFFFF);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            String name = "qr" + req.store.newId() + ".png";
            req.store.files.put(name, png.toByteArray());
            return "/files/" + name;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
