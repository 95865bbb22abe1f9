// Stands in for the merchant's back-end server (not part of the app): the trader's members and
// member levels.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MemberRoutes {

    private MemberRoutes() {
    }

    static void addTo(Map<String, Route> routes) {
        routes.put(Route.API + "get_member_list", MemberRoutes::getMemberList);
        routes.put(Route.API + "add_member", MemberRoutes::addMember);
        routes.put(Route.API + "get_member_info", MemberRoutes::getMemberInfo);
        routes.put(Route.API + "update_member", MemberRoutes::updateMember);
        routes.put(Route.API + "add_member_level", MemberRoutes::addMemberLevel);
        routes.put(Route.API + "get_member_level", MemberRoutes::getMemberLevel);
    }

    /**
     * The members the shop sees whose name, mobile or card number contains select_content, only
     * those of the given status when one is asked for; a page of them and the total.
     */
    private static Reply getMemberList(Req req) {
        Store.Shop shop = req.shop();
        String text = req.param("select_content").trim();
        String status = req.fields.get("status");
        List<Store.Member> found = new ArrayList<>();
        for (Store.Member m : req.store.members.values()) {
            if (sees(req, shop, m) && (status == null || status.equals(m.status))
                    && (m.name.contains(text) || m.mobile.contains(text) || m.cardNo.contains(text))) {
                found.add(m);
            }
        }
        int offset = Math.max(0, number(req, "offset").intValue());
        int limit = Math.max(0, number(req, "limit").intValue());
        List<Object> page = new ArrayList<>();
        for (Store.Member m : found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()))) {
            page.add(Reply.obj(
                    "member_id", m.id,
                    "member_name", m.name,
                    "member_mobile", m.mobile,
                    "member_card_no", m.cardNo,
                    "member_points", m.points,
                    "member_sex", shownSex(req, m.sex)));
        }
        return req.ok("获取成功", "OK").with("count", found.size()).with("member", page);
    }

    /** A new member of the shop; it starts with the points the trader gives for joining. */
    private static Reply addMember(Req req) {
        Store.Shop shop = req.shop();
        Store.Member m = new Store.Member();
        m.traderId = shop.traderId;
        m.shopId = shop.id;
        fill(req, m);
        m.password = req.param("member_password");
        m.referMobile = req.param("member_refer_mobile");
        m.points = req.store.settings(shop.traderId).pointsRegister;
        m.id = req.store.newId();
        req.store.members.put(m.id, m);
        return req.ok("会员已添加", "The member has been added");
    }

    private static Reply getMemberInfo(Req req) {
        Store.Member m = member(req);
        Store.MemberLevel level = req.store.memberLevels.get(m.levelId);
        return req.ok("获取成功", "OK").with("member", Reply.obj(
                "member_id", m.id,
                "member_name", m.name,
                "member_mobile", m.mobile,
                "level_id", m.levelId,
                "level_name", level.name,
                "member_card_no", m.cardNo,
                "member_idcard", m.idCard,
                "member_birthday", m.birthday,
                "member_status", m.status,
                "member_sex", shownSex(req, m.sex)));
    }

    /** Saves the member's fields; an empty password or referrer's mobile leaves the stored one. */
    private static Reply updateMember(Req req) {
        Store.Member m = member(req);
        Store.Member changed = new Store.Member();
        changed.id = m.id;
        changed.traderId = m.traderId;
        fill(req, changed);
        m.levelId = changed.levelId;
        m.name = changed.name;
        m.mobile = changed.mobile;
        m.cardNo = changed.cardNo;
        m.idCard = changed.idCard;
        m.birthday = changed.birthday;
        m.sex = changed.sex;
        m.status = changed.status;
        if (!req.param("member_password").isEmpty()) {
            m.password = req.param("member_password");
        }
        if (!req.param("member_refer_mobile").isEmpty()) {
            m.referMobile = req.param("member_refer_mobile");
        }
        return req.ok("会员已保存", "The member has been saved");
    }

    private static Reply addMemberLevel(Req req) {
        Store.Shop shop = req.shop();
        Store.MemberLevel level = new Store.MemberLevel();
        level.traderId = shop.traderId;
        level.name = req.param("level_name").trim();
        if (level.name.isEmpty()) {
            throw req.refuse("请输入级别名称", "Please enter the level name");
        }
        level.money = number(req, "level_money");
        level.pointsRate = number(req, "level_points");
        level.discount = number(req, "level_discount");
        if (level.money.signum() < 0 || level.pointsRate.signum() < 0 || level.discount.signum() <= 0
                || level.discount.compareTo(BigDecimal.TEN) > 0) {
            throw req.refuse("级别金额、积分倍数不能为负，折扣须在0到10之间",
                    "The money and points rate must not be negative, and the discount must be more than 0 and at most 10");
        }
        level.id = req.store.newId();
        req.store.memberLevels.put(level.id, level);
        return req.ok("会员级别已添加", "The member level has been added").with("level_id", level.id);
    }

    private static Reply getMemberLevel(Req req) {
        String traderId = req.shop().traderId;
        List<Object> levels = new ArrayList<>();
        for (Store.MemberLevel l : req.store.memberLevels.values()) {
            if (l.traderId.equals(traderId)) {
                levels.add(Reply.obj("level_id", l.id, "level_name", l.name));
            }
        }
        return req.ok("获取成功", "OK").with("level", levels);
    }

    /** Whether the shop sees the member: its own, or all of the trader's while the trader shares them. */
    private static boolean sees(Req req, Store.Shop shop, Store.Member m) {
        return m.traderId.equals(shop.traderId)
                && (m.shopId.equals(shop.id) || req.store.settings(shop.traderId).membersShared);
    }

    /** The member named by member_id, which the shop must see. */
    private static Store.Member member(Req req) {
        Store.Shop shop = req.shop();
        Store.Member m = req.store.members.get(req.param("member_id"));
        if (m == null || !sees(req, shop, m)) {
            throw req.refuse("会员不存在", "No such member");
        }
        return m;
    }

    /** Sets the fields add_member and update_member share, checked; m.traderId (and m.id of a kept member) must be set. */
    private static void fill(Req req, Store.Member m) {
        m.name = req.param("member_name").trim();
        m.mobile = req.param("member_mobile").trim();
        m.cardNo = req.param("member_card_no").trim();
        if (m.name.isEmpty() || m.mobile.isEmpty() || m.cardNo.isEmpty()) {
            throw req.refuse("请输入会员姓名、手机号和卡号", "Please enter the member's name, mobile number and card number");
        }
        Store.MemberLevel level = req.store.memberLevels.get(req.param("level_id"));
        if (level == null || !level.traderId.equals(m.traderId)) {
            throw req.refuse("会员级别不存在", "No such member level");
        }
        m.levelId = level.id;
        m.status = req.param("member_status");
        if (!m.status.equals("1") && !m.status.equals("2") && !m.status.equals("3")) {
            throw req.refuse("会员状态错误", "Wrong member status");
        }
        for (Store.Member other : req.store.members.values()) {
            if (other.traderId.equals(m.traderId) && !other.id.equals(m.id)) {
                if (other.cardNo.equals(m.cardNo)) {
                    throw req.refuse("该会员卡号已存在", "This card number is already taken");
                }
                if (other.mobile.equals(m.mobile)) {
                    throw req.refuse("该手机号已是会员", "This mobile number already belongs to a member");
                }
            }
        }
        m.idCard = req.param("member_idcard").trim();
        m.birthday = req.param("member_birthday").trim();
        m.sex = keptSex(req.param("member_sex"));
    }

    /** The app sends the sex as its label in the UI language ("男"/"Male", "女"/"Female", "-"); it is kept in Chinese. */
    private static String keptSex(String label) {
        switch (label) {
            case "男": case "Male": return "男";
            case "女": case "Female": return "女";
            default: return "-";
        }
    }

    /** The kept sex as the app's label in the language asked for, which the edit screen matches. */
    private static String shownSex(Req req, String sex) {
        if (!req.en) {
            return sex;
        }
        return sex.equals("男") ? "Male" : sex.equals("女") ? "Female" : sex;
    }

    private static BigDecimal number(Req req, String name) {
        try {
            return new BigDecimal(req.param(name).trim());
        } catch (NumberFormatException e) {
            throw req.refuse(name + " 不是数字", name + " is not a number");
        }
    }
}
